/*
 * Pairs a screen event's name with a map holding its registration name.
 */
package screen

import events.ScreenEvent

fun toEventPair(event: ScreenEvent): Pair<String?, Any?> {
    return event.eventName to mapOf("registrationName" to event.registrationName())
}
