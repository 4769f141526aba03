// Stand-in for the Facebook SDK (a sign-in and ads service, not rebuilt), with the shrunk member
// names the app calls: a0 application id, e0 client token, b0 application name, c0 auto-init,
// Q initialise, J initialised?, j full initialise, I fully initialised?
package com.facebook

import android.content.Context

object FacebookSdk {
  var applicationId: String? = null
  var clientToken: String? = null
  var applicationName: String? = null
  var autoInitEnabled = false
  var initialized = false
  var fullyInitialized = false

  @JvmStatic fun a0(id: String) { applicationId = id }
  @JvmStatic fun e0(token: String) { clientToken = token }
  @JvmStatic fun b0(name: String) { applicationName = name }
  @JvmStatic fun c0(enabled: Boolean) { autoInitEnabled = enabled }
  @JvmStatic fun Q(context: Context) { initialized = true }
  @JvmStatic fun J(): Boolean = initialized
  @JvmStatic fun j() { fullyInitialized = true }
  @JvmStatic fun I(): Boolean = fullyInitialized
}
