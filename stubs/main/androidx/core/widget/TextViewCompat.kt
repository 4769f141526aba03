// Stand-in for androidx.core's TextViewCompat: the members the app calls, on Android's own APIs.
package androidx.core.widget

import android.os.Build
import android.widget.TextView

object TextViewCompat {
  /** Sets the distance between baselines of successive lines to [lineHeight] px. */
  @JvmStatic
  fun setLineHeight(textView: TextView, lineHeight: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      textView.lineHeight = lineHeight
      return
    }
    // Before API 28 the extra spacing is the gap between the wanted height and the font's own.
    val fontHeight = textView.paint.getFontMetricsInt(null)
    if (lineHeight != fontHeight) textView.setLineSpacing((lineHeight - fontHeight).toFloat(), 1f)
  }
}
