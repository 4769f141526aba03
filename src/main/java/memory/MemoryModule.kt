/*
 * Exposes an Expo module named VocayMemory that gives JavaScript memory figures and the app's
 * installer package, and forwards system memory pressure as onMemoryWarning events. getSnapshot
 * reads process PSS and system available memory on each call. The callbacks field holds at most
 * one ComponentCallbacks2, which is registered on the application context when JS starts observing
 * and removed in OnDestroy. MemoryCallbacks keeps a reference to the module and calls sendEvent on
 * it, so warnings are sent only between those two hooks.
 */
package memory

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Debug
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MemoryModule : Module() {
    override fun definition() =
        ModuleDefinition {
            Name("VocayMemory")
            Events("onMemoryWarning")
            Function("getSnapshot") {
                readMemorySnapshot(appContext.reactContext)
            }
            // Returns an empty string when no installer is recorded, and null when the
            // context is missing or the package lookup fails.
            Function("getInstallerPackageName") {
                readInstallerPackageName(appContext.reactContext)
            }

            // Lazily register once JS subscribes; unregister only on module teardown
            // (not on every listener removal).
            OnStartObserving {
                val ctx = appContext.reactContext?.applicationContext ?: return@OnStartObserving
                // The null check keeps repeated start-observing calls from registering a second
                // listener and sending duplicate warnings.
                if (callbacks == null) {
                    val cb = MemoryCallbacks(this@MemoryModule)
                    ctx.registerComponentCallbacks(cb)
                    callbacks = cb
                }
            }

            OnDestroy {
                val ctx = appContext.reactContext
                val app = ctx?.applicationContext
                // Unregisters from the application context, the same context that registration
                // used.
                callbacks?.let { app?.unregisterComponentCallbacks(it) }
                callbacks = null
            }
        }

    /**
     * Shared by OnStartObserving and OnDestroy; null means no listener is currently registered.
     */
    private var callbacks: ComponentCallbacks2? = null

    private fun readMemorySnapshot(context: Context?): Map<String, Number> {
        if (context == null) {
            // Without a context, both figures are reported as zero instead of failing.
            return mapOf("footprintBytes" to 0.0, "availableBytes" to 0.0)
        }
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        val dbg = Debug.MemoryInfo()
        Debug.getMemoryInfo(dbg)
        // totalPss is in kibibytes, so 2048 becomes 2,097,152 bytes; the Long multiply runs before
        // the Double conversion.
        val footprint = dbg.totalPss.toLong() * 1024L
        return mapOf(
          "footprintBytes" to footprint.toDouble(),
          "availableBytes" to mi.availMem.toDouble(),
        )
    }

    private fun readInstallerPackageName(context: Context?): String? {
        if (context == null) return null
        val pm = context.packageManager
        val pkg = context.packageName
        return try {
            // API 30 and later use getInstallSourceInfo; older releases fall back to the
            // deprecated getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30) {
                pm.getInstallSourceInfo(pkg).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(pkg)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // This return leaves the function directly, skipping the trailing elvis, so a failed
            // lookup yields null rather than an empty string.
            return null
        } ?: ""
    }

    private class MemoryCallbacks(private val module: MemoryModule) : ComponentCallbacks2 {
        override fun onConfigurationChanged(newConfig: Configuration) {}
        override fun onLowMemory() {
            // A low-memory callback carries no level, so the event payload is an empty map.
            module.sendEvent("onMemoryWarning", emptyMap<String, Any>())
        }
        override fun onTrimMemory(level: Int) {
            // UI_HIDDEN (20) is numerically above RUNNING_LOW (10) but only means the UI went to
            // the background, so it is skipped before the threshold check.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                return
            }
            // For example, level 15 (RUNNING_CRITICAL) or 40 (BACKGROUND) sends a warning with its
            // level, while 5 (RUNNING_MODERATE) sends nothing.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                module.sendEvent("onMemoryWarning", mapOf("level" to level))
            }
        }
    }
}
