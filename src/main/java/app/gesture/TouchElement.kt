package app.gesture

/** The touched element as tap detection sees it: its autocapture description, and whether it opted out of capture. */
internal data class TouchElement(val element: InteractionElement, private val ignored: Boolean = false) {
    fun isIgnored(): Boolean = ignored

    // Taps count as the same target when they land on an element with the same description.
    fun matches(other: TouchElement): Boolean = element == other.element
}
