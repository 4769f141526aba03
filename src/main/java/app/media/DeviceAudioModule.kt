/*
 * Exposes microphone capture, PCM playback, video player control and audio focus and volume
 * queries to JavaScript as the VocayDeviceAudio module. OnCreate routes VideoPlayerManager events
 * and recorder data into sendEvent through EventEmitter and MicDataListener, so native events can
 * reach JavaScript only after it has run. OnDestroy stops capture, releases the PCM player and
 * schedules the release of all video players. Media functions run on the main queue and pass a
 * player id to VideoPlayerManager. The routing helpers get the AudioManager from the React context
 * and throw ERR_DEVICE_AUDIO when that context is missing.
 */
package app.media

import ai.peldenor.vocay.deviceaudio.VocayVideoExpoView
import android.Manifest
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * Device audio capabilities:
 *   - Microphone capture
 *   - PCM playback
 *   - Video players and a native view for embedded playback
 *   - Audio routing / volume queries
 */
class DeviceAudioModule : Module() {
  /**
   * Set in OnCreate. micStart builds a recorder if this is still null, and micStop treats null as
   * nothing recorded.
   */
  private var micRecorder: AudioRecorder? = null
  /**
   * One instance lives for the whole module. pcmDestroy and OnDestroy both call release on it.
   */
  private val pcmPlayer = PcmPlayer()
  /**
   * Used only on API 26 and later. It is kept so the previous request can be abandoned before a
   * new one, and again by deactivateAudioSession.
   */
  private var audioFocusRequest: AudioFocusRequest? = null

  override fun definition() = ModuleDefinition {
    Name("VocayDeviceAudio")

    Events("onMediaServicesReset", "onVocayMedia", "onVocayMicData")

    OnCreate {
      // VideoPlayerManager is reached as a shared object, so the module created most recently
      // receives all player events.
      VideoPlayerManager.eventCallback = EventEmitter(this@DeviceAudioModule)
      val recorder = AudioRecorder(appContext)
      recorder.dataCallback = MicDataListener(this@DeviceAudioModule)
      micRecorder = recorder
    }

    OnDestroy {
      // A capture still running is stopped, which releases the microphone.
      micRecorder?.stopRecording()
      pcmPlayer.release()
      // Release is only scheduled here, not done before OnDestroy returns.
      VideoPlayerManager.scheduleReleaseAll()
    }

    View(VocayVideoExpoView::class) {
      UseCSSProps()
      Events("onFirstFrameRender")
      Prop("playerId") { view: VocayVideoExpoView, id: String ->
        view.playerId = id
      }
      Prop("contentFit") { view: VocayVideoExpoView, fit: String ->
        view.contentFit = fit
      }
    }

    // The first argument is accepted but ignored; the last is the interval of the time events in ms.
    AsyncFunction("mediaCreate") { _: String, uri: String, tickMs: Double ->
      VideoPlayerManager.createPlayer(appContext, uri, tickMs)
    }.runOnQueue(Queues.MAIN)

    // The id selects a player held by VideoPlayerManager. An unknown id is handled there, not
    // here.
    AsyncFunction("mediaRelease") { id: String ->
      VideoPlayerManager.removePlayer(id)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("mediaPlay") { id: String ->
      VideoPlayerManager.resumePlayer(id)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("mediaPause") { id: String ->
      VideoPlayerManager.pausePlayer(id)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("mediaSeek") { id: String, second: Double ->
      VideoPlayerManager.seekTo(id, second)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("mediaReplace") { id: String, uri: String ->
      VideoPlayerManager.setSource(id, uri)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("mediaSet") { id: String, property: String, value: String ->
      VideoPlayerManager.setProperty(id, property, value)
    }.runOnQueue(Queues.MAIN)

    // Options are read loosely. A missing or non-numeric sampleRate or interval falls back to
    // 48000 Hz and 250 ms. Numbers are truncated by toInt, so 44100.7 becomes 44100.
    AsyncFunction("micStart") { opts: Map<String, Any?> ->
      val sampleRate = (opts["sampleRate"] as? Number)?.toInt() ?: 48000
      val intervalMs = (opts["interval"] as? Number)?.toInt() ?: 250
      // Any value except the exact string voiceCommunication, including a missing one, selects
      // VOICE_RECOGNITION.
      val audioSource = if (opts["audioSource"] == "voiceCommunication")
        MediaRecorder.AudioSource.VOICE_COMMUNICATION
      else
        MediaRecorder.AudioSource.VOICE_RECOGNITION
      val recorder = micRecorder ?: AudioRecorder(appContext).also { micRecorder = it }
      // JavaScript receives startRecording's result, not the sampleRate it requested.
      val actualRate = recorder.startRecording(sampleRate, intervalMs, audioSource)
      mapOf("sampleRate" to actualRate)
    }

    AsyncFunction("micStop") {
      val recorder = micRecorder
      // With no recorder, resolves to a map with the same keys: an empty fileUri and zero size,
      // duration and rate.
      recorder?.stopRecording() ?: mapOf(
        "fileUri" to "",
        "size" to 0,
        "durationMs" to 0,
        "sampleRate" to 0
      )
    }

    // The fractional part is dropped, so 24000.9 configures 24000.
    AsyncFunction("pcmConfigure") { sampleRate: Double ->
      pcmPlayer.configure(sampleRate.toInt())
    }

    AsyncFunction("pcmPlay") { base64: String, turnId: String ->
      pcmPlayer.play(base64, turnId)
    }

    AsyncFunction("pcmStop") {
      pcmPlayer.stop()
    }

    AsyncFunction("pcmInterrupt") {
      pcmPlayer.interrupt()
    }

    AsyncFunction("pcmResume") {
      pcmPlayer.resume()
    }

    AsyncFunction("pcmDestroy") {
      pcmPlayer.release()
    }

    // Wall time is read just before the player clock, so atMs marks when contentSec was sampled.
    // The player itself gets the monotonic nanoTime.
    AsyncFunction("pcmClock") {
      val nowMs = System.currentTimeMillis().toDouble()
      val clock = pcmPlayer.clock(System.nanoTime())
      // Resolves null when the player reports no clock. Otherwise it splits the pair into turnId
      // and contentSec.
      if (clock == null) {
        null
      } else {
        mapOf("turnId" to clock.first, "contentSec" to clock.second, "atMs" to nowMs)
      }
    }

    // Only reads the RECORD_AUDIO status through the Expo permissions manager.
    // requestRecordingPermission below is the call that prompts.
    AsyncFunction("getRecordingPermission") { promise: Promise ->
      Permissions.getPermissionsWithPermissionsManager(
        appContext.permissions,
        promise,
        Manifest.permission.RECORD_AUDIO
      )
    }

    AsyncFunction("requestRecordingPermission") { promise: Promise ->
      Permissions.askForPermissionsWithPermissionsManager(
        appContext.permissions,
        promise,
        Manifest.permission.RECORD_AUDIO
      )
    }

    // Any mode other than doNotMix gets transient focus that lets other audio duck.
    AsyncFunction("applyAudioFocus") { mode: String ->
      requestAudioFocus(mode)
    }

    AsyncFunction("getOutputVolume") {
      // Uses the voice-call stream during call or communication mode, otherwise the music stream.
      getVolumeFraction(streamTypeForMode())
    }

    AsyncFunction("getMediaVolume") {
      getVolumeFraction(AudioManager.STREAM_MUSIC)
    }

    AsyncFunction("getPlaybackRouteSnapshot") {
      getRouteSnapshot()
    }

    AsyncFunction("deactivateAudioSession") {
      // Releases audio focus only. Mic capture and PCM playback keep running.
      abandonAudioFocus()
    }

    // Both arguments are accepted but ignored; focus is always requested exclusively.
    AsyncFunction("applySession") { _: String, _: Boolean ->
      requestAudioFocus("doNotMix")
    }

    AsyncFunction("reapplyOutputRoute") {
      // No-op.
    }
  }

  // ── Audio routing helpers ──

  private fun getAudioManager(): AudioManager {
    // Throws a coded error instead of returning null, so each helper below fails the same way when
    // no React context exists.
    val context = appContext.reactContext ?: throw CodedException(
      "ERR_DEVICE_AUDIO",
      "React context is unavailable.",
      null
    )
    return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  }

  private fun streamTypeForMode(): Int {
    val audioManager = getAudioManager()
    return if (audioManager.mode == AudioManager.MODE_IN_CALL ||
      audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
    ) {
      AudioManager.STREAM_VOICE_CALL
    } else {
      AudioManager.STREAM_MUSIC
    }
  }

  private fun getVolumeFraction(streamType: Int): Double {
    val audioManager = getAudioManager()
    // The maximum is clamped to at least 1 so the division never divides by zero. For example,
    // volume 7 of maximum 15 gives about 0.467.
    val max = audioManager.getStreamMaxVolume(streamType).coerceAtLeast(1)
    val current = audioManager.getStreamVolume(streamType)
    return current.toDouble() / max.toDouble()
  }

  private fun getRouteSnapshot(): Map<String, Any?> {
    val audioManager = getAudioManager()
    val outputPorts = mutableListOf<String>()
    if (audioManager.isSpeakerphoneOn) outputPorts.add("Speaker")
    if (audioManager.isBluetoothA2dpOn) outputPorts.add("BluetoothA2DP")
    if (audioManager.isBluetoothScoOn) outputPorts.add("BluetoothSCO")
    // Receiver is added only in call or communication mode with the speakerphone off, so it never
    // appears together with Speaker.
    if ((audioManager.mode == AudioManager.MODE_IN_CALL ||
        audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) &&
      !audioManager.isSpeakerphoneOn
    ) {
      outputPorts.add("Receiver")
    }
    // Guarantees at least one port name, so the joined string is never empty.
    if (outputPorts.isEmpty()) outputPorts.add("other")

    val stream = if (audioManager.mode == AudioManager.MODE_IN_CALL ||
      audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
    ) {
      "voice_call"
    } else {
      "music"
    }

    // outputPorts is one comma-joined string, for example "BluetoothA2DP" or
    // "BluetoothSCO,Receiver". mode is the raw AudioManager integer.
    return mapOf(
      "outputVolume" to getVolumeFraction(streamTypeForMode()),
      "mediaVolume" to getVolumeFraction(AudioManager.STREAM_MUSIC),
      "mode" to audioManager.mode,
      "outputPorts" to outputPorts.joinToString(","),
      "stream" to stream
    )
  }

  private fun requestAudioFocus(mode: String) {
    val audioManager = getAudioManager()
    val focusGain = if (mode == "doNotMix") {
      AudioManager.AUDIOFOCUS_GAIN
    } else {
      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
    }
    // On API 26 and later, the held request is abandoned first so only one request is ever stored.
    // Older versions use the deprecated stream call with no listener.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
      audioFocusRequest = AudioFocusRequest.Builder(focusGain)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        .build()
      // The non-null assertion holds because the field was assigned on the line above.
      audioManager.requestAudioFocus(audioFocusRequest!!)
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, focusGain)
    }
  }

  private fun abandonAudioFocus() {
    val audioManager = getAudioManager()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
      audioFocusRequest = null
    } else {
      // The null listener matches the one passed to the deprecated requestAudioFocus call.
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(null)
    }
  }
}
