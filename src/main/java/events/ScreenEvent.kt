package events

/** A screen event by its native name ("topWillAppear"); JS registers it as "onWillAppear". */
open class ScreenEvent(val eventName: String) {
    fun registrationName(): String = "on" + eventName.removePrefix("top").replaceFirstChar { it.uppercaseChar() }
}
