// Stand-in for androidx.core's ContextCompat: the members the app calls, on Android's own APIs.
package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {
  /** The drawable with [id], themed by [context]. */
  @JvmStatic
  fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
