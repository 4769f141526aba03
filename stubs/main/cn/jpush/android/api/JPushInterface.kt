// Stand-in for JPush (a push service, not rebuilt): init counts how often it ran.
package cn.jpush.android.api

import android.content.Context

object JPushInterface {
  @JvmStatic
  var initCount = 0
    private set

  @JvmStatic
  fun init(context: Context) {
    initCount++
  }
}
