/*
 * Drives MainActivity and RelaunchActivity through Robolectric lifecycles and checks the splash,
 * orientation, the relaunch path, rewriting of auth return links, back handling, touch cancelling
 * after resume, WebView pausing and touch logging. Timed behaviour is stepped with advance, which
 * idles the main looper for the given milliseconds. AppHarness.exits wraps the calls that are
 * expected to end the process and reports whether they did. links reads back the URLs that were
 * delivered, from the bodies of host events sent by Linking.
 */
package ai.peldenor.vocay.frontend

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import expo.modules.splashscreen.SplashScreenManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
  private fun links() = AppHarness.host.events.filter { it.source == "Linking" }.map { it.body }

  private fun advance(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun launchRegistersSplashAndLaterResumeHidesIt() {
    val controller = AppHarness.launch()
    assertTrue(SplashScreenManager.isShown)
    assertEquals(controller.get(), SplashScreenManager.activity)
    // Launching alone leaves the splash shown; only the later pause and resume hides it.
    controller.pause().resume()
    assertFalse(SplashScreenManager.isShown)
  }

  @Test
  fun phonesLockPortraitAndWideScreensFollowTheUser() {
    val controller = AppHarness.launch()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().requestedOrientation)
    // A smallest width of 600 dp already counts as wide and drops the portrait lock.
    val wide = Configuration(controller.get().resources.configuration).apply { smallestScreenWidthDp = 600 }
    controller.configurationChange(wide)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().requestedOrientation)
  }

  @Test
  fun nonLauncherRecreateRelaunchesAndLauncherReopenBootstrapsSoftly() {
    AppHarness.launch()
    // A second launch through AppHarness does not exit. A plain component intent does exit, and it
    // starts RelaunchActivity carrying this process's pid.
    assertFalse(AppHarness.exits { AppHarness.launch() })
    assertTrue(AppHarness.exits { Robolectric.buildActivity(MainActivity::class.java, Intent(AppHarness.app, MainActivity::class.java)).setup() })
    val relaunch = shadowOf(AppHarness.app).nextStartedActivity
    assertEquals(RelaunchActivity::class.java.name, relaunch.component!!.className)
    assertEquals(Process.myPid(), relaunch.getIntExtra("vocay.relaunch.mainPid", -1))
  }

  @Test
  fun appleAuthReturnIsRewrittenAndOtherIntentsPass() {
    val controller = AppHarness.launch()
    // Each intent yields three Linking events within 400 ms. Every copy keeps only state and
    // ticket, with the space in state percent-encoded, and drops foo.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.example.app://apple-auth?state=a b&ticket=t&foo=1")))
    advance(400)
    assertEquals(List(3) { "com.example.app://apple-auth?state=a%20b&ticket=t" }, links())

    AppHarness.host.events.clear()
    // Without state or ticket, the apple-auth link passes through unchanged, still three times. A
    // link on another scheme arrives once, even though it carries state.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.example.app://apple-auth?foo=1")))
    advance(400)
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a?state=s")))
    advance(400)
    assertEquals(List(3) { "com.example.app://apple-auth?foo=1" } + "https://example.com/a?state=s", links())
  }

  @Test
  fun backMovesTaskBackOnOldReleasesOnly() {
    val controller = AppHarness.launch()
    // SDK_INT is patched to 30 to take the older-release branch, where back keeps the activity
    // alive. The finally sets it back to 35, and back then finishes the activity.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      controller.get().onBackPressed()
      assertFalse(controller.get().isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    controller.get().onBackPressed()
    assertTrue(controller.get().isFinishing)
  }

  @Test
  fun resumeAfterGraceCancelsTouchesAndShowsDecor() {
    val controller = AppHarness.launch()
    val content = controller.get().findViewById<View>(android.R.id.content)!!
    var cancels = 0
    // Counts only ACTION_CANCEL events and returns false, so no event is consumed.
    content.setOnTouchListener { _, event -> if (event.action == MotionEvent.ACTION_CANCEL) cancels++; false }
    // This first resume falls inside the bootstrap grace, so nothing is cancelled.
    controller.pause().resume()
    advance(500)
    assertEquals("inside the bootstrap grace", 0, cancels)
    // Once past the grace, with the decor made invisible, a resume sends three cancel events and
    // makes the decor visible again.
    advance(3000)
    controller.get().window.decorView.visibility = View.INVISIBLE
    controller.pause().resume()
    advance(500)
    assertEquals(3, cancels)
    assertEquals(View.VISIBLE, controller.get().window.decorView.visibility)
  }

  @Test
  fun relaunchCheckNeedsGraceFocusAndAHiddenWindow() {
    val controller = AppHarness.launch()
    controller.pause().stop()
    controller.restart().resume()
    // Each relaunch check is given 1200 ms. The first falls inside the cold-start grace. The
    // second, 8000 ms later, still lacks window focus. Only after focus has been reported does the
    // third exit.
    assertFalse("cold-start grace", AppHarness.exits { advance(1200) })
    advance(8000)
    controller.pause().stop()
    controller.restart().resume()
    assertFalse("focus never established", AppHarness.exits { advance(1200) })
    controller.get().onWindowFocusChanged(true)
    controller.pause().stop()
    controller.restart().resume()
    assertTrue(AppHarness.exits { advance(1200) })
  }

  @Test
  fun webViewsPauseOnStopAndResumeOnStart() {
    val controller = AppHarness.launch()
    val webView = WebView(controller.get())
    controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.addView(webView)
    // Pause and stop are enough to pause the added WebView, and restart resumes it before any
    // resume call.
    controller.pause().stop()
    assertTrue(shadowOf(webView).wasOnPauseCalled())
    controller.restart()
    assertTrue(shadowOf(webView).wasOnResumeCalled())
  }

  @Test
  fun touchDiagnosticsDumpNearFullScreenViews() {
    val controller = AppHarness.launch()
    // Turns on DEBUG for this tag in ShadowLog, so debug lines for it are kept and can be read
    // back.
    ShadowLog.setLoggable("VocayTouch", Log.DEBUG)
    val now = SystemClock.uptimeMillis()
    // A down at 5,5 lies inside the near full-screen views, so their dump reports
    // containsDown=true along with the handled result.
    controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
    val logs = ShadowLog.getLogsForTag("VocayTouch").map { it.msg }
    assertTrue(logs.any { it.contains("containsDown=true") })
    assertTrue(logs.any { it.startsWith("ACTION_DOWN handled=") })
  }

  @Test
  fun relaunchActivityKillsTheGivenPidAndRestartsTheTask() {
    val intent = Intent(AppHarness.app, RelaunchActivity::class.java).putExtra("vocay.relaunch.mainPid", 4242)
    // The pid extra names the process to kill. Since 4242 is not this process, it is killed and
    // MainActivity is started with both NEW_TASK and CLEAR_TASK.
    assertTrue(AppHarness.exits { Robolectric.buildActivity(RelaunchActivity::class.java, intent).create() })
    assertTrue(ShadowProcess.wasKilled(4242))
    val launch = shadowOf(AppHarness.app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    // When given its own pid, the activity does not kill its own process. The exit result is not
    // asserted here.
    val own = Intent(AppHarness.app, RelaunchActivity::class.java).putExtra("vocay.relaunch.mainPid", Process.myPid())
    AppHarness.exits { Robolectric.buildActivity(RelaunchActivity::class.java, own).create() }
    assertFalse(ShadowProcess.wasKilled(Process.myPid()))
  }
}
