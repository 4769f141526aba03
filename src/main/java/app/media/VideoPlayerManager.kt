/*
 * Keeps a registry of ExoPlayer instances keyed by random IDs and forwards their state to
 * eventCallback as media events. createPlayer builds a player on the main looper and attaches a
 * listener that reports status, end, first frame, size, error and playing changes. It also starts
 * a repeating main-thread tick that reports time; the tick stops by itself once the ID leaves the
 * map. The other functions look players up by ID and ignore unknown IDs, or return null or false
 * for them. removePlayer and releaseAll take players out of the map and release them.
 */
package app.media

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import expo.modules.kotlin.AppContext
import java.util.UUID

object VideoPlayerManager {
  private val players = HashMap<String, PlayerState>()
  private val mainHandler = Handler(Looper.getMainLooper())
  var eventCallback: ((String, Map<String, Any?>) -> Unit)? = null

  fun createPlayer(appContext: AppContext, uri: String, tickMs: Double): String {
    val context = appContext.reactContext ?: throw IllegalStateException("no context")
    val playerId = UUID.randomUUID().toString()
    // Bound to the main looper, so listener callbacks run on the same thread as mainHandler's
    // runnables.
    val exoPlayer = ExoPlayer.Builder(context).setLooper(Looper.getMainLooper()).build()

    val audioAttributes = AudioAttributes.Builder()
        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
        .setUsage(C.USAGE_MEDIA)
        .build()
    // Passing false means the player does not handle audio focus itself.
    exoPlayer.setAudioAttributes(audioAttributes, false)

    val state = PlayerState(playerId, exoPlayer)
    players[playerId] = state

    exoPlayer.addListener(object : Player.Listener {
      override fun onPlaybackStateChanged(playbackState: Int) {
        val status = when (playbackState) {
          Player.STATE_IDLE -> "idle"
          Player.STATE_BUFFERING -> "loading"
          Player.STATE_READY -> "readyToPlay"
          // An ended state is reported as readyToPlay; the separate ended event below tells the
          // two apart.
          Player.STATE_ENDED -> "readyToPlay"
          else -> "loading"
        }
        eventCallback?.invoke("onVocayMedia", mapOf(
          "id" to playerId,
          "type" to "status",
          "status" to status,
          "isLoaded" to (playbackState == Player.STATE_READY),
          "isBuffering" to (playbackState == Player.STATE_BUFFERING)
        ))

        // Looping restarts from 0 here. Otherwise playWhenReady is cleared and an ended event
        // follows the status event.
        if (playbackState == Player.STATE_ENDED) {
          if (state.isLooping) {
            exoPlayer.seekTo(0)
            exoPlayer.play()
          } else {
            exoPlayer.playWhenReady = false
            eventCallback?.invoke("onVocayMedia", mapOf(
              "id" to playerId,
              "type" to "ended",
              "playing" to false
            ))
          }
        }
      }

      override fun onRenderedFirstFrame() {
        state.firstFrameRendered = true
        eventCallback?.invoke("onVocayMedia", mapOf(
          "id" to playerId,
          "type" to "firstFrame"
        ))
      }

      override fun onVideoSizeChanged(videoSize: VideoSize) {
        eventCallback?.invoke("onVocayMedia", mapOf(
          "id" to playerId,
          "type" to "track",
          "width" to videoSize.width,
          "height" to videoSize.height
        ))
      }

      override fun onPlayerError(error: PlaybackException) {
        eventCallback?.invoke("onVocayMedia", mapOf(
          "id" to playerId,
          "type" to "status",
          "status" to "error",
          "error" to (error.message ?: "playback error")
        ))
      }

      override fun onIsPlayingChanged(isPlaying: Boolean) {
        eventCallback?.invoke("onVocayMedia", mapOf(
          "id" to playerId,
          "type" to "playing",
          "playing" to isPlaying
        ))
      }
    })

    // An empty URI leaves the player idle until setSource supplies media.
    if (uri.isNotEmpty()) {
      val mediaItem = MediaItem.fromUri(Uri.parse(uri))
      exoPlayer.setMediaItem(mediaItem)
      exoPlayer.prepare()
    }

    // Fractions are truncated and the floor is 50 ms, so a tickMs of 16.7 ticks every 50 ms and
    // 250.9 ticks every 250 ms.
    val intervalMs = tickMs.toLong().coerceAtLeast(50)
    mainHandler.post(object : Runnable {
      override fun run() {
        // This return is the only way the tick loop ends.
        val current = players[playerId] ?: return
        val durationMs = current.player.duration
        eventCallback?.invoke("onVocayMedia", mapOf(
          "id" to playerId,
          "type" to "time",
          "currentTime" to (current.player.currentPosition / 1000.0),
          "duration" to (if (durationMs > 0) durationMs else 0L) / 1000.0,
          "playing" to current.player.isPlaying,
          "isLoaded" to (current.player.playbackState == Player.STATE_READY)
        ))
        mainHandler.postDelayed(this, intervalMs)
      }
    })

    return playerId
  }

  fun removePlayer(id: String) {
    // Removing the ID first stops the tick and later lookups right away; the release waits 800 ms
    // after the pause.
    val exoPlayer = players.remove(id)?.player ?: return
    exoPlayer.pause()
    mainHandler.postDelayed({ releasePlayer(exoPlayer) }, 800)
  }

  private fun releasePlayer(exoPlayer: ExoPlayer) {
    exoPlayer.release()
  }

  fun pausePlayer(id: String) {
    players[id]?.player?.pause()
  }

  fun resumePlayer(id: String) {
    players[id]?.player?.play()
  }

  fun seekTo(id: String, seconds: Double) {
    // Seconds become truncated milliseconds, so 1.2345 s seeks to 1234 ms.
    players[id]?.player?.seekTo((seconds * 1000).toLong())
  }

  fun setProperty(id: String, key: String, value: String) {
    val state = players[id] ?: return
    when (key) {
      "loop" -> {
        // Only "true" and "1" turn this on; any other text turns it off, and the same holds for
        // muted and pitch.
        state.isLooping = value == "true" || value == "1"
        state.player.repeatMode = if (state.isLooping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
      }
      "rate" -> {
        // Unparseable text resets the rate to 1. Pitch stays at 1 with correction on and follows
        // the rate with it off, so rate 1.5 without correction plays at pitch 1.5.
        state.rate = value.toFloatOrNull() ?: 1f
        state.player.playbackParameters = PlaybackParameters(state.rate, if (state.isPitchCorrection) 1f else state.rate)
      }
      "volume" -> {
        // The stored volume is kept while muted; applyVolume sends 0 while muted and the stored
        // value otherwise.
        state.volume = value.toFloatOrNull() ?: 1f
        applyVolume(state)
      }
      "muted" -> {
        state.isMuted = value == "true" || value == "1"
        applyVolume(state)
      }
      "pitch" -> {
        // Reapplies the current rate so a pitch change takes effect at once.
        state.isPitchCorrection = value == "true" || value == "1"
        state.player.playbackParameters = PlaybackParameters(state.rate, if (state.isPitchCorrection) 1f else state.rate)
      }
    }
  }

  fun setSource(id: String, uri: String) {
    val state = players[id] ?: return
    // The new media has drawn nothing yet.
    state.firstFrameRendered = false
    val exoPlayer = state.player
    val mediaItem = MediaItem.fromUri(Uri.parse(uri))
    exoPlayer.setMediaItem(mediaItem)
    exoPlayer.prepare()
  }

  fun getPlayer(id: String): ExoPlayer? = players[id]?.player

  /**
   * False for unknown IDs and for players that have drawn nothing since they were created or since
   * the last setSource.
   */
  fun hasFirstFrame(id: String): Boolean = players[id]?.firstFrameRendered == true

  fun scheduleReleaseAll() {
    // Deferred to the main thread, where the players were built.
    mainHandler.post { releaseAll() }
  }

  private fun applyVolume(state: PlayerState) {
    state.player.volume = if (state.isMuted) 0f else state.volume
  }

  private fun releaseAll() {
    // Copies the players and clears the map before releasing, so each tick stops at its next run.
    val all = players.values.map { it.player }
    players.clear()
    for (exoPlayer in all) {
      exoPlayer.release()
    }
  }
}
