// Stand-in for expo-splash-screen: keeps whether the splash is shown and on which activity.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set
  var isShown = false
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
    isShown = true
  }

  fun hide() {
    isShown = false
  }
}
