/*
 * Exercises three marketing modules (device identifier, ocean convert and GDT action) against SDK
 * classes that record their calls in static fields. The tests check consent gating, trimming of
 * ids, once-only initialization, dropping of blank or early events, and conversion of event
 * parameters.
 */
package device.oaid

import app.gdt.GdtActionModule
import com.appsflyer.AppsFlyerLib
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.event.ConvertReportHelper
import com.bytedance.ads.convert.event.ConvertReportHelper.Report
import com.facebook.react.JsPromise
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.qq.gdt.action.GDTAction
import ocean.convert.OceanConvertModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class MarketingTest {
  @Before fun setUp() {
    // setBoolean with a null receiver writes the static Boolean fields of the three modules, such
    // as their initialized flags, back to false. Together with clearing the static records below,
    // this stops one test's state from leaking into the next.
    for (module in listOf(MarketingDeviceModule::class.java, OceanConvertModule::class.java, GdtActionModule::class.java)) {
      module.declaredFields.filter { it.type == Boolean::class.java }.forEach {
        it.isAccessible = true
        it.setBoolean(null, false)
      }
    }
    DeviceIdentifier.registered.clear()
    ConvertReportHelper.reports.clear()
    GDTAction.actions.clear()
    BDConvert.initCount = 0
    AppHarness.launch()
  }

  private fun device(fn: String, vararg a: Any?) = AppHarness.call("VocayMarketingDevice", fn, *a).value
  private fun ocean(fn: String, vararg a: Any?) = AppHarness.call("VocayOceanConvert", fn, *a).value
  private fun gdt(fn: String, vararg a: Any?) = AppHarness.call("VocayGdtAction", fn, *a).value
  /**
   * Each JSONObject argument becomes its string, because JSONObject has no content equality and
   * Report values could not otherwise be compared.
   */
  private fun sent() = ConvertReportHelper.reports.map { r -> r.copy(args = r.args.map { (it as? JSONObject)?.toString() ?: it }) }

  @Test fun oaidNeedsConsentAndAnId() {
    // The id is trimmed. Before consent getOaid yields null and registers nothing. After consent
    // it registers once, and the count stays at 1 even after a later call. A blank id yields null.
    DeviceIdentifier.oaid = " id1 "
    assertEquals(null, device("getOaid"))
    assertEquals(0, DeviceIdentifier.registered.size)
    AppHarness.call("VocayPrivacyBootstrap", "markPrivacyConsented")
    assertEquals("id1", device("getOaid"))
    DeviceIdentifier.oaid = " "
    assertEquals(null, device("getOaid"))
    assertEquals(1, DeviceIdentifier.registered.size)
  }

  @Test fun oaidGoesToAppsFlyer() {
    AppsFlyerLib.oaidData = null
    // A blank id returns false and is not passed on; " id1 " is trimmed before it is stored.
    assertEquals(false, device("setAppsFlyerOaid", " "))
    assertEquals(null, AppsFlyerLib.oaidData)
    assertEquals(true, device("setAppsFlyerOaid", " id1 "))
    assertEquals("id1", AppsFlyerLib.oaidData)
  }

  @Test fun oceanInitializesOncePerProcess() {
    // The second initialize still resolves true but does not initialize again. The config
    // therefore keeps the first call's values (logging and OAID both on for an empty map), and the
    // later enableLog false has no effect.
    assertEquals(true, ocean("initialize", emptyMap<String, Any>()))
    assertEquals(true, ocean("initialize", mapOf("enableLog" to false)))
    assertEquals(1, BDConvert.initCount)
    with(BDConvert.config!!) { assertEquals(true to true, enableLog to enableOAID) }
    assertEquals(AppHarness.host.currentActivity, BDConvert.activity)
    assertEquals(true, ocean("isInitialized"))
    // Calling setUp again clears the flags and relaunches. The host is then destroyed, and
    // initialize is invoked directly with null options; with no activity it rejects with
    // OCEAN_CONVERT_INIT.
    setUp()
    val initialize = AppHarness.host.modules.getValue("VocayOceanConvert").second.functions.getValue("initialize")
    AppHarness.host.destroy()
    val promise = JsPromise("initialize").also { initialize.call(listOf(null), it) }
    assertEquals("OCEAN_CONVERT_INIT", promise.code)
  }

  @Test fun oceanTracksEvents() {
    // The event before initialize and the blank-named event are dropped. register maps is_success
    // 0.0 to false and drops the unknown key x. log_in with no params sends method "unknown" and
    // success true. view drops keys whose value is null.
    ocean("trackEvent", "view", null)
    ocean("initialize", null)
    ocean("trackEvent", " ", null)
    ocean("trackEvent", "register", mapOf("method" to "phone", "is_success" to 0.0, "x" to 1.0))
    ocean("trackEvent", "log_in", null)
    ocean("trackEvent", "view", mapOf("a" to "b", "n" to null))
    for ((fn, arg) in listOf("handleOpenURL" to "u", "getClickId" to 0, "setUserUniqueId" to "u", "enableIdfa" to true)) {
      assertEquals("VocayOceanConvert.$fn resolved null", AppHarness.call("VocayOceanConvert", fn, arg).toString())
    }
    val expected = listOf(
      Report("onEventRegister", listOf("phone", false)),
      Report("onLoginEvent", listOf("unknown", true)),
      Report("onEventV3", listOf("view", """{"a":"b"}""")),
    )
    assertEquals(expected, sent())
  }

  @Test fun purchaseSendsIsSuccessAsYesOrNo() {
    ocean("initialize", null)
    // The first six values (true, 2.0, "YES", "1", "true" and null) are sent as "yes"; the last
    // four are sent as "no".
    val values = listOf(true, 2.0, "YES", "1", "true", null, false, 0.0, "no", "maybe")
    for (v in values) ocean("trackEvent", "purchase", mapOf("is_success" to v))
    val sent = sent().map { JSONObject(it.args[1] as String).getString("is_success") }
    assertEquals(List(6) { "yes" } + List(4) { "no" }, sent)
  }

  @Test fun gdtInitializes() {
    val options = mapOf("userActionSetId" to " 11 ", "appSecretKey" to "key")
    // A blank secret key fails and leaves the module uninitialized. With valid options, the set id
    // " 11 " is trimmed to "11", tracking starts, and the privacy controller denies phone-state
    // use.
    assertEquals(false, gdt("initialize", options + ("appSecretKey" to " ")))
    assertEquals(false, gdt("isInitialized"))
    assertEquals(true, gdt("initialize", options))
    assertEquals(listOf("11", "key", true), listOf(GDTAction.userActionSetId, GDTAction.appSecretKey, GDTAction.started))
    assertEquals(false, GDTAction.privateController!!.isCanUsePhoneState())
    assertEquals(true, gdt("isInitialized"))
  }

  @Test fun gdtLogsActions() {
    // The call before initialize and the blank action are dropped, and open with only a null param
    // logs null params. In pay, -3.0 becomes an int, 3e10 stays a double because it does not fit
    // in an int, and the null key is dropped, leaving 5 keys.
    gdt("logAction", "open", null)
    gdt("initialize", mapOf("userActionSetId" to "11", "appSecretKey" to "key"))
    gdt("logAction", " ", null)
    gdt("logAction", "open", mapOf("n" to null))
    gdt("logAction", "pay", mapOf("i" to -3.0, "d" to 2.5, "big" to 3e10, "b" to true, "s" to "x", "n" to null))
    val (open, pay) = GDTAction.actions
    assertEquals("open" to null, open)
    val params = pay.second!!
    assertEquals(listOf(-3, 2.5, 3e10, true, "x", 5), listOf("i", "d", "big", "b", "s").map(params::get) + params.length())
    assertEquals(2, GDTAction.actions.size)
  }
}
