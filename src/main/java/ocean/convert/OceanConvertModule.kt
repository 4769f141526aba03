/*
 * Exposes an Expo native module named VocayOceanConvert that starts the BDConvert SDK once per
 * process and passes JavaScript events to ConvertReportHelper. A shared initialized flag links the
 * calls: trackEvent drops every event until initialize has succeeded. handleOpenURL, getClickId,
 * setUserUniqueId and enableIdfa return without calling the SDK.
 */
package ocean.convert

import android.app.Application
import android.util.Log
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.event.ConvertReportHelper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class OceanConvertModule : Module() {

  companion object {
    /**
     * Kept in the companion so all module instances share it, and volatile so reads from other
     * threads see the write made after init.
     */
    @Volatile private var initialized: Boolean = false
  }

  /**
   * Returns true when init succeeds or has already run; throws when there is no Application
   * context, which initialize turns into a rejection.
   */
  private fun initializeConvert(options: Map<String, Any?>?): Boolean {
    if (initialized) {
      Log.i("Douyin/Ocean", "Convert SDK already initialized")
      return true
    }

    val context = appContext.reactContext?.applicationContext as? Application
      ?: throw IllegalStateException("Application context unavailable")
    val activity = appContext.currentActivity

    // A missing or non-Boolean value defaults to true, so {"enableLog": "false"} still turns
    // logging on.
    val enableLog = (options?.get("enableLog") as? Boolean) ?: true
    val enableOaid = (options?.get("enableOaid") as? Boolean) ?: true

    val config = BDConvertConfig().also {
      it.setEnableLog(enableLog)
      it.setAutoSendLaunchEvent(true)
      it.setPlaySessionEnable(true)
      it.setEnableOAID(enableOaid)
      it.setEnableIPFetch(true)
    }

    // Uses the three-argument init when an activity is available and the two-argument form
    // otherwise.
    if (activity != null) {
      BDConvert.init(context, config, activity)
    } else {
      BDConvert.init(context, config)
    }

    // Set only after init returns, so if init throws the flag stays false and a later initialize
    // call tries again.
    initialized = true
    Log.i(
      "Douyin/Ocean",
      "BDConvert initialized enableLog=$enableLog enableOaid=$enableOaid hasActivity=${activity != null}",
    )
    return true
  }

  fun reportEvent(eventName: String, params: Map<String, Any?>?) {
    if (!initialized) {
      Log.w("Douyin/Ocean", "trackEvent skipped — Convert SDK not initialized name=$eventName")
      return
    }
    if (eventName.isEmpty() || eventName.isBlank()) return

    val method = params?.get("method")?.toString() ?: "unknown"
    // Booleans are used as they are, numbers count as true unless toInt gives 0 (so 0.5 is false),
    // and strings count as true only for "yes", "1" or "true" in any case; an absent key counts as
    // true.
    val isSuccess = when (val v = params?.get("is_success")) {
      is Boolean -> v
      is Number -> v.toInt() != 0
      is String -> v.equals("yes", ignoreCase = true) || v == "1" || v.equals("true", ignoreCase = true)
      else -> true
    }

    // Register and login events send only method and isSuccess; any other params are not passed
    // on.
    when (eventName) {
      "register" -> {
        ConvertReportHelper.onEventRegister(method, isSuccess)
        Log.i("Douyin/Ocean", "ConvertReportHelper.onEventRegister method=$method success=$isSuccess")
        return
      }
      "login", "log_in" -> {
        ConvertReportHelper.onLoginEvent(method, isSuccess)
        Log.i("Douyin/Ocean", "ConvertReportHelper.onLoginEvent method=$method success=$isSuccess")
        return
      }
    }

    val json = JSONObject()
    // Null values are skipped; every other key, including method, is copied as it is.
    params?.forEach { (k, v) -> if (v != null) json.put(k, v) }
    // For purchase the raw is_success value is replaced, so 1 becomes "yes" and "no" stays "no".
    if (eventName == "purchase") {
      json.put("is_success", if (isSuccess) "yes" else "no")
    }
    ConvertReportHelper.onEventV3(eventName, json)
    Log.i("Douyin/Ocean", "ConvertReportHelper.onEventV3 name=$eventName params=$json")
  }

  override fun definition() = ModuleDefinition {
    Name("VocayOceanConvert")

    AsyncFunction("initialize") { options: Map<String, Any?>?, promise: Promise ->
      try {
        promise.resolve(initializeConvert(options))
      } catch (e: Exception) {
        Log.e("Douyin/Ocean", "BDConvert initialize failed", e)
        promise.reject("OCEAN_CONVERT_INIT", e.message, e)
      }
    }

    // Synchronous; reads the flag without waiting for a pending initialize.
    Function("isInitialized") {
      initialized
    }

    // Accepted for API compatibility; nothing is forwarded to the SDK.
    AsyncFunction("handleOpenURL") { url: String ->
      null
    }

    // No click id is available; always resolves to null.
    AsyncFunction("getClickId") {
      null
    }

    // Accepted for API compatibility; nothing is forwarded to the SDK.
    AsyncFunction("setUserUniqueId") { userId: String ->
    }

    // Accepted for API compatibility; nothing is forwarded to the SDK.
    AsyncFunction("enableIdfa") { enable: Boolean ->
    }

    AsyncFunction("trackEvent") { eventName: String, params: Map<String, Any?>? ->
      reportEvent(eventName, params)
    }
  }

}
