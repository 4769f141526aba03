/*
 * Holds one ExoPlayer with its ID and the loop, rate, pitch, volume and first-frame settings kept
 * for it.
 */
package app.media

import androidx.media3.exoplayer.ExoPlayer

class PlayerState(
  val id: String,
  val player: ExoPlayer
) {
  var volume: Float = 1f
  var isMuted: Boolean = false
  var isLooping: Boolean = false
  var rate: Float = 1f
  var isPitchCorrection: Boolean = true
  var firstFrameRendered: Boolean = false
}
