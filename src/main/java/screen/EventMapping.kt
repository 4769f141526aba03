package screen

import events.ScreenEvent

fun toEventPair(event: ScreenEvent): Pair<String?, Any?> {
    // Pairs the event name with a map holding its registration name.
    val eventPair: Pair<String?, Any?> = event.eventName to mapOf("registrationName" to event.registrationName())
    return eventPair
}
