/*
 * Exposes the consent steps of VocayPrivacySdkBootstrap to JavaScript as the module
 * VocayPrivacyBootstrap. Each method forwards to the matching bootstrap call with the React
 * application context and resolves its promise with true. Any exception that escapes rejects the
 * promise with a method-specific code and the exception message.
 */
package ai.peldenor.vocay.frontend.privacy

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = VocayPrivacyBootstrapModule.NAME)
class VocayPrivacyBootstrapModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  /** 仅写入隐私同意标记，不初始化 SDK */
  @ReactMethod
  fun markPrivacyConsented(promise: Promise) {
    try {
      // markPrivacyConsented catches and logs its own storage errors, so a failed write still
      // resolves true.
      VocayPrivacySdkBootstrap.markPrivacyConsented(reactContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("privacy_mark_failed", e.message, e)
    }
  }

  /** 同意后：标记 + 各 SDK init（幂等） */
  @ReactMethod
  fun ensureSdksAfterPrivacyConsent(promise: Promise) {
    try {
      VocayPrivacySdkBootstrap.ensureSdksAfterPrivacyConsent(reactContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("privacy_sdk_init_failed", e.message, e)
    }
  }

  /** 撤回隐私同意：清除持久化标记，并调用 JCollectionAuth.setAuth(false) */
  @ReactMethod
  fun clearPrivacyConsented(promise: Promise) {
    try {
      VocayPrivacySdkBootstrap.clearPrivacyConsented(reactContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("privacy_clear_failed", e.message, e)
    }
  }

  companion object {
    const val NAME = "VocayPrivacyBootstrap"
  }
}
