/*
 * Describes one element by type, optional identifier and sibling positions, and flattens it into a
 * string-keyed map.
 */
package app.gesture

internal data class InteractionElement(
    val type: String,
    val identifier: String?,
    val nthChild: Int,
    val nthOfType: Int,
) {
    fun toMap(): Map<String, Any> = buildMap<String, Any> {
        this["tag_name"] = type
        // The identifier is cut to 128 characters, and a null or empty one adds no key.
        identifier?.take(128)?.takeIf { s -> s.isNotEmpty() }?.let { s -> this["attr__id"] = s }
        this["nth_child"] = nthChild
        this["nth_of_type"] = nthOfType
    }
}
