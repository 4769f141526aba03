// Stand-in for media3's AspectRatioFrameLayout: its resize modes.
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Measures as a plain FrameLayout in this stub; media3's keeps its children at an aspect ratio.
 */
class AspectRatioFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
  companion object {
    const val RESIZE_MODE_FIT = 0
    const val RESIZE_MODE_ZOOM = 4
  }
}
