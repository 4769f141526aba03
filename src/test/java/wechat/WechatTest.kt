/*
 * Drives the VocayWechat module through AppHarness under Robolectric and checks how its promises
 * settle. Pay and sign requests go out only once com.tencent.mm is installed. Each request stays
 * pending until a reply reaches WXPayEntryActivity or WXEntryActivity under its clientTxn, or
 * until the activity the module started is launched on its own, which the tests expect to settle
 * it as errCode -2.
 */
package wechat

import ai.peldenor.vocay.frontend.wxapi.WXEntryActivity
import ai.peldenor.vocay.frontend.wxapi.WXPayEntryActivity
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class WechatTest {
  private val app get() = AppHarness.app
  /**
   * A valid order; tests derive bad ones by overriding one key, and clientTxn is the transaction a
   * reply must carry to settle the call.
   */
  private val order = mapOf(
    "appId" to "wx1", "partnerId" to "p", "prepayId" to "pre", "nonceStr" to "n",
    "timeStamp" to "1", "package" to "Sign=WXPay", "sign" to "s", "clientTxn" to "t1",
  )
  private val contract = mapOf("appId" to "wx1", "userName" to "gh_1", "path" to "pages/sign", "clientTxn" to "c1")
  private lateinit var main: org.robolectric.android.controller.ActivityController<*>

  @Before fun setUp() {
    main = AppHarness.launch()
  }

  /**
   * The 2800 set here is what statusReportsWechat expects back as supportApi.
   */
  private fun install() = shadowOf(app.packageManager).installPackage(
    PackageInfo().apply {
      packageName = "com.tencent.mm"
      applicationInfo = ApplicationInfo()
      longVersionCode = 2800
    },
  )

  private fun call(fn: String, arg: Any?) = AppHarness.call("VocayWechat", fn, arg)

  /**
   * Creates the next activity the app started from its intent; the !! fails if nothing was
   * started.
   */
  private fun launchStarted(): Activity {
    val intent = shadowOf(app).nextStartedActivity
    val activity = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activity, intent).setup().get()
  }

  // A paid reply comes from tests alone.
  private fun deliver(resp: BaseResp, transaction: String) {
    val to = if (resp is PayResp) WXPayEntryActivity::class.java else WXEntryActivity::class.java
    // The transaction is set before toBundle so that the bundle carries it to the entry activity.
    Robolectric.buildActivity(to, Intent().putExtras(Bundle().also { resp.transaction = transaction; resp.toBundle(it) })).setup()
  }

  @Test fun payGoesOutAndSettlesThroughPayEntry() {
    // Checked before install, so the not-installed rejection is the first one hit.
    assertEquals("ERR_WECHAT_NOT_INSTALLED", call("pay", order).code)
    install()
    assertEquals("ERR_WECHAT_EMPTY_ORDER", call("pay", order + ("sign" to " ")).code)
    // Unsettled until its entry activity is launched below with no reply, which gives errCode -2.
    val cancelled = call("pay", order)
    assertEquals("pre", (WXAPIFactory.requests.last() as PayReq).prepayId)
    assertFalse(cancelled.settled)
    val entry = launchStarted()
    assertTrue(entry is WXPayEntryActivity && entry.isFinishing)
    assertEquals(mapOf("errCode" to -2), cancelled.value)
    // A fresh clientTxn, so the reply sent under t2 belongs to this call.
    val paid = call("pay", order + ("clientTxn" to "t2"))
    deliver(PayResp().apply { errStr = "ok" }, "t2")
    assertEquals(mapOf("errCode" to 0, "errStr" to "ok"), paid.value)
    // With the main activity destroyed, pay rejects even though WeChat is installed.
    main.pause().stop().destroy()
    assertEquals("ERR_WECHAT_NO_ACTIVITY", call("pay", order).code)
  }

  @Test fun signOpensMiniProgramAndSettlesThroughEntry() {
    install()
    assertEquals("ERR_WECHAT_EMPTY_CONTRACT", call("sign", contract - "path").code)
    val cancelled = call("sign", contract)
    assertTrue(launchStarted() is WXEntryActivity)
    assertEquals(mapOf("errCode" to -2), cancelled.value)
    val signed = call("sign", contract + ("clientTxn" to "c2"))
    deliver(WXLaunchMiniProgram.Resp().apply { extMsg = "done" }, "c2")
    assertEquals(mapOf("errCode" to 0, "extMsg" to "done"), signed.value)
  }

  @Test fun abandonSettlesAndReleaseDrops() {
    install()
    val abandoned = call("pay", order)
    // A transaction that is not pending leaves the call alone; only t1 settles it, as a cancel.
    call("abandon", "other")
    assertFalse(abandoned.settled)
    call("abandon", "t1")
    assertEquals(mapOf("errCode" to -2), abandoned.value)
    val released = call("pay", order)
    // After release, launching the started activities no longer settles the call.
    call("release", "t1")
    launchStarted()
    launchStarted()
    assertFalse(released.settled)
  }

  @Test fun pendingRequestRules() {
    install()
    val older = call("pay", order)
    val newer = call("sign", contract)
    // A second request while one is pending rejects the older one at once.
    assertEquals("ERR_WECHAT_SUPERSEDED", older.code)
    // A reply under the superseded t1 is ignored; only c1 settles the newer call.
    deliver(PayResp(), "t1")
    assertFalse(newer.settled)
    deliver(WXLaunchMiniProgram.Resp(), "c1")
    assertEquals(mapOf("errCode" to 0), newer.value)
    // An empty nonceStr passes the order check but fails at sending, unlike the blank sign above.
    assertEquals("ERR_WECHAT_SEND", call("pay", order + ("nonceStr" to "")).code)
    // get(null) reads the private field as a static; it is expected to be cleared once no call is
    // pending.
    val pending = WechatModule::class.java.getDeclaredField("pendingTransaction").apply { isAccessible = true }
    assertEquals(null, pending.get(null))
  }

  @Test fun statusReportsWechat() {
    assertEquals(mapOf("installed" to false, "supportApi" to 0), call("status", "wx1").value)
    install()
    assertEquals(mapOf("installed" to true, "supportApi" to 2800), call("status", "wx1").value)
  }

  @Test fun entryWithoutReplyFinishesAtOnce() {
    for (entry in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
      assertTrue(Robolectric.buildActivity(entry, Intent()).setup().get().isFinishing)
    }
  }
}
