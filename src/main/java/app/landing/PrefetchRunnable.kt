/*
 * Starts the prefetch chain: it logs the start, records the start time and runs init with
 * PrefetchInitCompletion.
 */
package app.landing

import android.content.Context
import android.os.SystemClock

import expo.modules.kotlin.Promise

class PrefetchRunnable(
    private val module: CarrierAuthModule,
    private val context: Context,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        try {
            CarrierAuthModule.logEvent("prefetch:start")
            val start = SystemClock.elapsedRealtime()
            module.initSdkFor(context, PrefetchInitCompletion(context, promise, module, start))
        } catch (e: Exception) {
            // A synchronous failure resolves with the unavailable result instead of rejecting,
            // matching the skip paths later in the chain.
            promise.resolve(CarrierAuthModule.getUnavailableResult())
        }
    }
}
