// Stand-in for the AppsFlyer SDK's AppsFlyerLib: keeps the OAID the app hands it for attribution.
package com.appsflyer

object AppsFlyerLib {
  /** The OAID last handed over; null until then. */
  @JvmField var oaidData: String? = null

  @JvmStatic
  fun getInstance(): AppsFlyerLib = this

  fun setOaidData(oaid: String?) {
    oaidData = oaid
  }
}
