// Stand-in for media3's ExoPlayer: a plain player on its looper that reads a source's header and
// decodes nothing. Listener callbacks are posted to the looper; state reads are immediate.
// Readable source: a file:// URI (or bare path) of an existing file, a content:// or android.resource://
// URI the ContentResolver opens, or a base64 data: URI, whose bytes are a RIFF/WAVE file (audio lasting
// its data size over its byte rate) or an MP4 (lasting mvhd's duration over its timescale, with video of
// the first tkhd that has a width). Anything else (http, a missing file, other bytes) reports an error.
package androidx.media3.exoplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.ceil

class ExoPlayer private constructor(private val context: Context, looper: Looper) : Player {
  class Builder(private val context: Context) {
    private var looper = Looper.myLooper() ?: Looper.getMainLooper()

    fun setLooper(looper: Looper) = apply { this.looper = looper }

    fun build() = ExoPlayer(context, looper)
  }

  private val handler = Handler(looper)
  private val listeners = CopyOnWriteArraySet<Player.Listener>()
  var mediaItem: MediaItem? = null
    private set
  var audioAttributes: AudioAttributes? = null
    private set
  var handlesAudioFocus = false
    private set
  var playbackState = Player.STATE_IDLE
    private set
  var playerError: PlaybackException? = null
    private set
  var isPlaying = false
    private set
  var duration = C.TIME_UNSET
    private set
  var videoSize = VideoSize(0, 0)
    private set
  var surfaceView: SurfaceView? = null
    private set
  var released = false
    private set
  /**
   * Setting repeatMode, playWhenReady or playbackParameters notifies no listener in this stub,
   * whereas media3 sends onRepeatModeChanged, onPlayWhenReadyChanged and
   * onPlaybackParametersChanged for each change.
   */
  var repeatMode = Player.REPEAT_MODE_OFF
  var volume = 1f
  var playWhenReady = false
    set(value) {
      field = value
      update()
    }
  var playbackParameters = PlaybackParameters(1f, 1f)
    set(value) {
      sync()
      field = value
      update()
    }
  private var firstFrameRendered = false
  private var positionMs = 0L
  private var anchorMs = 0L

  /** While playing, the position runs with the clock at the playback speed, up to the duration. */
  val currentPosition: Long
    get() = if (!isPlaying) positionMs else
      (positionMs + ((SystemClock.elapsedRealtime() - anchorMs) * playbackParameters.speed).toLong()).coerceAtMost(duration)

  override fun addListener(listener: Player.Listener) {
    listeners += listener
  }

  override fun removeListener(listener: Player.Listener) {
    listeners -= listener
  }

  /**
   * Only stores the values: this stub never requests or loses audio focus, whereas media3 manages
   * focus when handleAudioFocus is true.
   */
  fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
    this.audioAttributes = audioAttributes
    handlesAudioFocus = handleAudioFocus
  }

  /** A new item starts at 0 and, on a player already prepared, loads at once. */
  fun setMediaItem(mediaItem: MediaItem) {
    this.mediaItem = mediaItem
    positionMs = 0
    duration = C.TIME_UNSET
    videoSize = VideoSize(0, 0)
    firstFrameRendered = false
    if (playbackState != Player.STATE_IDLE) prepare()
  }

  fun prepare() {
    // With no media item this stub stays idle, whereas media3 moves to STATE_ENDED when prepared
    // with an empty playlist.
    if (released || mediaItem == null) return
    playerError = null
    handler.removeCallbacks(load)
    setState(Player.STATE_BUFFERING)
    handler.post(load)
  }

  fun play() {
    playWhenReady = true
  }

  fun pause() {
    playWhenReady = false
  }

  fun seekTo(positionMs: Long) {
    this.positionMs = if (duration >= 0) positionMs.coerceIn(0, duration) else positionMs.coerceAtLeast(0)
    anchorMs = SystemClock.elapsedRealtime()
    // A seek from the end goes straight to STATE_READY in this stub; media3 passes through
    // STATE_BUFFERING while it reloads.
    if (playbackState == Player.STATE_ENDED) setState(Player.STATE_READY) else update()
  }

  fun release() {
    sync()
    released = true
    isPlaying = false
    playbackState = Player.STATE_IDLE
    handler.removeCallbacksAndMessages(null)
    listeners.clear()
  }

  override fun setVideoSurfaceView(surfaceView: SurfaceView?) {
    this.surfaceView = surfaceView
    renderFirstFrame()
  }

  override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {
    if (surfaceView === this.surfaceView) this.surfaceView = null
  }

  private val load = Runnable {
    val media = try {
      read(mediaItem!!.uri)
    } catch (e: Exception) {
      val code = if (e is FileNotFoundException) PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
        else PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
      val error = PlaybackException("Source error", e, code)
      playerError = error
      post { it.onPlayerError(error) }
      setState(Player.STATE_IDLE)
      return@Runnable
    }
    duration = media[0]
    if (media[1] > 0) {
      videoSize = VideoSize(media[1].toInt(), media[2].toInt())
      post { it.onVideoSizeChanged(videoSize) }
    }
    setState(Player.STATE_READY)
  }

  private val reachEnd = Runnable {
    sync()
    // REPEAT_MODE_ALL ends here like REPEAT_MODE_OFF, whereas media3 loops a single item in both
    // repeat modes; a loop here also sends no onPositionDiscontinuity or onMediaItemTransition,
    // unlike media3.
    if (repeatMode == Player.REPEAT_MODE_ONE) {
      positionMs = 0
      update()
    } else {
      positionMs = duration
      setState(Player.STATE_ENDED)
    }
  }

  private fun post(event: (Player.Listener) -> Unit) {
    handler.post { listeners.forEach(event) }
  }

  private fun sync() {
    positionMs = currentPosition
    anchorMs = SystemClock.elapsedRealtime()
  }

  private fun setState(state: Int) {
    if (state != playbackState) {
      playbackState = state
      post { it.onPlaybackStateChanged(state) }
    }
    update()
    renderFirstFrame()
  }

  /** Playing means ready with play requested; the end is scheduled from the position and speed. */
  private fun update() {
    if (released) return
    sync()
    val playing = playWhenReady && playbackState == Player.STATE_READY
    handler.removeCallbacks(reachEnd)
    if (playing) {
      handler.postDelayed(reachEnd, ceil((duration - positionMs) / playbackParameters.speed.toDouble()).toLong())
    }
    if (playing != isPlaying) {
      isPlaying = playing
      post { it.onIsPlayingChanged(playing) }
    }
  }

  /** A loaded video item shown on a surface renders its first frame, once per item. */
  private fun renderFirstFrame() {
    if (firstFrameRendered || surfaceView == null || videoSize.width == 0 || duration < 0) return
    firstFrameRendered = true
    post { it.onRenderedFirstFrame() }
  }

  private fun open(uri: Uri): InputStream = when (uri.scheme) {
    null, "file" -> File(uri.path!!).inputStream()
    "data" -> ByteArrayInputStream(Base64.decode(uri.toString().substringAfter(','), Base64.DEFAULT))
    "content", "android.resource" -> context.contentResolver.openInputStream(uri)!!
    else -> throw FileNotFoundException("unreadable source $uri")
  }

  /** Reads duration (ms), width and height (0 for audio) from the source's header. */
  private fun read(uri: Uri): LongArray = DataInputStream(open(uri).buffered()).use { input ->
    val head = ByteArray(12).also { input.readFully(it) }
    val tag = { at: Int -> String(head, at, 4, Charsets.ISO_8859_1) }
    when {
      tag(0) == "RIFF" && tag(8) == "WAVE" -> wave(input)
      tag(4) == "ftyp" -> input.skipNBytes(be(head, 0, 4) - 12).let { mp4(input) }
      else -> throw IllegalArgumentException("unrecognized media format")
    }
  }

  private fun wave(input: DataInputStream): LongArray {
    var byteRate = 0L
    while (true) {
      val id = ByteArray(4).also { input.readFully(it) }.toString(Charsets.ISO_8859_1)
      val size = Integer.reverseBytes(input.readInt()).toLong() and 0xFFFFFFFFL
      if (id == "data") return longArrayOf(size * 1000 / byteRate, 0, 0)
      val body = ByteArray((size + (size and 1)).toInt()).also { input.readFully(it) }
      if (id == "fmt ") byteRate = be(body, 8, 4, little = true)
    }
  }

  private fun mp4(input: DataInputStream): LongArray {
    while (true) {
      var size = input.readInt().toLong() and 0xFFFFFFFFL
      val type = ByteArray(4).also { input.readFully(it) }.toString(Charsets.ISO_8859_1)
      var header = 8
      if (size == 1L) size = input.readLong().also { header = 16 }
      if (type == "moov") return movie(ByteArray((size - header).toInt()).also { input.readFully(it) })
      input.skipNBytes(size - header)
    }
  }

  private fun movie(moov: ByteArray): LongArray {
    val result = longArrayOf(-1, 0, 0)
    boxes(moov, 0, moov.size) { type, at, end ->
      if (type == "mvhd") {
        val v1 = moov[at] == 1.toByte()
        result[0] = be(moov, at + if (v1) 24 else 16, if (v1) 8 else 4) * 1000 / be(moov, at + if (v1) 20 else 12, 4)
      }
      if (type == "trak") boxes(moov, at, end) { inner, body, _ ->
        val sizeAt = body + if (moov[body] == 1.toByte()) 88 else 76
        if (inner == "tkhd" && result[1] == 0L && be(moov, sizeAt, 4) > 0) {
          result[1] = be(moov, sizeAt, 4) shr 16
          result[2] = be(moov, sizeAt + 4, 4) shr 16
        }
      }
    }
    if (result[0] < 0) throw IllegalArgumentException("no movie header")
    return result
  }

  private fun boxes(b: ByteArray, from: Int, to: Int, visit: (String, Int, Int) -> Unit) {
    var at = from
    while (at + 8 <= to) {
      var size = be(b, at, 4)
      var body = at + 8
      if (size == 1L) size = be(b, at + 8, 8).also { body += 8 } else if (size == 0L) size = (to - at).toLong()
      if (size < body - at) return
      val end = minOf(at + size, to.toLong()).toInt()
      visit(String(b, at + 4, 4, Charsets.ISO_8859_1), body, end)
      at = end
    }
  }

  private fun be(b: ByteArray, at: Int, n: Int, little: Boolean = false): Long =
    (0 until n).fold(0L) { v, i -> (v shl 8) or (b[at + if (little) n - 1 - i else i].toLong() and 0xFF) }
}
