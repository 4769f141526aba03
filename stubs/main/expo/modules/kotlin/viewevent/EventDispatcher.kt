// Stand-in for Expo's view event dispatchers: `val onX by EventDispatcher()` sends event "onX" from
// the view to JavaScript through the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

open class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): ViewEventCallback =
    ViewEventCallback(thisRef, property.name)
}

class MapEventDispatcher : EventDispatcher()

class ViewEventCallback(private val view: ExpoView, private val name: String) {
  operator fun invoke(body: Map<String, Any?>) {
    view.appContext.host.emit("view#${view.id}", name, body)
  }
}
