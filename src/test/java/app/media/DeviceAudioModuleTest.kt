/*
 * Exercises the device audio module through AppHarness calls and host events. It covers the PCM
 * Resampler, file players, the video view binding, mute, microphone capture to a WAV file with
 * streamed chunks, PCM playback and its clock, the recording permission, audio focus and the
 * output route. Test media is built by hand: pcm writes 16-bit little-endian samples, wavHeader a
 * 44-byte mono 16-bit PCM header, box an MP4 box, and create writes bytes to the cache and opens a
 * player on them, returning its id. media filters host event bodies by player id and type, and
 * advance steps the main looper so timed ticks run.
 */
package app.media

import android.Manifest
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import androidx.media3.common.PlaybackParameters
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import testing.AppHarness
import testing.AppHarness.app
import testing.AppHarness.host
import testing.AppHarness.idle
import testing.AppHarness.launch

@RunWith(RobolectricTestRunner::class)
class DeviceAudioModuleTest {
  private fun call(fn: String, vararg args: Any?) = AppHarness.call("VocayDeviceAudio", fn, *args)
  private fun map(fn: String, vararg args: Any?) = call(fn, *args).value as Map<*, *>
  private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  private fun media(id: String, type: String) =
    host.events.mapNotNull { it.body as? Map<*, *> }.filter { it["id"] == id && it["type"] == type }
  private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
  /**
   * Two bytes per sample; sample values are cut to Short.
   */
  private fun pcm(n: Int, sample: (Int) -> Int) = le(n * 2).apply { repeat(n) { putShort(sample(it).toShort()) } }.array()
  private fun b64(frames: Int) = Base64.encodeToString(pcm(frames) { it }, Base64.NO_WRAP)
  /**
   * Null when no PCM turn is playing; otherwise the turn id paired with its contentSec.
   */
  private fun clock() = call("pcmClock").value?.let { (it as Map<*, *>)["turnId"] to it["contentSec"] }
  /**
   * A repeating pattern within -1000..999, so a dropped or shifted sample changes the bytes.
   */
  private fun tone(n: Int) = n * 37 % 2000 - 1000
  private val audio get() = app.getSystemService(AudioManager::class.java)!!

  private fun wavHeader(rate: Int, size: Int) = le(44).put("RIFF".toByteArray()).putInt(size + 36).put("WAVEfmt ".toByteArray())
    .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(size).array()

  /**
   * The length field counts the box's own 8-byte header, as MP4 boxes do.
   */
  private fun box(type: String, vararg parts: ByteArray) = parts.fold(ByteArray(0)) { a, b -> a + b }
    .let { ByteBuffer.allocate(8 + it.size).putInt(8 + it.size).put(type.toByteArray()).put(it).array() }

  private fun create(bytes: ByteArray) = File(app.cacheDir, "m${bytes.size}").apply { writeBytes(bytes) }
    .let { call("mediaCreate", "", Uri.fromFile(it).toString(), 10.0).value as String }

  /**
   * At 8000 Hz, mono and 16-bit, one second is 16000 bytes, so wav(2) is 2 s of silence.
   */
  private fun wav(seconds: Int) = create(wavHeader(8000, 16000 * seconds) + ByteArray(16000 * seconds))

  /**
   * A single call with the final flag set converts the whole input at once.
   */
  private fun once(inRate: Int, outRate: Int, input: ByteArray) = Resampler(inRate, outRate).convert(input, input.size, true)

  @Before
  fun start() {
    launch()
  }

  @Test
  fun resamplerScalesCountsAndInterpolates() {
    // A ramp stays a ramp, held past its end.
    assertArrayEquals(pcm(1600) { 9 * it }, once(48000, 16000, pcm(4800) { 3 * it }))
    // 160 frames become 480. Output j sits at input j/3, worth 30*j/3 = 10j, up to j = 477, where
    // input 159 (4770) ends. The last two outputs hold that value.
    assertArrayEquals(pcm(480) { 10 * minOf(it, 477) }, once(16000, 48000, pcm(160) { 30 * it }))
    // Equal rates copy the samples unchanged.
    assertArrayEquals(pcm(9) { it }, once(24000, 24000, pcm(9) { it }))
  }

  @Test
  fun resamplerOutputIgnoresChunkBoundaries() {
    val input = pcm(1000, ::tone)
    for ((inRate, outRate) in listOf(44100 to 16000, 16000 to 48000, 16000 to 16000)) {
      val resampler = Resampler(inRate, outRate)
      // Odd chunks split samples; buffers hold more than their size.
      val out = ((0 until input.size step 23) + input.size).zipWithNext { a, b ->
        resampler.convert(input.copyOfRange(a, b) + ByteArray(5), b - a, false)
      }.fold(ByteArray(0), ByteArray::plus) + resampler.convert(ByteArray(0), 0, true)
      // The chunked outputs plus the empty flush must match a single whole conversion byte for
      // byte, whether the rate goes down, up or stays the same.
      assertArrayEquals(once(inRate, outRate, input), out)
    }
  }

  @Test
  fun playersLoadPlayTickSeekAndReportErrors() {
    val id = wav(2)
    // Loading a file emits loading and then readyToPlay before any play call.
    assertEquals(listOf("loading", "readyToPlay"), media(id, "status").map { it["status"] })
    call("mediaPlay", id)
    val ticks = media(id, "time").size
    advance(500)
    // A 10 ms interval ticks every 50 ms.
    assertEquals(ticks + 10, media(id, "time").size)
    // After 500 ms the last tick reports 0.5 s against the WAV's 2.0 s duration.
    assertEquals(0.5 to 2.0, media(id, "time").last().let { it["currentTime"] to it["duration"] })
    call("mediaPause", id)
    // Playing events: true on play, false on pause.
    assertEquals(listOf(true, false), media(id, "playing").map { it["playing"] })
    call("mediaSeek", id, 1.5)
    // The seek shows up in the next tick, 50 ms later.
    advance(50)
    assertEquals(1.5, media(id, "time").last()["currentTime"])
    call("mediaSet", id, "rate", "2")
    call("mediaSet", id, "pitch", "false")
    // pitch=false ties the pitch to the rate, so both become 2.
    assertEquals(PlaybackParameters(2f, 2f), VideoPlayerManager.getPlayer(id)!!.playbackParameters)
    // Replacing the source with a missing file reloads and then fails.
    call("mediaReplace", id, "file:///missing.mp4")
    // As in media3, the error precedes the idle state.
    assertEquals(listOf("loading", "error", "idle"), media(id, "status").takeLast(3).map { it["status"] })
    call("mediaRelease", id)
    // After release, no tick arrives over a whole second.
    val stopped = media(id, "time").size
    advance(1000)
    assertEquals(stopped, media(id, "time").size)
  }

  @Test
  fun videoViewAnnouncesTheFirstFrameOncePerBinding() {
    // 2 s of 320x240 video.
    val id = create(box("ftyp", "isom".toByteArray(), ByteArray(4)) + box("moov",
      box("mvhd", ByteBuffer.allocate(20).putInt(12, 1000).putInt(16, 2000).array()),
      box("trak", box("tkhd", ByteBuffer.allocate(84).putInt(76, 320 shl 16).putInt(80, 240 shl 16).array()))))
    // Counts the events sent from the view with this tag, one per first-frame announcement.
    val frames = { tag: Int -> host.events.count { it.source == "view#$tag" } }
    val view = host.createView("VocayDeviceAudio", mapOf("playerId" to id, "contentFit" to "contain"))
    idle()
    // The mvhd holds timescale 1000 and duration 2000, the 2 s. The tkhd width and height are
    // 16.16 fixed point, hence shl 16, and come back as 320 by 240.
    assertEquals(320 to 240, media(id, "track").single().let { it["width"] to it["height"] })
    // The player announces its first frame once, and the view relays it once; contain maps to
    // RESIZE_MODE_FIT.
    assertEquals(1 to 1, media(id, "firstFrame").size to frames(view.id))
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, ((view as ViewGroup).getChildAt(0) as PlayerView).resizeMode)
    // Seen before: a new binding announces at once.
    assertEquals(1, frames(host.createView("VocayDeviceAudio", mapOf("playerId" to id)).id))
    // Rebinding the same player to this view announces to the view again, while the player's own
    // firstFrame events stay at one.
    host.updateView(view.id, mapOf("playerId" to id))
    idle()
    assertEquals(1 to 2, media(id, "firstFrame").size to frames(view.id))
    // Out of the window the view lets go of the player; back in, it binds it again.
    val playerView = (view as ViewGroup).getChildAt(0) as PlayerView
    host.setViewAttached(view.id, false)
    assertNull(playerView.player)
    host.setViewAttached(view.id, true)
    assertEquals(VideoPlayerManager.getPlayer(id), playerView.player)
  }

  @Test
  fun endedReportsLoadedStatusAndEndedUnlessLooping() {
    val once = wav(1)
    call("mediaPlay", once)
    // A 1 s WAV played for 1100 ms reaches its end: readyToPlay with isLoaded false, one ended
    // event, and a last tick at 1.0 s that is not playing.
    advance(1100)
    assertEquals("readyToPlay" to false, media(once, "status").last().let { it["status"] to it["isLoaded"] })
    assertEquals(1, media(once, "ended").size)
    assertEquals(1.0 to false, media(once, "time").last().let { it["currentTime"] to it["playing"] })
    val looping = wav(1)
    call("mediaSet", looping, "loop", "true")
    call("mediaPlay", looping)
    // Looping, 1500 ms wraps a 1 s file to 0.5 s, still playing, with no ended event.
    advance(1500)
    assertEquals(0, media(looping, "ended").size)
    assertEquals(0.5 to true, media(looping, "time").last().let { it["currentTime"] to it["playing"] })
  }

  @Test
  fun muteSilencesWithoutLosingTheVolume() {
    val id = wav(1)
    val volume = { VideoPlayerManager.getPlayer(id)!!.volume }
    call("mediaSet", id, "volume", "0.4")
    assertEquals(0.4f, volume())
    call("mediaSet", id, "muted", "true")
    // A volume set while muted is kept but not applied. Turning muted off with "0" brings in 0.8.
    call("mediaSet", id, "volume", "0.8")
    assertEquals(0f, volume())
    call("mediaSet", id, "muted", "0")
    assertEquals(0.8f, volume())
  }

  @Test
  fun microphoneStreamsChunksAndWritesAValidWav() {
    // 10 ms a read at a microphone's pace; the provider is asked at each read.
    var n = 0
    // n runs across reads, so the captured stream is tone(0), tone(1), and so on with no restart,
    // and the file can be checked against it. Each read gives at most sampleRate/100 samples.
    ShadowAudioRecord.setSourceProvider { record ->
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean) =
          pcm(minOf(size / 2, record.sampleRate / 100)) { tone(n++) }.also { it.copyInto(b, off); Thread.sleep(10) }.size
      }
    }
    try {
        // The answer echoes the requested 16000.
        assertEquals(16000, map("micStart", mapOf("sampleRate" to 16000.0, "interval" to 50.0))["sampleRate"])
      Thread.sleep(300)
      val stop = map("micStop")
      val size = stop["size"] as Int
      val wav = File(Uri.parse(stop["fileUri"] as String).path!!).readBytes()
      // 4800 bytes is 2400 samples, or 150 ms at 16000 Hz; the duration must also reach 300 ms.
      assert(size >= 4800 && stop["durationMs"] as Long >= 300)
      // The file must be exactly a header for that size followed by the tone from its first
      // sample, so nothing is dropped or reordered.
      assertArrayEquals(wavHeader(16000, size) + pcm(size / 2, ::tone), wav)
      val chunks = host.events.filter { it.name == "onVocayMicData" }.map { (it.body as Map<*, *>)["data"] as String }
      assert(chunks.size > 1)
      // The streamed chunks, decoded and joined, equal the file's data after the 44-byte header.
      assertArrayEquals(wav.copyOfRange(44, wav.size), chunks.fold(ByteArray(0)) { a, c -> a + Base64.decode(c, 0) })
      // Stopped already: as without a start.
      assertEquals("" to 0, map("micStop").let { it["fileUri"] to it["size"] })
      // Tearing the module down stops a capture still running.
      map("micStart", mapOf("interval" to 50.0))
      host.destroy()
      // No event may arrive in the 200 ms after destroy.
      val sent = host.events.size
      Thread.sleep(200)
      assertEquals(sent, host.events.size)
    } finally {
      // Clears the source provider so later tests do not read from this one.
      ShadowAudioRecord.clearSource()
    }
  }

  @Test
  fun pcmPlaysChunksAtTheConfiguredRate() {
    var written = ByteArray(0)
    var rate = 0
    // Collects every byte written to the AudioTrack, with the sample rate of its format.
    ShadowAudioTrack.addAudioDataListener { _, data, format -> written += data.also { rate = format.sampleRate } }
    call("pcmConfigure", 16000.9)
    call("pcmPlay", b64(1600), "t1")
    // 16000.9 was configured and 16000 is used, so the rate is cut to an integer.
    assertEquals(16000, rate)
    assertArrayEquals(pcm(1600) { it }, written)
    // 1600 frames at 16000 Hz is 0.1 s, reported for turn t1.
    assertEquals("t1" to 0.1, clock())
    call("pcmStop")
    // Both pcmStop and pcmDestroy leave no clock.
    assertNull(clock())
    call("pcmPlay", b64(800), "t2")
    call("pcmDestroy")
    assertNull(clock())
  }

  @Test
  fun pcmClockHoldsWhileInterruptedAndRestartsWithANewTurn() {
    call("pcmConfigure", 16000.0)
    call("pcmPlay", b64(1600), "a")
    call("pcmInterrupt")
    call("pcmPlay", b64(1600), "a")
    // While interrupted, the second 1600-frame chunk of the same turn is held, so the clock stays
    // at 0.1.
    assertEquals("a" to 0.1, clock())
    call("pcmResume")
    // Resume plays the held chunk, bringing the clock to 0.2.
    assertEquals("a" to 0.2, clock())
    call("pcmPlay", b64(800), "b")
    // A new turn b counts from zero: 800 frames is 0.05 s.
    assertEquals("b" to 0.05, clock())
  }

  @Test
  fun recordingPermissionIsReadAndAskedThroughTheActivity() {
    val audioPermission = arrayOf(Manifest.permission.RECORD_AUDIO)
    // Before any request, the status is undetermined.
    assertEquals("undetermined", map("getRecordingPermission")["status"])
    val ask = call("requestRecordingPermission")
    shadowOf(app).grantPermissions(*audioPermission)
    // Grants the permission, then delivers the result to the current activity with 0,
    // PERMISSION_GRANTED. This settles the pending request as granted.
    host.currentActivity!!.onRequestPermissionsResult(13, audioPermission, intArrayOf(0))
    assertEquals("granted", (ask.value as Map<*, *>)["status"])
    assertEquals(true, map("getRecordingPermission")["granted"])
  }

  @Test
  fun audioFocusFollowsTheMode() {
    val shadow = shadowOf(audio)
    call("applyAudioFocus", "doNotMix")
    val exclusive = shadow.lastAudioFocusRequest.audioFocusRequest
    call("applyAudioFocus", "duckOthers")
    val ducking = shadow.lastAudioFocusRequest.audioFocusRequest
    call("applySession", "mixWithOthers", true)
    val session = shadow.lastAudioFocusRequest.audioFocusRequest
    // A new request abandons the one before.
    assertEquals(ducking, shadow.lastAbandonedAudioFocusRequest)
    // doNotMix asks for GAIN, duckOthers for GAIN_TRANSIENT_MAY_DUCK, and a mixWithOthers session
    // again for GAIN.
    assertEquals(listOf(AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, AudioManager.AUDIOFOCUS_GAIN),
      listOf(exclusive, ducking, session).map { it.focusGain })
    call("deactivateAudioSession")
    // Deactivating abandons the latest request, the session's.
    assertEquals(session, shadow.lastAbandonedAudioFocusRequest)
    // reapplyOutputRoute must settle without an error code.
    assert(call("reapplyOutputRoute").let { it.settled && it.code == null })
  }

  @Test
  fun volumesAndRouteFollowTheCallMode() {
    val keys = listOf("outputPorts", "stream", "outputVolume", "mediaVolume")
    // Volumes are the stream index over its maximum, here 7 over the music maximum.
    val media = 7.0 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
    assertEquals(media to media, call("getMediaVolume").value to call("getOutputVolume").value)
    assertEquals(listOf("other", "music", media, media), keys.map(map("getPlaybackRouteSnapshot")::get))
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0)
    val voice = 3.0 / audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
    assertEquals(voice, call("getOutputVolume").value)
    // In communication mode, the output volume and the snapshot switch to the voice-call stream
    // and the Receiver port, while mediaVolume still reads the music stream.
    assertEquals(listOf("Receiver", "voice_call", voice, media), keys.map(map("getPlaybackRouteSnapshot")::get))
    audio.isSpeakerphoneOn = true
    // Turning the speakerphone on makes the reported port Speaker.
    assertEquals("Speaker", map("getPlaybackRouteSnapshot")["outputPorts"])
  }
}
