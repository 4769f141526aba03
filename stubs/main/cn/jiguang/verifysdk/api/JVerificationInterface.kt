// Stand-in for JVerificationInterface (Jiguang's carrier one-tap sign-in service, not rebuilt). Its
// answers follow the device state below, which a run or test sets, and the SIM's operator as Android's
// TelephonyManager reports it: init needs a network (mobile data or Wi-Fi), the carrier path needs a
// ready SIM of a known operator and mobile data, pre-login and login need the line's number. Answers arrive on the main looper, as from the carrier's server.
package cn.jiguang.verifysdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import java.util.UUID
import org.json.JSONObject

object JVerificationInterface {
  // Device state.
  var simReady = false
  var mobileData = false
  var wifi = false
  /** The line's own number, as the carrier knows it. */
  var lineNumber = ""

  // What the SDK holds.
  var initialized = false
  var page: AuthPageActivity? = null
  var listener: VerifyListener? = null
  var autoFinish = false

  private val main = Handler(Looper.getMainLooper())

  fun init(context: Context, callback: RequestCallback<String>) {
    telephony = context.applicationContext.getSystemService(TelephonyManager::class.java)
    main.post {
      initialized = mobileData || wifi
      if (initialized) callback.onResult(8000, "init success") else callback.onResult(8004, "init failed: no network")
    }
  }

  fun checkVerifyEnable(context: Context): Boolean = simReady && mobileData && operator() != null

  fun preLogin(context: Context, timeOut: Int, listener: PreLoginListener) {
    main.post {
      val masked = maskedNumber()
      if (!initialized || !checkVerifyEnable(context) || masked == null) {
        listener.onResult(7001, "preLogin failed", null)
      } else {
        listener.onResult(7000, "preLogin success $masked", JSONObject().put("operator", operator()).put("securityNum", masked))
      }
    }
  }

  /** Shows the auth page; its login button answers 6000 with a fresh token, back or dismiss 6002. */
  fun loginAuth(context: Context, autoFinish: Boolean, listener: VerifyListener) {
    if (!initialized || !checkVerifyEnable(context) || maskedNumber() == null) {
      main.post { listener.onResult(6001, "fetch loginToken failed", operator(), null) }
      return
    }
    this.listener = listener
    this.autoFinish = autoFinish
    val intent = Intent(context, AuthPageActivity::class.java)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }

  fun dismissLoginAuthActivity() {
    page?.finish()
    answer(6002, "user cancelled")
  }

  internal fun login(page: AuthPageActivity) {
    main.post {
      if (autoFinish) page.finish()
      answer(6000, UUID.randomUUID().toString())
    }
  }

  private fun answer(code: Int, msg: String) {
    val pending = listener ?: return
    listener = null
    pending.onResult(code, msg, operator(), null)
  }

  internal fun maskedNumber(): String? =
    lineNumber.filter { it.isDigit() }.takeLast(11).takeIf { it.length == 11 }?.let { it.take(3) + "****" + it.takeLast(4) }

  private var telephony: TelephonyManager? = null

  private fun operator(): String? = when (telephony?.simOperator) {
    "46000", "46002", "46004", "46007", "46008" -> "CM"
    "46001", "46006", "46009" -> "CU"
    "46003", "46005", "46011" -> "CT"
    else -> null
  }
}
