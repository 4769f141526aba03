/*
 * Starts SDK initialization and settles the promise through InitCompletion.
 */
package app.landing

import android.content.Context

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

class InitRunnable(
    private val module: CarrierAuthModule,
    private val context: Context,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        try {
            module.initSdkFor(context, InitCompletion(promise))
        } catch (e: Exception) {
            // A synchronous exception from initSdkFor rejects the same promise with the same error
            // code and keeps the exception as the cause.
            promise.reject(CodedException("ERR_CARRIER_AUTH_INIT", e.message, e))
        }
    }
}
