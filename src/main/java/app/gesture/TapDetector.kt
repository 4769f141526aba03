/*
 * Detects four taps close in time and place on one view, element and pointer. onTouch restarts its
 * chain when any of these changes or more than a second passes since the previous touch. After it
 * returns true, later touches return false until such a restart.
 */
package app.gesture

import android.view.View
import java.lang.ref.WeakReference
import java.util.ArrayDeque

internal class TapDetector {
    data class Tap(val time: Long, val x: Float, val y: Float)

    private val taps = ArrayDeque<Tap>(4)
    private var viewRef = WeakReference<View?>(null)
    private var lastElement: TouchElement? = null
    private var lastPointerId: Long? = null
    private var lastTapTime: Long = 0
    var detected = false
        private set

    fun reset() {
        taps.clear(); viewRef.clear(); lastElement = null; lastPointerId = null; detected = false
    }

    fun onTouch(view: View, current: TouchElement, pointerId: Long, eventTime: Long, x: Float, y: Float): Boolean {
        if (current.isIgnored() || !x.isFinite() || !y.isFinite()) {
            reset(); return false
        }
        // The gap is measured from the previous accepted touch, even one that was not stored as a
        // tap.
        if (viewRef.get() !== view || lastElement?.matches(current) != true || lastPointerId != pointerId || eventTime < lastTapTime || eventTime - lastTapTime > 1000) {
            reset()
        }
        viewRef = WeakReference(view)
        lastElement = current
        lastPointerId = pointerId
        lastTapTime = eventTime
        // After a detection, further touches still refresh the chain state, so quick taps in a row
        // keep blocking a new detection.
        if (detected) return false

        while (taps.isNotEmpty() && eventTime - taps.first().time > 1000) taps.removeFirst()
        // Drop the oldest taps while any stored tap lies more than 50px from this one
        while (taps.isNotEmpty()) {
            // 2500 is 50 squared, so distances are compared without a square root.
            val anyFar = taps.any { (it.x - x) * (it.x - x) + (it.y - y) * (it.y - y) > 2500f }
            if (!anyFar) break
            taps.removeFirst()
        }
        taps.addLast(Tap(eventTime, x, y))
        if (taps.size < 4) return false

        taps.clear()
        detected = true
        return true
    }
}
