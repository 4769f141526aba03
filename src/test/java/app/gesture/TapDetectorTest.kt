/*
 * Feeds tap times to TapDetector.onTouch and checks when taps count as one detection: four taps
 * within a 1000 ms span, on the same pointer, element and view, close enough together, and never
 * on ignored elements. taps maps each time to the detector's answer, and the detector is shared,
 * so its state carries across calls.
 */
package app.gesture

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TapDetectorTest {
  private val view = View(RuntimeEnvironment.getApplication())
  private val ok = TouchElement(InteractionElement("Button", "ok", 1, 1))
  private val detector = TapDetector()

  private fun taps(vararg times: Long, x: Float = 0f, el: TouchElement = ok, pointer: Long = 1, v: View = view) =
    times.map { detector.onTouch(v, el, pointer, it, x, 0f) }

  private val f = false

  @Test fun fourTapsDetectOnceUntilABreak() {
    // The fifth tap, right after a detection, gives false.
    assertEquals(listOf(f, f, f, true, f), taps(0, 200, 400, 600, 800))
    // Another pointer starts afresh.
    assertEquals(listOf(f, f, f, true), taps(900, 1000, 1100, 1200, pointer = 2))
  }

  @Test fun timing() {
    // At 1200 the tap at 0 leaves the 1000 ms window.
    assertEquals(listOf(f, f, f, f, true), taps(0, 400, 800, 1200, 1300))
    // reset empties the history, so the next sequence counts from zero.
    detector.reset()
    // A gap over 1000 ms starts again.
    assertEquals(listOf(f, f, f, f, f, f, true), taps(0, 100, 200, 1201, 1300, 1400, 1500))
  }

  @Test fun distance() {
    assertEquals(listOf(f, f, f), taps(0, 100) + taps(200, x = 30f))
    // At 60 px the taps at 0 are too far and drop; the one at 30 stays.
    assertEquals(listOf(f, f, true), taps(300, 400, 500, x = 60f))
  }

  @Test fun elementOrViewChangesResetAndIgnoredNeverDetects() {
    val cancel = TouchElement(InteractionElement("Button", "cancel", 2, 1))
    taps(0, 100, 200)
    // Switching element resets the count, so cancel needs four taps of its own, and a new view
    // does the same.
    assertEquals(listOf(f, f, f, true), taps(300, 400, 500, 600, el = cancel))
    taps(700, 800, 900)
    assertEquals(listOf(f, f, f, true), taps(1000, 1100, 1200, 1300, v = View(view.context)))
    assertEquals(List(5) { f }, taps(2000, 2100, 2200, 2300, 2400, el = TouchElement(ok.element, ignored = true)))
  }
}
