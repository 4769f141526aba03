package app.media

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.util.Base64
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Streams 16-bit mono PCM turns through one AudioTrack. Each chunk is written as far as the track
 * takes it at once; a writer thread feeds the rest as the track drains. Frames are counted from the
 * last flush, as the track's playback head is, so a turn's content is the head past the turn's start.
 */
class PcmPlayer {
  private val lock = ReentrantLock()
  private val wake = lock.newCondition()
  private val queue = ArrayDeque<ByteArray>()
  private var queuedOffset = 0
  private var track: AudioTrack? = null
  private var writer: Thread? = null
  // 24 kHz until configure says otherwise.
  private var sampleRate = 24000
  private var interrupted = false
  private var turnId: String? = null
  private var turnStart = 0L
  private var turnFrames = 0L
  private var queuedFrames = 0L
  private var writtenFrames = 0L

  /** A new rate replaces the track, dropping what it held; the same rate keeps it. */
  fun configure(sampleRate: Int): Unit = lock.withLock {
    if (track != null && sampleRate == this.sampleRate) return@withLock
    releaseTrack()
    this.sampleRate = sampleRate
    open()
  }

  /** Queues a chunk; a turn id other than the current one starts a new turn after what is queued. */
  fun play(base64: String, turnId: String): Unit = lock.withLock {
    if (track == null) open()
    val chunk = Base64.decode(base64, Base64.DEFAULT)
    if (turnId != this.turnId) {
      this.turnId = turnId
      turnStart = queuedFrames
      turnFrames = 0
    }
    queue.addLast(chunk)
    queuedFrames += chunk.size / 2
    turnFrames += chunk.size / 2
    drain()
    wake.signal()
  }

  /** Ends the turn: queued and buffered audio is dropped and the frame count starts again. */
  fun stop(): Unit = lock.withLock {
    queue.clear()
    queuedOffset = 0
    interrupted = false
    turnId = null
    turnStart = 0
    turnFrames = 0
    queuedFrames = 0
    writtenFrames = 0
    track?.run {
      pause()
      flush()
      play()
    }
  }

  /** Pauses, keeping queued audio. */
  fun interrupt(): Unit = lock.withLock {
    interrupted = true
    track?.pause()
  }

  fun resume(): Unit = lock.withLock {
    interrupted = false
    track?.play()
    drain()
    wake.signal()
  }

  fun release(): Unit = lock.withLock {
    releaseTrack()
  }

  /** The current turn and the seconds of its content played by [nowNanos], or null without a turn. */
  fun clock(nowNanos: Long): Pair<String, Double>? = lock.withLock {
    val current = track ?: return null
    val turn = turnId ?: return null
    val played = playedFrames(current, nowNanos)
    turn to (played - turnStart).coerceIn(0, turnFrames) / sampleRate.toDouble()
  }

  private fun open() {
    val minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val created = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build()
      )
      // At least 200 ms of audio.
      .setBufferSizeInBytes(maxOf(minSize, sampleRate / 5 * 2))
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
    created.play()
    track = created
    val thread = Thread({ feed() }, "pcm-player")
    writer = thread
    thread.isDaemon = true
    thread.start()
  }

  private fun releaseTrack() {
    stop()
    writer = null
    wake.signal()
    track?.release()
    track = null
  }

  /** Writes queued audio until the track takes no more; nothing while interrupted. */
  private fun drain() {
    val current = track ?: return
    while (!interrupted) {
      val chunk = queue.peekFirst() ?: return
      val written = current.write(chunk, queuedOffset, chunk.size - queuedOffset, AudioTrack.WRITE_NON_BLOCKING)
      if (written <= 0) return
      queuedOffset += written
      writtenFrames += written / 2
      if (queuedOffset == chunk.size) {
        queue.removeFirst()
        queuedOffset = 0
      }
    }
  }

  private fun feed(): Unit = lock.withLock {
    val self = Thread.currentThread()
    while (writer === self) {
      drain()
      // With audio left over, the track is full: it is tried again shortly.
      if (queue.isEmpty() || interrupted) wake.await() else wake.await(10, TimeUnit.MILLISECONDS)
    }
  }

  /**
   * Frames played: while playing, the track's latest timestamp (within a second) is carried forward to
   * [nowNanos]; otherwise the playback head. Never more than was written.
   */
  private fun playedFrames(current: AudioTrack, nowNanos: Long): Long {
    val head = current.playbackHeadPosition.toLong() and 0xFFFFFFFFL
    val stamp = AudioTimestamp()
    if (interrupted || !current.getTimestamp(stamp) || stamp.nanoTime <= 0 || nowNanos - stamp.nanoTime > 1_000_000_000L) {
      return head
    }
    val carried = stamp.framePosition + (nowNanos - stamp.nanoTime) * sampleRate / 1_000_000_000L
    return maxOf(head, minOf(carried, writtenFrames))
  }
}
