/*
 * Creates the PelvaVik native view through the React host and checks the PAGView that is its first
 * child. The source is a temporary file whose header carries only a duration and a frame rate. The
 * tests cover the applied playback settings, one end event per finished run, restarts driven by a
 * numeric token, release on detach, and seeking by startFrame. The main looper's clock is moved by
 * hand so timings are exact.
 */
package app.pelvavik

import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.JsPromise
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.libpag.PAGFile
import org.libpag.PAGView
import org.libpag.VideoDecoder
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class PelvaVikModuleTest {
  private val host get() = AppHarness.host

  /**
   * Writes only the header that PAGFile.header builds from a duration in microseconds and a frame
   * rate.
   */
  private fun pag(us: Long, fps: Float) = File.createTempFile("anim", ".pag").apply { writeBytes(PAGFile.header(us, fps)) }.path

  private fun create(props: Map<String, Any?>) = host.createView("PelvaVik", props) as ViewGroup

  private fun player(v: ViewGroup) = v.getChildAt(0) as PAGView

  /**
   * Counts onAnimationEnd events whose source is this view's id.
   */
  private fun ends(v: ViewGroup) = host.events.count { it.source == "view#${v.id}" && it.name == "onAnimationEnd" }

  private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun playsEndsRestartsAndReloads() {
    // Presetting 15 proves that launching the app itself sets the hardware decoder count to 0.
    VideoDecoder.maxHardwareDecoderCount = 15
    AppHarness.launch()
    assertEquals(0, VideoDecoder.maxHardwareDecoderCount)
    val v = create(mapOf("source" to "file://" + pag(1_000_000, 10f), "repeatCount" to 2.0, "scaleMode" to "zoom", "playbackDurationMs" to 500.0))
    val p = player(v)
    // repeatCount 2.0 arrives as the int 2, scaleMode "zoom" as 3, and playbackDurationMs 500
    // trims the 1,000,000 µs composition to 500,000.
    assertEquals(listOf(true, 2, 3, 500_000L), listOf(p.isPlaying(), p.repeatCount(), p.scaleMode(), (p.getComposition() as PAGFile).duration()))
    // Two runs of 500 ms end near 1000 ms, so no end event is seen at 950 and one is seen by 1150.
    advance(950)
    assertEquals(0, ends(v))
    advance(200)
    assertEquals(1, ends(v))
    // The first restartToken is above the initial value, so playback restarts from progress 0.
    host.updateView(v.id, mapOf("restartToken" to 1.0))
    assertTrue(p.isPlaying())
    assertEquals(0.0, p.getProgress(), 0.0)
    // Detaching drops the composition. Reattaching loads it again and plays it through, which
    // raises the end count to two.
    host.setViewAttached(v.id, false)
    assertNull(p.getComposition())
    host.setViewAttached(v.id, true)
    advance(1150)
    assertEquals(2, ends(v))
    host.callView(v.id, "play", emptyList(), JsPromise("play"))
    assertTrue(p.isPlaying())
  }

  @Test
  fun onlyAGrowingTokenRestarts() {
    AppHarness.launch()
    val v = create(mapOf("source" to pag(1_000_000, 10f), "startFrame" to 2.0))
    val p = player(v)
    advance(300)
    host.updateView(v.id, mapOf("restartToken" to 2.0))
    assertEquals(0.2, p.getProgress(), 1e-9)
    advance(300)
    host.updateView(v.id, mapOf("restartToken" to 1.0))
    assertEquals(0.5, p.getProgress(), 0.11)
    host.updateView(v.id, mapOf("restartAtMs" to 250.0, "restartToken" to 3.0))
    assertEquals(0.25, p.getProgress(), 1e-9)
  }

  @Test
  fun startFrameSeeksByFrameRate() {
    AppHarness.launch()
    // Frame 15 at 30 fps is 0.5 s of 2 s, giving progress 0.25, and autoPlay false keeps it
    // paused. Frame 90 is 3 s, past the end, so progress is held at 1.0.
    val v = create(mapOf("autoPlay" to false, "source" to pag(2_000_000, 30f), "startFrame" to 15.0))
    assertEquals(0.25, player(v).getProgress(), 1e-9)
    assertFalse(player(v).isPlaying())
    host.updateView(v.id, mapOf("startFrame" to 90.0))
    assertEquals(1.0, player(v).getProgress(), 0.0)
  }
}
