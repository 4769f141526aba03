/*
 * Second step of the prefetch chain. After init, it either resolves the promise with the
 * unavailable result or starts pre-login. In the second case, PrefetchResultCompletion settles the
 * same promise. The init code and message are not used beyond this decision.
 */
package app.landing

import android.content.Context

import cn.jiguang.verifysdk.api.JVerificationInterface

import expo.modules.kotlin.Promise

class PrefetchInitCompletion(
    private val context: Context,
    private val promise: Promise,
    private val module: CarrierAuthModule,
    private val startMillis: Long,
) : (Boolean, Int, String?) -> Unit {
    fun onInitForPrefetch(
        initOk: Boolean,
        code: Int,
        msg: String?,
    ) {
        // The flow is skipped when init failed or when checkVerifyEnable reports the device cannot
        // verify. In that case the promise resolves rather than rejects, so the caller sees
        // unavailability as data, not as an error.
        if (!initOk || !JVerificationInterface.checkVerifyEnable(context)) {
            CarrierAuthModule.logEvent("prefetch:skip", "initOk=$initOk")
            promise.resolve(CarrierAuthModule.getUnavailableResult())
            return
        }
        // The original startMillis is passed on, so the final log measures init and pre-login
        // together.
        module.preLoginFor(
            context,
            PrefetchResultCompletion(
                startMillis,
                promise,
                module,
                context,
            ),
        )
    }

    override fun invoke(
        success: Boolean,
        code: Int,
        msg: String?,
    ) {
        onInitForPrefetch(success, code, msg)
    }
}
