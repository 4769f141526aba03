// Stand-in for Expo's ExpoView: the base of a module's native view.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context) {
  open val shouldUseAndroidLayout: Boolean = false
}
