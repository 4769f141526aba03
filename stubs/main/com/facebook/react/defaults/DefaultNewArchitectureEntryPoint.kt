// Stand-in for React Native's DefaultNewArchitectureEntryPoint: load() would load the new
// architecture's native code after SoLoader.init; this one checks that order and turns on what
// fabricEnabled reads.
package com.facebook.react.defaults

import com.facebook.soloader.SoLoader

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    check(SoLoader.isInitialized) { "SoLoader.init must run before the new architecture loads" }
    fabricEnabled = true
  }
}
