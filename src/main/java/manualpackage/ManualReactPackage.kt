/*
 * Registers the privacy bootstrap bridge module with React Native by hand.
 */
package manualpackage

import ai.peldenor.vocay.frontend.privacy.VocayPrivacyBootstrapModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** The app's bridge modules that autolinking does not find. */
class ManualReactPackage : ReactPackage {
  /**
   * A new module instance is built for the given context on each call.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<ReactContextBaseJavaModule> =
    listOf(VocayPrivacyBootstrapModule(reactContext))
}
