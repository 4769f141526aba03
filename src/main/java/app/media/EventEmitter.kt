/*
 * Forwards any event name and body map to the module's sendEvent.
 */
package app.media

internal class EventEmitter(private val module: DeviceAudioModule) : Function2<String, Map<String, Any?>, Unit> {
  override fun invoke(name: String, body: Map<String, Any?>) {
    module.sendEvent(name, body)
  }
}
