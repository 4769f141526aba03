// Stand-in for androidx.compose.ui.semantics.SemanticsPropertyKey: a named key with a merge policy.
package androidx.compose.ui.semantics

import kotlin.jvm.internal.DefaultConstructorMarker

class SemanticsPropertyKey<T>(val name: String, val mergePolicy: (T?, T) -> T?) {
    // The defaults form Kotlin callers compile to, spelled out so Java can call it: bit 2 of mask
    // means mergePolicy was left out and the parent's value wins over the child's.
    constructor(name: String, mergePolicy: ((T?, T) -> T?)?, mask: Int, marker: DefaultConstructorMarker?) :
        this(name, if (mask and 2 != 0 || mergePolicy == null) { parent, child -> parent ?: child } else mergePolicy)
}
