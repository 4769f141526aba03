// Stand-in for libpag's PAGView: draws nothing; plays its composition in time. While playing,
// progress (0..1) advances on the main looper, one step per frame of the composition's frame rate,
// over the composition's duration; a finished pass repeats until repeatCount passes have run
// (0 repeats forever), then playback stops at progress 1 and listeners get onAnimationEnd.
package org.libpag

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

open class PAGView(context: Context) : View(context) {
  interface PAGViewListener {
    fun onAnimationStart(view: PAGView)
    fun onAnimationEnd(view: PAGView)
    fun onAnimationCancel(view: PAGView)
    fun onAnimationRepeat(view: PAGView)
    fun onAnimationUpdate(view: PAGView)
  }

  private val handler = Handler(Looper.getMainLooper())
  private val listeners = mutableListOf<PAGViewListener>()
  private val frame = Runnable { tick() }
  private var composition: PAGFile? = null
  private var progress = 0.0
  private var repeatCount = 1
  private var scaleMode = 2
  private var playing = false
  private var passes = 0
  private var lastTickMs = 0L

  fun addListener(listener: PAGViewListener) {
    listeners += listener
  }

  fun removeListener(listener: PAGViewListener) {
    listeners -= listener
  }

  fun setComposition(newComposition: PAGComposition?) {
    halt()
    composition = newComposition as? PAGFile
    progress = 0.0
  }

  fun getComposition(): PAGComposition? = composition

  fun setProgress(value: Double) {
    progress = value.coerceIn(0.0, 1.0)
  }

  fun getProgress(): Double = progress

  /** Draws the current progress; false without a composition. */
  fun flush(): Boolean {
    return composition != null
  }

  fun setRepeatCount(count: Int) {
    repeatCount = count
  }

  fun repeatCount(): Int = repeatCount

  fun setScaleMode(mode: Int) {
    scaleMode = mode
  }

  fun scaleMode(): Int = scaleMode

  fun isPlaying(): Boolean = playing

  /** Plays from the current progress; a finished animation starts over. */
  fun play() {
    if (playing || composition == null) return
    if (progress >= 1.0) progress = 0.0
    playing = true
    passes = 0
    lastTickMs = SystemClock.uptimeMillis()
    listeners.toList().forEach { it.onAnimationStart(this) }
    handler.postDelayed(frame, frameIntervalMs())
  }

  fun pause() {
    halt()
  }

  fun stop() {
    if (halt()) listeners.toList().forEach { it.onAnimationCancel(this) }
  }

  private fun halt(): Boolean {
    handler.removeCallbacks(frame)
    return playing.also { playing = false }
  }

  private fun frameIntervalMs(): Long {
    val rate = composition?.frameRate() ?: 0f
    return if (rate > 0f) maxOf(1L, (1000f / rate).toLong()) else 16L
  }

  private fun tick() {
    val file = composition ?: return
    val now = SystemClock.uptimeMillis()
    val durationMs = file.duration() / 1000.0
    progress = if (durationMs > 0) progress + (now - lastTickMs) / durationMs else 1.0
    lastTickMs = now
    while (progress >= 1.0) {
      passes++
      if (repeatCount in 1..passes) {
        progress = 1.0
        playing = false
        listeners.toList().forEach { it.onAnimationUpdate(this) }
        listeners.toList().forEach { it.onAnimationEnd(this) }
        return
      }
      progress = if (durationMs > 0) progress - 1.0 else 0.0
      listeners.toList().forEach { it.onAnimationRepeat(this) }
      if (durationMs <= 0) break
    }
    listeners.toList().forEach { it.onAnimationUpdate(this) }
    handler.postDelayed(frame, frameIntervalMs())
  }
}
