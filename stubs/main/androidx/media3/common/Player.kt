// Stand-in for media3's Player: the listener callbacks, the video surface hooks a PlayerView uses,
// and the playback-state and repeat-mode constants.
package androidx.media3.common

import android.view.SurfaceView

interface Player {
  interface Listener {
    fun onPlaybackStateChanged(playbackState: Int) {}
    fun onIsPlayingChanged(isPlaying: Boolean) {}
    fun onPlayerError(error: PlaybackException) {}
    fun onVideoSizeChanged(videoSize: VideoSize) {}
    fun onRenderedFirstFrame() {}
  }

  fun addListener(listener: Listener)

  fun removeListener(listener: Listener)

  fun setVideoSurfaceView(surfaceView: SurfaceView?)

  fun clearVideoSurfaceView(surfaceView: SurfaceView?)

  companion object {
    const val STATE_IDLE = 1
    const val STATE_BUFFERING = 2
    const val STATE_READY = 3
    const val STATE_ENDED = 4
    const val REPEAT_MODE_OFF = 0
    const val REPEAT_MODE_ONE = 1
  }
}
