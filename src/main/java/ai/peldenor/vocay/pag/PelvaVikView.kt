/*
 * Hosts a full-size PAGView inside an Expo view, and its prop setters store values and reload the
 * composition where needed. The source path is kept in pendingSource. configureIfPossible loads it
 * only while the view is attached and not released, and attaching runs it again. Detaching
 * releases the player but keeps the source, so a reattach reloads the same file. A load can
 * shorten the duration, reapplies repeat and scale settings, seeks to startFrame and plays if
 * autoPlay is set. End-of-animation callbacks become onAnimationEnd events with an empty map
 * unless the player is released.
 */
package ai.peldenor.vocay.pag

import android.content.Context
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.max
import kotlin.math.min
import org.libpag.PAGFile
import org.libpag.PAGView

class PelvaVikView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onAnimationEnd by MapEventDispatcher()
  private val pagView = PAGView(context)

  private var autoPlay = true
  private var pendingSource: String? = null
  /**
   * releasePlayer sets this and only onAttachedToWindow clears it. While it is true, setters only
   * store values, and play, restart and configure do nothing.
   */
  private var released = false
  private var repeatCount = 1
  private var scaleMode = 2
  private var startFrame = 0
  /**
   * Milliseconds. A positive value makes restartFromStart seek here instead of to startFrame.
   */
  private var restartAtMs = 0.0
  private var restartToken = 0
  /**
   * Zero plays the composition at its full loaded length.
   */
  private var playbackDurationMs = 0.0

  private val animationListener =
    object : PAGView.PAGViewListener {
      override fun onAnimationStart(view: PAGView) = Unit

      override fun onAnimationEnd(view: PAGView) {
        if (!released) {
          this@PelvaVikView.onAnimationEnd(emptyMap())
        }
      }

      override fun onAnimationCancel(view: PAGView) = Unit

      override fun onAnimationRepeat(view: PAGView) = Unit

      override fun onAnimationUpdate(view: PAGView) = Unit
    }

  init {
    addView(pagView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    pagView.setRepeatCount(repeatCount)
    pagView.addListener(animationListener)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    released = false
    // Removing the listener first prevents a double registration, because init already added it
    // when the view is attached for the first time.
    runCatching {
      pagView.removeListener(animationListener)
      pagView.addListener(animationListener)
    }
    configureIfPossible()
  }

  override fun onDetachedFromWindow() {
    releasePlayer(clearSource = false)
    super.onDetachedFromWindow()
  }

  fun play() {
    if (released || !isAttachedToWindow) {
      return
    }
    runCatching { pagView.play() }
  }

  fun restartFromStart() {
    if (released || !isAttachedToWindow) {
      return
    }
    // Example: with restartAtMs 1500 on a 3000 ms file, progress becomes 0.5. With restartAtMs 0
    // it seeks to startFrame, and with no PAGFile composition it rewinds to 0.
    runCatching {
      pagView.pause()
      val composition = pagView.getComposition() as? PAGFile
      if (composition != null && restartAtMs > 0.0) {
        seekToTimeMs(composition, restartAtMs)
      } else if (composition != null) {
        seekToStartFrame(composition)
      } else {
        pagView.setProgress(0.0)
        pagView.flush()
      }
      if (autoPlay) {
        pagView.play()
      }
    }
  }

  fun setAutoPlay(value: Boolean) {
    // Only a false-to-true change calls play. Turning it off stores the flag without pausing.
    val shouldPlay = value && !autoPlay
    autoPlay = value
    if (shouldPlay) {
      play()
    }
  }

  fun setPlaybackDurationMs(value: Double) {
    // Negative values clamp to 0. An unchanged value skips the reload, since any change reloads
    // the file from disk.
    val next = max(0.0, value)
    if (next == playbackDurationMs) {
      return
    }
    playbackDurationMs = next
    configureIfPossible()
  }

  fun setRepeatCount(value: Int) {
    repeatCount = value
    if (released) {
      return
    }
    runCatching { pagView.setRepeatCount(value) }
  }

  fun setRestartAtMs(value: Double) {
    restartAtMs = max(0.0, value)
  }

  fun setRestartToken(value: Int) {
    // Negative tokens clamp to 0, and a decrease only records the new value.
    val next = max(0, value)
    if (next == restartToken) {
      return
    }
    val previous = restartToken
    restartToken = next
    // Only a growing token triggers a restart
    if (next > previous) {
      restartFromStart()
    }
  }

  fun setScaleMode(value: String) {
    // PAG scale modes: 0 none, 1 stretch, 2 letterbox, 3 zoom
    val mode = when (value) {
      "none" -> 0
      "stretch" -> 1
      "zoom" -> 3
      else -> 2
    }
    // Any other string, including letterbox, maps to 2.
    scaleMode = mode
    if (released) {
      return
    }
    runCatching { pagView.setScaleMode(mode) }
  }

  fun setSource(path: String) {
    val normalizedPath = normalizePath(path)
    if (normalizedPath.isEmpty()) {
      return
    }
    pendingSource = normalizedPath
    configureIfPossible()
  }

  fun setStartFrame(value: Int) {
    val next = max(0, value)
    if (next == startFrame) {
      return
    }
    startFrame = next
    configureIfPossible()
  }

  private fun configureIfPossible() {
    if (released || !isAttachedToWindow) {
      return
    }
    val path = pendingSource ?: return
    runCatching {
      // If the file fails to load, the early return leaves the player stopped on its old
      // composition.
      pagView.stop()
      pagView.pause()
      val composition = prepareCompositionFile(path) ?: return
      pagView.setComposition(composition)
      // Reapplied because repeat and scale changes made while released were only stored.
      pagView.setRepeatCount(repeatCount)
      pagView.setScaleMode(scaleMode)
      seekToStartFrame(composition)
      if (autoPlay) {
        pagView.play()
      }
    }
  }

  private fun normalizePath(path: String): String {
    return if (path.startsWith("file://")) {
      path.removePrefix("file://")
    } else {
      path
    }
  }

  private fun prepareCompositionFile(path: String): PAGFile? {
    val composition = PAGFile.Load(path) ?: return null
    // Example: 1500 ms becomes 1,500,000 us, and against a 3,000,000 us file the copy is cut to
    // 1.5 s. A value of 0, or one at or above the file's length, returns the file as loaded.
    val durationUs = (playbackDurationMs * 1000.0).toLong()
    if (durationUs <= 0L) {
      return composition
    }
    val originalDurationUs = composition.duration()
    if (originalDurationUs <= 0L || durationUs >= originalDurationUs) {
      return composition
    }
    // Shorten playback on a copy so the loaded file stays untouched
    val copy = runCatching { composition.copyOriginal() }.getOrNull() ?: return composition
    // A failing setDuration is swallowed and the copy is still returned.
    runCatching { copy.setDuration(durationUs) }
    return copy
  }

  private fun releasePlayer(clearSource: Boolean) {
    if (released) {
      return
    }
    // The flag is set before teardown, so end events stop being forwarded even if a call below
    // throws.
    released = true
    runCatching {
      pagView.stop()
      pagView.pause()
      pagView.removeListener(animationListener)
      pagView.setComposition(null)
    }
    if (clearSource) {
      pendingSource = null
    }
  }

  private fun seekToStartFrame(composition: PAGFile) {
    val durationUs = composition.duration().toDouble()
    val frameRate = composition.frameRate().toDouble()
    if (durationUs <= 0.0 || frameRate <= 0.0) {
      return
    }
    // Example: 2,000,000 us at 30 fps gives 60 frames, so startFrame 15 seeks to progress 0.25.
    // Frames past the end clamp to 1.0.
    val totalFrames = durationUs / 1_000_000.0 * frameRate
    if (totalFrames <= 0.0) {
      return
    }
    val progress = min(1.0, max(0, startFrame).toDouble() / totalFrames)
    pagView.setProgress(progress)
    runCatching { pagView.flush() }
  }

  private fun seekToTimeMs(composition: PAGFile, timeMs: Double) {
    val durationUs = composition.duration().toDouble()
    if (durationUs <= 0.0) {
      return
    }
    val durationMs = durationUs / 1_000.0
    val progress = min(1.0, max(0.0, timeMs) / durationMs)
    pagView.setProgress(progress)
    runCatching { pagView.flush() }
  }
}
