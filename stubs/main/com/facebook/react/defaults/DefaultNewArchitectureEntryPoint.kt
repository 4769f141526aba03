// Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether the new architecture
// (Fabric) was loaded; startup.StartupEntryPoint sets it.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
}
