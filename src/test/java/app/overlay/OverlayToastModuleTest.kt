/*
 * Drives the overlay toast module through the app harness and inspects the toast window held by
 * the activity's window manager. It checks that the toast shows with or without a check mark and
 * goes on hide, on pause, or on destroy. After destroy, show resolves false. Another test checks
 * the timer that dismisses the toast, and a last one checks the bounds the Android path parser
 * gives for the check-mark path and for relative commands.
 */
package app.overlay

import android.app.Activity
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.PathParser
import com.facebook.react.JsPromise
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class OverlayToastModuleTest {
  /**
   * Only views still attached to the window count. singleOrNull yields null when none match and
   * also when two or more match, so a duplicate toast would read as absent too.
   */
  private fun toast(a: Activity, text: String) = Shadow.extract<ShadowWindowManagerImpl>(a.windowManager).views
    .singleOrNull { it.contentDescription == text && it.isAttachedToWindow }

  /**
   * Matches on the class's simple name at any depth, so a class called ToastCheckView in any
   * package counts.
   */
  private fun hasCheck(v: View): Boolean = v.javaClass.simpleName == "ToastCheckView" ||
    (v is ViewGroup && (0 until v.childCount).any { hasCheck(v.getChildAt(it)) })

  /**
   * Yields the promise's resolved value: true while an activity is live, false after it is
   * destroyed.
   */
  private fun show(text: String, check: Boolean, ms: Double, variant: String) =
    AppHarness.call("VocayOverlayToast", "show", text, check, ms, variant).value

  /**
   * idleFor moves the paused main looper's clock forward and runs every task due by then, so a
   * timer can be hit to the exact millisecond.
   */
  private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun showsUntilHiddenBackgroundedOrDestroyed() {
    val controller = AppHarness.launch()
    val a = controller.get()
    assertEquals(true, show("Saved", true, 3000.0, "banner"))
    assertTrue(hasCheck(toast(a, "Saved")!!))
    AppHarness.call("VocayOverlayToast", "hide")
    assertEquals(null, toast(a, "Saved"))
    // Hidden before the toast window's first layout pass: it still goes.
    AppHarness.host.call("VocayOverlayToast", "show", listOf("Quick", false, 3000.0, "plain"), JsPromise("show"))
    AppHarness.call("VocayOverlayToast", "hide")
    assertEquals(null, toast(a, "Quick"))
    assertEquals(true, show("Plain", false, 3000.0, "plain"))
    assertFalse(hasCheck(toast(a, "Plain")!!))
    // Pausing and then idling the looper must remove the toast, since backgrounding takes it down.
    controller.pause()
    AppHarness.idle()
    assertEquals(null, toast(a, "Plain"))
    controller.resume()
    show("Last", false, 3000.0, "plain")
    controller.destroy()
    AppHarness.idle()
    assertEquals(null, toast(a, "Last"))
    assertEquals(false, show("Gone", false, 3000.0, "plain"))
  }

  @Test
  fun dismissDelayIsDurationAtLeast500Plus300() {
    val a = AppHarness.launch().get()
    // Each pair is a requested duration and its expected dismiss delay: 200 is raised to the 500
    // floor, plus 300 gives 800; 2000 stays as is, plus 300 gives 2300. The toast must still be
    // there one millisecond before the delay and gone exactly at it.
    for ((ms, delay) in listOf(200.0 to 800L, 2000.0 to 2300L)) {
      show("Bye", false, ms, "plain")
      advance(delay - 1)
      assertTrue(toast(a, "Bye") != null)
      advance(1)
      assertEquals(null, toast(a, "Bye"))
    }
  }

  /**
   * Fills a fresh RectF with the bounds of the path parsed from SVG-style path data.
   */
  private fun bounds(d: String) = RectF().also { PathParser.createPathFromPathData(d).computeBounds(it, true) }

  @Test
  fun parsesCheckPathAndRelativeCommands() {
    val check = bounds(
      "M10.3296 3.74329C10.4241 3.84231 10.4214 3.99885 10.3235 4.09453L4.98137 9.32063C4.88088 9.41894 4.71911 9.41509 4.62341 9.31211L1.66804 6.13183C1.57489 6.0316 1.57963 5.8751 1.67868 5.78069L2.23831 5.24723C2.33915 5.15111 2.4991 5.15596 2.59394 5.25801L4.84092 7.67598L9.43977 3.17706C9.53936 3.07964 9.69936 3.08241 9.79551 3.18323L10.3296 3.74329Z",
    )
    // Each edge is rounded to one decimal, so float error in the parsed coordinates does not
    // affect the comparison.
    assertEquals(listOf(1.6f, 3.1f, 10.4f, 9.4f), listOf(check.left, check.top, check.right, check.bottom).map { Math.round(it * 10) / 10f })
    // Traced: m1 1 starts at (1,1); l2 0 goes to (3,1); c ends at (4,3) with controls (3,2) and
    // (4,2); L1 5 goes to (1,5); z closes the shape, so m5 5 is taken from (1,1) and reaches
    // (6,6); l1-1.5 reaches (7,4.5); .5.5 is a second implicit lineto to (7.5,5). The bounds are
    // therefore 1,1 to 7.5,6.
    assertEquals(RectF(1f, 1f, 7.5f, 6f), bounds("m1 1l2 0c0 1 1 1 1 2L1 5zm5 5l1-1.5.5.5"))
  }
}
