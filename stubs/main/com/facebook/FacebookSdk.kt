// Stand-in for the Facebook SDK (a sign-in and ads service, not rebuilt): the members the app
// calls, each keeping its plain state.
package com.facebook

import android.content.Context

object FacebookSdk {
  var applicationId: String? = null
    private set
  var clientToken: String? = null
    private set
  var applicationName: String? = null
    private set
  var autoInitEnabled = false
    private set
  var initialized = false
  var fullyInitialized = false

  @JvmStatic fun setApplicationId(id: String) { applicationId = id }
  @JvmStatic fun setClientToken(token: String) { clientToken = token }
  @JvmStatic fun setApplicationName(name: String) { applicationName = name }
  @JvmStatic fun setAutoInitEnabled(enabled: Boolean) { autoInitEnabled = enabled }
  @JvmStatic fun sdkInitialize(context: Context) { initialized = true }
  @JvmStatic fun isInitialized(): Boolean = initialized
  @JvmStatic fun fullyInitialize() { fullyInitialized = true }
  @JvmStatic fun isFullyInitialized(): Boolean = fullyInitialized
}
