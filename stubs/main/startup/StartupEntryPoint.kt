// Stand-in for React Native's new-architecture entry point: the real one loads native code after
// SoLoader.init; this one checks that order and turns on what fabricEnabled reads.
package startup

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.soloader.SoLoader

object StartupEntryPoint {
  @JvmStatic
  fun initialize() {
    check(SoLoader.isInitialized) { "SoLoader.init must run before the new architecture loads" }
    DefaultNewArchitectureEntryPoint.fabricEnabled = true
  }
}
