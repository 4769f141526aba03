/*
 * Final step of prefetch. It turns the pre-login outcome into a map with available, maskedPhone
 * and an optional operatorType. A failed pre-login resolves with the shared unavailable result
 * instead.
 */
package app.landing

import android.content.Context
import android.os.SystemClock

import expo.modules.kotlin.Promise

class PrefetchResultCompletion(
    private val startMillis: Long,
    private val promise: Promise,
    private val module: CarrierAuthModule,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(preOk: Boolean) {
        CarrierAuthModule.logEvent(
            "prefetch:done",
            "ms=${SystemClock.elapsedRealtime() - startMillis} preOk=$preOk",
        )
        if (!preOk) {
            promise.resolve(CarrierAuthModule.getUnavailableResult())
            return
        }
        // The operator comes from the SIM rather than from pre-login data, and the key is omitted
        // when it is null.
        val operator = module.getSimOperatorType(context)
        // When no phone can be extracted from the stored pre-login message, a fixed placeholder
        // label is used.
        val masked =
            CarrierAuthModule.extractPhone(module.getPreLoginMessage()) ?: "本机号码"
        promise.resolve(
            buildMap<String, Any> {
                put("available", true)
                put("maskedPhone", masked)
                if (operator != null) put("operatorType", operator)
            },
        )
    }
}
