// Stand-in for JVerification's one-tap auth page (a sign-in service, not rebuilt): the line's masked
// number and a login button; the app puts its own views in customViews.
package cn.jiguang.verifysdk.api

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class AuthPageActivity : Activity() {
  lateinit var titleView: TextView
  lateinit var loginButton: Button
  lateinit var customViews: LinearLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    JVerificationInterface.page = this
    titleView = TextView(this).apply { text = "登录" }
    loginButton = Button(this).apply {
      text = "本机号码一键登录"
      setOnClickListener { JVerificationInterface.login(this@AuthPageActivity) }
    }
    customViews = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val number = TextView(this).apply { text = JVerificationInterface.maskedNumber() }
    setContentView(
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        listOf(titleView, number, loginButton, customViews).forEach { addView(it) }
      },
    )
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun onBackPressed() {
    JVerificationInterface.dismissLoginAuthActivity()
  }

  override fun onDestroy() {
    if (JVerificationInterface.page === this) JVerificationInterface.page = null
    super.onDestroy()
  }
}
