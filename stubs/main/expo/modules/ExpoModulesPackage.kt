// Stand-in for Expo's ExpoModulesPackage: the package that carries the app's Expo modules, read
// from the autolinked list expo.modules.ExpoModulesPackageList.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage : ReactPackage {
  @Suppress("UNCHECKED_CAST")
  val modulesList: List<Class<out Module>>
    get() = Class.forName("expo.modules.ExpoModulesPackageList").getMethod("getModulesList")
      .invoke(null) as List<Class<out Module>>

  override fun createNativeModules(reactContext: ReactApplicationContext): List<ReactContextBaseJavaModule> = emptyList()
}
