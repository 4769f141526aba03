/*
 * Searches downward from a view for the first ScreenStack or ScrollView, checking the starting
 * view itself first.
 */
package screen

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import com.swmansion.rnscreens.ScreenStack

object ViewFinder {
    fun findScreenStack(view: View): ScreenStack? {
        var current: View? = view
        while (current != null) {
            if (current is ScreenStack) {
                return current
            }
            // Only the first child is followed, so a match in a later sibling is never found. An
            // empty group or a plain view ends the search with null.
            if (current is ViewGroup && current.childCount != 0) {
                current = current.getChildAt(0)
            } else {
                break
            }
        }
        return null
    }

    fun findScrollView(view: View): ScrollView? {
        var current: View? = view
        while (current != null) {
            if (current is ScrollView) {
                return current
            }
            // Uses the same first-child-only descent as findScreenStack.
            if (current is ViewGroup && current.childCount != 0) {
                current = current.getChildAt(0)
            } else {
                break
            }
        }
        return null
    }
}
