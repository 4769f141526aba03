// Stand-in for Ocean Engine's ConvertReportHelper: records each conversion event reported.
package com.bytedance.ads.convert.event

import org.json.JSONObject

object ConvertReportHelper {
  /** A call as made: the helper's name and its arguments. */
  data class Report(val call: String, val args: List<Any?>)

  /** Reports in the order sent. */
  val reports = mutableListOf<Report>()

  @JvmStatic
  fun onEventRegister(method: String?, isSuccess: Boolean) {
    reports += Report("onEventRegister", listOf(method, isSuccess))
  }

  @JvmStatic
  fun onLoginEvent(method: String?, isSuccess: Boolean) {
    reports += Report("onLoginEvent", listOf(method, isSuccess))
  }

  @JvmStatic
  fun onEventV3(event: String, params: JSONObject?) {
    reports += Report("onEventV3", listOf(event, params))
  }
}
