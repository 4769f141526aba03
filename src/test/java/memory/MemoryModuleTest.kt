/*
 * Tests the memory module: the memory snapshot, the installer name, and onMemoryWarning events
 * from low-memory and trim callbacks. PssShadow supplies the Dalvik PSS that the native Debug call
 * would report, and available memory is set through the ActivityManager shadow.
 */
package memory

import android.app.ActivityManager
import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class MemoryModuleTest {
  private val app get() = AppHarness.app

  private fun warnings() = AppHarness.host.events.filter { it.source == "VocayMemory" && it.name == "onMemoryWarning" }.map { it.body }

  @Test
  @Config(shadows = [PssShadow::class])
  fun snapshotAndInstaller() {
    AppHarness.launch()
    // 51200 KB times 1024 gives the 52,428,800 footprint bytes, and both values come back as
    // doubles.
    PssShadow.dalvikPssKb = 51200
    val am = app.getSystemService(ActivityManager::class.java)
    shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 123_456_789L })
    assertEquals(mapOf("footprintBytes" to 52_428_800.0, "availableBytes" to 123_456_789.0), AppHarness.call("VocayMemory", "getSnapshot").value)
    val pm = shadowOf(app.packageManager)
    pm.setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    assertEquals("com.android.vending", AppHarness.call("VocayMemory", "getInstallerPackageName").value)
    // A null installer comes back as an empty string.
    pm.setInstallSourceInfo(app.packageName, null, null)
    assertEquals("", AppHarness.call("VocayMemory", "getInstallerPackageName").value)
  }

  @Test
  fun lowMemoryWarnsOnceUntilDestroyed() {
    AppHarness.launch()
    // Observing twice still gives exactly one event per low-memory callback, and none after the
    // host is destroyed.
    AppHarness.host.startObserving("VocayMemory")
    AppHarness.host.startObserving("VocayMemory")
    app.onLowMemory()
    assertEquals(listOf(emptyMap<String, Any>()), warnings())
    AppHarness.host.destroy()
    app.onLowMemory()
    assertEquals(1, warnings().size)
  }

  @Test
  fun trimWarnsFromRunningLowExceptUiHidden() {
    AppHarness.launch()
    AppHarness.host.startObserving("VocayMemory")
    // Trim levels are MODERATE 5, LOW 10, CRITICAL 15, UI_HIDDEN 20, BACKGROUND 40 and COMPLETE
    // 80. Only levels of 10 and above warn, and 20 is skipped.
    listOf(TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_UI_HIDDEN, TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_COMPLETE)
      .forEach(app::onTrimMemory)
    assertEquals(listOf(10, 15, 40, 80), warnings().map { (it as Map<*, *>)["level"] })
  }
}
