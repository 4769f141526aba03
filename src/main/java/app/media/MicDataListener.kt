/*
 * Sends each recorder data string as onVocayMicData's data field.
 */
package app.media

internal class MicDataListener(private val module: DeviceAudioModule) : Function1<String, Unit> {
  override fun invoke(data: String) {
    module.sendEvent("onVocayMicData", mapOf("data" to data))
  }
}
