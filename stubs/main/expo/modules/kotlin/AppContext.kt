// Stand-in for Expo's AppContext: what a module sees of the running app, read from the React host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.interfaces.permissions.Permissions

class AppContext(val host: ReactHost) {
  val reactContext: Context?
    get() = host.reactContext

  val currentActivity: Activity?
    get() = host.currentActivity

  val permissions: Permissions?
    get() = host.permissions
}
