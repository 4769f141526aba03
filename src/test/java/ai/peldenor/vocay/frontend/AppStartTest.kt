/*
 * Runs the application's onCreate under Robolectric and checks what a start does: the architecture
 * flag and lifecycle dispatcher, SDK setup gated on privacy consent, the OTA channel lock that
 * wipes downloaded updates, the skipped start in the relaunch process, the React host's modules
 * and the privacy bootstrap module's calls. AppHarness.app has already been started once, so each
 * onCreate here is a further start. The two preference files and the .expo-internal folder are
 * held as fields so a test can seed state, start again and read back what survived.
 */
package ai.peldenor.vocay.frontend

import ai.peldenor.vocay.frontend.privacy.VocayPrivacySdkBootstrap
import android.content.Context
import android.content.pm.PackageManager
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.facebook.FacebookSdk
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoModulesPackageList
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app = AppHarness.app
  private val updates = app.getSharedPreferences("dev.expo.updates.prefs", Context.MODE_PRIVATE)
  private val lock = app.getSharedPreferences("vocay_ota_channel_lock", Context.MODE_PRIVATE)
  private val downloads = File(app.filesDir, ".expo-internal")

  /**
   * Seeds both things a start may clear, a file under the downloads folder and a config override,
   * then starts again. The callers then check which of the two survived.
   */
  private fun startWithDownloadsAndOverride() {
    File(downloads, "update").apply { parentFile!!.mkdirs() }.writeText("x")
    updates.edit().putString("updatesConfigOverride", "{}").commit()
    app.onCreate()
  }

  @Test
  fun startRunsTheLoadersAndGatesSdksOnConsent() {
    // Before any consent is given, the start turns the new architecture on, binds the lifecycle
    // dispatcher to this app and leaves both JPush collection flags off.
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertEquals(app, ApplicationLifecycleDispatcher.application)
    assertFalse(JCollectionAuth.autoWakeup)
    assertFalse(JCollectionAuth.auth)
    // Reset first, so the assertion after onCreate proves that this start initialised the SDK.
    FacebookSdk.initialized = false
    VocayPrivacySdkBootstrap.markPrivacyConsented(app)
    app.onCreate()
    assertTrue(JCollectionAuth.auth)
    assertTrue(FacebookSdk.initialized)
    assertEquals("Vocay", FacebookSdk.applicationName)
  }

  @Test
  fun channelLockWipesDownloadsOnceAndOverrideEveryStart() {
    // Robolectric's start already stored the embedded channel.
    assertEquals("production", lock.getString("embedded_channel", null))
    // With the same channel as the stored one, the downloads stay, but the override is removed on
    // every start.
    startWithDownloadsAndOverride()
    assertTrue(downloads.exists())
    assertFalse(updates.contains("updatesConfigOverride"))

    // A stored channel that differs from the embedded one wipes the downloads and stores the
    // embedded channel again.
    lock.edit().putString("embedded_channel", "staging").commit()
    startWithDownloadsAndOverride()
    assertFalse(downloads.exists())
    assertEquals("production", lock.getString("embedded_channel", null))

    // With the manifest meta-data cleared there is no embedded channel, so nothing is stored and
    // the downloads are kept.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData!!.clear()
    lock.edit().clear().commit()
    startWithDownloadsAndOverride()
    assertTrue(downloads.exists())
    assertNull(lock.getString("embedded_channel", null))
  }

  @Test
  fun relaunchProcessSkipsTheAppStart() {
    // A process name ending in :relaunch makes onCreate skip the start, so the override that a
    // normal start removes is still present.
    ShadowApplication.setProcessName("${app.packageName}:relaunch")
    updates.edit().putString("updatesConfigOverride", "{}").commit()
    app.onCreate()
    assertTrue(updates.contains("updatesConfigOverride"))
  }

  @Test
  fun reactHostCreatesEveryModuleOfTheApp() {
    AppHarness.launch()
    val host = AppHarness.host
    // Compared in order: the host's module classes must match the generated Expo package list one
    // for one, by name.
    assertEquals(ExpoModulesPackageList.getModulesList().map { it.name }, host.modules.values.map { it.first.javaClass.name })
    assertTrue("VocayPrivacyBootstrap" in host.nativeModules)
    assertEquals("main", host.mainComponentName)
  }

  @Test
  fun privacyBootstrapMarksInitialisesOnceAndClears() {
    AppHarness.launch()
    assertEquals(true, AppHarness.call("VocayPrivacyBootstrap", "markPrivacyConsented").value)
    assertTrue(VocayPrivacySdkBootstrap.isPrivacyConsented(app))

    // Clears the private ready flag so the next ensure call must init JPush. Two calls must then
    // raise initCount by exactly one.
    VocayPrivacySdkBootstrap::class.java.getDeclaredField("jpushReady").apply { isAccessible = true }.set(null, false)
    val inits = JPushInterface.initCount
    AppHarness.call("VocayPrivacyBootstrap", "ensureSdksAfterPrivacyConsent")
    AppHarness.call("VocayPrivacyBootstrap", "ensureSdksAfterPrivacyConsent")
    assertEquals(inits + 1, JPushInterface.initCount)
    // Facebook is checked on its own: a lost init is redone even while JPush counts as ready.
    FacebookSdk.initialized = false
    AppHarness.call("VocayPrivacyBootstrap", "ensureSdksAfterPrivacyConsent")
    assertTrue("a lost Facebook init is redone", FacebookSdk.initialized)

    // Clearing consent answers true and turns JPush collection auth back off.
    assertEquals(true, AppHarness.call("VocayPrivacyBootstrap", "clearPrivacyConsented").value)
    assertFalse(VocayPrivacySdkBootstrap.isPrivacyConsented(app))
    assertFalse(JCollectionAuth.auth)
  }
}
