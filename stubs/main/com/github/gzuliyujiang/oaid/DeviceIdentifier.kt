// Stand-in for the Android_CN_OAID library's DeviceIdentifier: reads the device's advertising id
// (OAID), which here is what `oaid` holds (set by a run; absent by default). Until an application
// registers, no id has been read.
package com.github.gzuliyujiang.oaid

import android.app.Application
import android.content.Context

object DeviceIdentifier {
  /** The device's advertising id; null when the device has none. */
  var oaid: String? = null

  /** Applications that registered, in order. */
  val registered = mutableListOf<Application>()

  @JvmStatic
  fun register(application: Application) {
    registered += application
  }

  @JvmStatic
  fun getOAID(context: Context): String? = if (registered.isEmpty()) null else oaid
}
