/*
 * Exposes the GDTAction SDK to JavaScript as an Expo module named VocayGdtAction, with calls to
 * start it once and to report actions. Options and payloads are checked and converted on the
 * calling thread. Each SDK call then goes through runOnMainThread, which runs it on the Android
 * main thread and blocks the caller until it finishes. The initialized and logEnabled flags live
 * in the companion object, so all instances of the module share them, and logAction does nothing
 * until initialize has succeeded.
 */
package app.gdt

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qq.gdt.action.GDTAction
import com.qq.gdt.action.PrivateController
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

class GdtActionModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VocayGdtAction")

    // Missing credentials resolve to false rather than rejecting; only thrown exceptions reject
    // with GDT_ACTION_INIT, such as a missing Application context or an SDK failure rethrown by
    // runOnMainThread.
    AsyncFunction("initialize") { options: Map<String, Any?>?, promise: Promise ->
      try {
        promise.resolve(initializeFromOptions(options))
      } catch (err: Exception) {
        Log.e("GDT", "GDTAction initialize failed", err)
        promise.reject("GDT_ACTION_INIT", err.message, err)
      }
    }

    Function("isInitialized") { initialized }

    AsyncFunction("logAction") { actionType: String, payload: Map<String, Any?>? ->
      logEvent(actionType, payload)
    }
  }

  /**
   * Returns true at once when already started, and returns false without touching the SDK when
   * userActionSetId or appSecretKey is absent or blank. enableLog counts only when it is an actual
   * Boolean true.
   */
  private fun initializeFromOptions(options: Map<String, Any?>?): Boolean {
    if (initialized) return true

    val userActionSetId =
      options?.get("userActionSetId")?.toString()?.trim().orEmpty()
    val appSecretKey =
      options?.get("appSecretKey")?.toString()?.trim().orEmpty()
    val enableLog = (options?.get("enableLog") as? Boolean) == true

    if (userActionSetId.isEmpty() || appSecretKey.isEmpty()) {
      return false
    }

    val application = appContext.reactContext?.applicationContext as? Application
      ?: throw IllegalStateException("Application context unavailable")

    runOnMainThread {
      initializeSdk(enableLog, application, userActionSetId, appSecretKey)
    }

    // Read after runOnMainThread has waited for the block, so this reflects whether initializeSdk
    // completed.
    return initialized
  }

  private fun logEvent(actionType: String, payload: Map<String, Any?>?) {
    if (!initialized || actionType.isBlank()) return

    val params = JSONObject()
    // Null values are dropped, and types not matched below fall back to their toString text.
    payload?.forEach { (key, value) ->
      if (value == null) return@forEach
      when (value) {
        is Boolean -> params.put(key, value)
        is Int -> params.put(key, value)
        is Long -> params.put(key, value)
        is Double -> {
          // Whole numbers within int range are sent as integers
          if (value % 1.0 == 0.0 && value <= Int.MAX_VALUE && value >= Int.MIN_VALUE) {
            // For example 3.0 is put as the Int 3, while 2.5 fails the remainder test and 3.0E10
            // fails the range test, so both stay Double.
            params.put(key, value.toInt())
          } else {
            params.put(key, value)
          }
        }
        is Float -> params.put(key, value.toDouble())
        is String -> params.put(key, value)
        else -> params.put(key, value.toString())
      }
    }

    runOnMainThread {
      logActionSdk(params, actionType)
    }
  }

  companion object {
    @Volatile
    private var initialized = false

    @Volatile
    private var logEnabled = false

    private fun initializeSdk(
      enableLog: Boolean,
      application: Application,
      userActionSetId: String,
      appSecretKey: String
    ) {
      // Checked again here because this runs on the main thread, which serializes overlapping
      // initialize calls, so only the first one reaches GDTAction.init.
      if (initialized) return
      logEnabled = enableLog
      // Installed before init, so the SDK is told through PrivateController that phone state may
      // not be used.
      GDTAction.setPrivateController(NoPhoneStateController())
      GDTAction.init(application, userActionSetId, appSecretKey)
      GDTAction.start()
      initialized = true
      if (logEnabled) {
        Log.i("GDT", "GDTAction initialized userActionSetId=$userActionSetId")
      }
    }

    private fun logActionSdk(params: JSONObject, actionType: String) {
      if (!initialized) return
      // An empty object, from a null or all-null payload, uses the overload without parameters.
      if (params.length() == 0) {
        GDTAction.logAction(actionType)
      } else {
        GDTAction.logAction(actionType, params)
      }
      if (logEnabled) {
        Log.i("GDT", "logAction $actionType $params")
      }
    }

    // Runs the block on the main thread and waits for it, rethrowing any exception it raised
    private fun runOnMainThread(block: () -> Unit) {
      // Runs inline when already on the main thread, because posting the block and then waiting on
      // that same thread would never finish.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
        return
      }
      val latch = CountDownLatch(1)
      var errorHolder: Exception? = null
      Handler(Looper.getMainLooper()).post {
        try {
          block()
        } catch (err: Exception) {
          errorHolder = err
        } finally {
          latch.countDown()
        }
      }
      var interrupted = false
      // Interruptions do not end the wait, since the block may still be running; the interrupt
      // flag is restored afterwards instead.
      while (true) {
        try {
          latch.await()
          break
        } catch (ignored: InterruptedException) {
          interrupted = true
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt()
      }
      // The latch countdown makes the main thread's write to errorHolder visible here.
      errorHolder?.let { throw it }
    }
  }

  private class NoPhoneStateController : PrivateController() {
    override fun isCanUsePhoneState(): Boolean = false
  }
}
