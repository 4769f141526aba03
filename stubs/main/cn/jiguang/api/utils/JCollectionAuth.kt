// Stand-in for Jiguang's collection switches (a push and sign-in service, not rebuilt): keeps what
// the app set.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
  @JvmStatic
  var autoWakeup: Boolean = true
    private set

  @JvmStatic
  var auth: Boolean = false
    private set

  @JvmStatic
  fun enableAutoWakeup(context: Context, enable: Boolean) {
    autoWakeup = enable
  }

  @JvmStatic
  fun setAuth(context: Context, allowed: Boolean) {
    auth = allowed
  }
}
