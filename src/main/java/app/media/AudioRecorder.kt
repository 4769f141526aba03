/*
 * Records mono 16-bit PCM from the microphone into a WAV file in the cache directory and streams
 * Base64 chunks of the same audio to dataCallback. startRecording picks a capture rate that works,
 * opens a RecordingSession and starts a worker thread running writeRecording. That thread reads
 * audio, passes it through a Resampler, writes it after a 44-byte placeholder and sends chunks at
 * most once per emitInterval. stopRecording clears the running flag, waits for the thread, and
 * reports the file only after the worker's finally block has released the recorder and written the
 * real WAV header.
 */
package app.media

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.net.Uri
import android.util.Base64
import expo.modules.kotlin.AppContext
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class AudioRecorder(
  private val appContext: AppContext
) {
  /**
   * Receives Base64 text of raw PCM with no WAV header; it is invoked on the recording thread, not
   * on the caller's thread.
   */
  var dataCallback: ((String) -> Unit)? = null

  /**
   * Holds the active session; null means idle.
   */
  private var session: RecordingSession? = null
  private var recordThread: Thread? = null
  private var startTime: Long = 0L
  /**
   * The requested output rate; it is returned to callers and written into the WAV header, and it
   * can differ from the rate the hardware captures at.
   */
  private var sampleRate: Int = 48000

  @SuppressLint("MissingPermission")
  fun startRecording(reqSampleRate: Int, emitInterval: Int, source: Int): Int {
    // Stopping first means each recorder has at most one session and one recording thread at a
    // time.
    stopRecording()
    // Zero or negative requests fall back to 48000.
    sampleRate = if (reqSampleRate > 0) reqSampleRate else 48000

    // On success the AudioRecord is already recording; if no rate works, this throws.
    val selected = selectCaptureConfig(source, sampleRate)
    val record = selected.record
    val actualSampleRate = selected.sampleRate
    val minBufferSize = selected.bufferSize

    // Without a context, the AudioRecord that has already started is released before throwing,
    // since no session will own it.
    val cacheDir = appContext.reactContext?.cacheDir ?: run {
      record.release()
      throw IllegalStateException("no context")
    }
    val file = File(cacheDir, "vocay-mic-${UUID.randomUUID()}.wav")

    session = RecordingSession(record, file)
    startTime = System.currentTimeMillis()
    val currentSession = session!!
    // Built from the capture rate actually obtained and the requested rate, for example 44100 and
    // 48000 when the device refused 48000.
    val resampler = Resampler(actualSampleRate, sampleRate)

    recordThread = Thread {
      writeRecording(file, record, currentSession, minBufferSize, resampler, emitInterval)
    }.also { it.start() }

    return sampleRate
  }

  fun stopRecording(): Map<String, Any> {
    val current = session
    val thread = recordThread
    session = null
    recordThread = null
    // Measured from the last start, but the idle branch below reports 0 instead.
    val durationMs = (System.currentTimeMillis() - startTime).coerceAtLeast(0)
    if (current == null) {
      return mapOf(
        "fileUri" to "",
        "size" to 0,
        "durationMs" to 0,
        "sampleRate" to sampleRate
      )
    }
    current.running.set(false)
    // Gives the loop up to 1500 ms to see running=false and finish its current read.
    thread?.join(1500)
    if (thread?.isAlive == true) {
      // If the thread is still alive, the recorder is stopped so the read loop can end, and then
      // the thread gets another 500 ms.
      try {
        current.record.stop()
      } catch (_: IllegalStateException) {
      }
      thread.join(500)
    }
    // finished is set only in the worker's finally block, after the header is written; if the
    // thread outlives both waits, the result has an empty fileUri and a size of 0.
    val completed = current.finished
    return mapOf(
      "fileUri" to if (completed) Uri.fromFile(current.file).toString() else "",
      "size" to if (completed) current.bytesWritten else 0,
      "durationMs" to durationMs,
      "sampleRate" to sampleRate
    )
  }

  /**
   * Runs on the recording thread. The file holds 44 zero bytes followed by each converted chunk in
   * order. The header is filled in last because the data size is unknown until the loop ends.
   */
  private fun writeRecording(
    file: File,
    recordRef: AudioRecord,
    currentSession: RecordingSession,
    minBufferSize: Int,
    resampler: Resampler,
    emitInterval: Int
  ) {
    try {
      FileOutputStream(file).use { output ->
        output.write(ByteArray(44))
        val buffer = ByteArray(minBufferSize)
        var bufferedData = ByteArray(0)
        var lastEmitTime = System.currentTimeMillis()

        while (currentSession.running.get()) {
          // Zero or negative results are skipped without ending the loop.
          val size = recordRef.read(buffer, 0, minBufferSize)
          if (size > 0) {
            val converted = resampler.convert(buffer, size, false)
            if (converted.isEmpty()) continue
            output.write(converted)
            currentSession.bytesWritten += converted.size

            // Chunks build up until emitInterval ms have passed since the last emit; with
            // emitInterval 100 and reads that each cover about 20 ms, about five reads go out in
            // one string.
            bufferedData += converted
            val now = System.currentTimeMillis()
            if (now - lastEmitTime >= emitInterval && bufferedData.isNotEmpty()) {
              val b64 = Base64.encodeToString(bufferedData, Base64.NO_WRAP)
              bufferedData = ByteArray(0)
              dataCallback?.invoke(b64)
              lastEmitTime = now
            }
          }
        }

        // A final call with no input and the last flag set; whatever it returns is written and
        // emitted like normal data.
        val flushed = resampler.convert(ByteArray(0), 0, true)
        if (flushed.isNotEmpty()) {
          output.write(flushed)
          currentSession.bytesWritten += flushed.size
          bufferedData += flushed
        }
        if (bufferedData.isNotEmpty()) {
          val b64 = Base64.encodeToString(bufferedData, Base64.NO_WRAP)
          dataCallback?.invoke(b64)
        }
      }
    } finally {
      // Runs both on normal exit and when the loop throws; the stop is guarded because
      // stopRecording may already have stopped the recorder.
      try {
        recordRef.stop()
      } catch (_: IllegalStateException) {
      }
      recordRef.release()
      // Runs after use has closed the output stream and writes the header over the placeholder
      // with the final byte count.
      writeWavHeader(file, currentSession.bytesWritten, sampleRate)
      currentSession.finished = true
    }
  }

  /**
   * Writes a 44-byte little-endian PCM header for mono 16-bit audio, so the byte rate is rate*2
   * and the block align is 2. One second at 48000 Hz gives a dataSize of 96000, a RIFF size of
   * 96036 and a byte rate of 96000.
   */
  private fun writeWavHeader(file: File, dataSize: Int, rate: Int) {
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
      put("RIFF".toByteArray())
      putInt(dataSize + 36)
      put("WAVE".toByteArray())
      put("fmt ".toByteArray())
      putInt(16)
      putShort(1)    // PCM
      putShort(1)    // mono
      putInt(rate)
      putInt(rate * 2)
      putShort(2)
      putShort(16)
      put("data".toByteArray())
      putInt(dataSize)
    }
    val raf = RandomAccessFile(file, "rw")
    raf.seek(0)
    raf.write(header.array())
    raf.close()
  }

  @SuppressLint("MissingPermission")
  private fun selectCaptureConfig(source: Int, preferredSampleRate: Int): CaptureConfig {
    val rates = LinkedHashSet<Int>().apply {
      if (preferredSampleRate > 0) add(preferredSampleRate)
      addAll(listOf(48000, 44100, 32000, 16000, 22050, 11025, 8000))
    }
    var lastError: RuntimeException? = null

    for (candidateRate in rates) {
      val minBufferSize = AudioRecord.getMinBufferSize(
        candidateRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      )
      // getMinBufferSize returns a negative error code for unsupported settings.
      if (minBufferSize <= 0) continue
      // Twice the minimum; writeRecording also uses this size as its read length.
      val resolvedBufferSize = minBufferSize * 2

      val record = try {
        AudioRecord(
          source,
          candidateRate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          resolvedBufferSize
        )
      } catch (e: IllegalArgumentException) {
        lastError = e
        continue
      }

      // An object that failed to initialize is released before the next rate is tried.
      if (record.state != AudioRecord.STATE_INITIALIZED) {
        record.release()
        continue
      }

      try {
        record.startRecording()
      } catch (e: IllegalStateException) {
        lastError = e
        record.release()
        continue
      }

      // A recorder can start without throwing yet not be recording, so its state is checked.
      if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
        return CaptureConfig(record, candidateRate, resolvedBufferSize)
      }

      record.release()
    }

    // Only exceptions are remembered; if every rate failed on state checks alone, a generic error
    // is thrown.
    throw lastError ?: IllegalStateException("no supported capture rate")
  }

  private class CaptureConfig(
    val record: AudioRecord,
    val sampleRate: Int,
    val bufferSize: Int
  )

  /**
   * Shared between the caller's thread and the recording thread; its fields are volatile or atomic
   * so each side sees the other's writes.
   */
  private class RecordingSession(
    val record: AudioRecord,
    val file: File
  ) {
    @Volatile
    var bytesWritten: Int = 0
    @Volatile
    var finished: Boolean = false
    val running = AtomicBoolean(true)
  }

}
