/*
 * Tests the carrier one-tap login module through calls made the way JavaScript would, via
 * AppHarness.call, against the verification SDK, whose static fields the test sets. setUp resets
 * SIM, data, wifi and line number to a working state, clears the SDK's page and listener, launches
 * the app and sets a SIM operator. page finds the auth activity that the SDK asked to start and
 * builds it. settle feeds one result code straight to a LoginAuthListener and returns its promise.
 * Outcomes are read from promise values or codes, after AppHarness.idle wherever the flow runs
 * later.
 */
package app.landing

import android.telephony.TelephonyManager
import android.widget.Button
import cn.jiguang.verifysdk.api.AuthPageActivity
import cn.jiguang.verifysdk.api.JVerificationInterface as Sdk
import com.facebook.react.JsPromise
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class CarrierAuthModuleTest {
  private val module get() = AppHarness.host.modules["VocayCarrierAuth"]!!.first as CarrierAuthModule

  @Before
  fun setUp() {
    Sdk.apply { simReady = true; mobileData = true; wifi = false; lineNumber = "13812345678" }
    Sdk.apply { initialized = false; page = null; listener = null }
    AppHarness.launch()
    shadowOf(AppHarness.app.getSystemService(TelephonyManager::class.java)).setSimOperator("46000")
  }

  private fun call(fn: String, vararg args: Any?) = AppHarness.call("VocayCarrierAuth", fn, *args)

  /** Launches the auth page the SDK started, as Android would. */
  private fun page(): AuthPageActivity {
    // Drains the started activities until the auth page intent is found, skipping any launched
    // before it.
    val intent = generateSequence { shadowOf(AppHarness.app).nextStartedActivity }
      .first { it.component?.className == AuthPageActivity::class.java.name }
    return Robolectric.buildActivity(AuthPageActivity::class.java, intent).setup().get().also { AppHarness.idle() }
  }

  private fun AuthPageActivity.custom(i: Int) = customViews.getChildAt(i) as Button

  /**
   * Builds a fresh listener and promise on each call, so each code is settled on its own.
   */
  private fun settle(code: Int, msg: String?, operator: String? = null) =
    JsPromise("l").also { LoginAuthListener(true, AtomicBoolean(), module, it).onResult(code, msg, operator, null) }

  @Test
  fun initRejectsWithoutNetworkThenResolves() {
    // Init rejects without mobile data. The next init, with data back on, resolves true, so the
    // failure is not kept.
    Sdk.mobileData = false
    assertEquals("ERR_CARRIER_AUTH_INIT", call("init").code)
    Sdk.mobileData = true
    assertEquals(true, call("init").value)
  }

  @Test
  fun prefetchGivesMaskedPhoneAndOperator() {
    // Sets a different SIM operator from setUp's, and the expected operatorType differs from the
    // login tests accordingly.
    shadowOf(AppHarness.app.getSystemService(TelephonyManager::class.java)).setSimOperator("46001")
    // The masked phone keeps the first three and the last four digits of the line number
    // 13812345678.
    assertEquals(mapOf("available" to true, "maskedPhone" to "138****5678", "operatorType" to "CUCC"), call("prefetch").value)
  }

  @Test
  fun loginAuthShownResolvesTokenAndLeavesPage() {
    call("init")
    val login = call("loginAuth", false)
    val page = page()
    // Shown mode leaves the page opaque, and the token arrives only after the login button is
    // clicked.
    assertEquals(1f, page.window.attributes.alpha)
    page.loginButton.performClick()
    AppHarness.idle()
    val result = login.value as Map<*, *>
    assertTrue((result["loginToken"] as String).isNotBlank())
    assertEquals("CMCC", result["operatorType"])
    assertTrue(page.isFinishing)
  }

  @Test
  fun loginAuthHiddenConfirmsUnseen() {
    call("init")
    val login = call("loginAuth", true)
    val page = page()
    // Hidden mode makes the page fully transparent and resolves without any click.
    assertEquals(0f, page.window.attributes.alpha)
    assertTrue(((login.value as Map<*, *>)["loginToken"] as String).isNotBlank())
    assertTrue(page.isFinishing)
  }

  @Test
  fun customActionResolvesChosenId() {
    call("init")
    call("setAuthTexts", mapOf("actions" to mapOf("wechat" to "微信登录")))
    val login = call("loginAuth", false)
    // The first custom button resolves with the id of the chosen action instead of a token.
    page().custom(0).performClick()
    assertEquals(mapOf("customAction" to "wechat"), login.value)
  }

  @Test
  fun textsRefreshShownPage() {
    call("init")
    call("loginAuth", false)
    val page = page()
    // Texts set while the page is up reach its title, its login button and its first custom button
    // at once.
    call("setAuthTexts", mapOf("title" to "欢迎", "loginButton" to "一键登录", "otherLogin" to "其他方式"))
    assertEquals("欢迎", page.titleView.text.toString())
    assertEquals("一键登录", page.loginButton.text.toString())
    assertEquals("其他方式", page.custom(0).text.toString())
  }

  @Test
  fun dismissCancelsLogin() {
    call("init")
    val login = call("loginAuth", false)
    val page = page()
    // The first dismiss closes the page and rejects the login as cancelled. With nothing shown, a
    // second dismiss answers false.
    assertEquals(true, call("dismissAuthPage").value)
    assertEquals("ERR_CARRIER_AUTH_CANCEL", login.code)
    assertTrue(page.isFinishing)
    assertEquals(false, call("dismissAuthPage").value)
  }

  @Test
  fun queuedWaitersSettledOnce() {
    val got = mutableListOf<String>()
    // Two waiters queue behind one init, and one InitCallback with 8000 settles both with that
    // code. PreLoginCallback with 7000 does the same for the two pre-login waiters.
    repeat(2) { i -> module.initSdkFor(AppHarness.app) { ok, code, _ -> got += "init$i $ok $code" } }
    AppHarness.idle()
    InitCallback(0, module).onResult(8000, null)
    repeat(2) { i -> module.preLoginFor(AppHarness.app) { got += "pre$i $it" } }
    AppHarness.idle()
    PreLoginCallback(0, module).onResult(7000, "", null)
    // After a successful pre-login, a new waiter is answered at once, with no idle and no further
    // callback.
    module.preLoginFor(AppHarness.app) { got += "cached $it" }
    assertEquals(listOf("init0 true 8000", "init1 true 8000", "pre0 true", "pre1 true", "cached true"), got)
  }

  @Test
  fun prefetchUnavailableWhenInitSimOrPreLoginFails() {
    val off = mapOf("available" to false)
    // Having no data, no SIM, or an empty line number each makes prefetch answer only
    // available=false.
    Sdk.mobileData = false
    assertEquals(off, call("prefetch").value)
    Sdk.mobileData = true
    Sdk.simReady = false
    assertEquals(off, call("prefetch").value)
    Sdk.simReady = true
    Sdk.lineNumber = ""
    assertEquals(off, call("prefetch").value)
  }

  @Test
  fun cancelVersusTokenFailure() {
    Sdk.lineNumber = ""
    call("init")
    // An empty line number makes loginAuth fail with the token error. Through settle, 6000 without
    // a token gives the same error, while 6002 is a cancel.
    assertEquals("ERR_CARRIER_AUTH_TOKEN", call("loginAuth", false).code)
    assertEquals("ERR_CARRIER_AUTH_TOKEN", settle(6000, "").code)
    assertEquals("ERR_CARRIER_AUTH_CANCEL", settle(6002, "cancel").code)
    // Once landing login has been chosen, 6001 also counts as a cancel, and settling it clears the
    // chosen flag.
    module.setLandingLoginChosen(true)
    assertEquals("ERR_CARRIER_AUTH_CANCEL", settle(6001, "failed").code)
    assertFalse(module.getLandingLoginChosen())
  }

  @Test
  fun lateResultsIgnored() {
    val promise = JsPromise("l")
    val listener = LoginAuthListener(true, AtomicBoolean(), module, promise)
    // The first result wins: 6000 with a token resolves and CT maps to CTCC. The later 6002
    // changes neither the promise nor the landing action set in between.
    listener.onResult(6000, "token", "CT", null)
    module.setLandingAction("late")
    listener.onResult(6002, "cancel", null, null)
    assertEquals(mapOf("loginToken" to "token", "operatorType" to "CTCC"), promise.value)
    assertEquals("late", module.getLandingAction())
  }

  @Test
  fun extractPhoneAndOperatorTypeCode() {
    // extractPhone takes the masked number out of the message, and gives null when the message has
    // no number or is null.
    assertEquals("138****5678", CarrierAuthModule.extractPhone("preLogin success 138****5678"))
    assertNull(CarrierAuthModule.extractPhone("preLogin failed"))
    assertNull(CarrierAuthModule.extractPhone(null))
    // Unknown and null codes both give null.
    val codes = listOf("CM", "CU", "CT", "XX", null).map { CarrierAuthModule.getOperatorTypeCode(it) }
    assertEquals(listOf("CMCC", "CUCC", "CTCC", null, null), codes)
  }
}
