/*
 * Adapts an init outcome to an Expo promise. Success resolves true; failure rejects with
 * ERR_CARRIER_AUTH_INIT, carrying the SDK code and message.
 */
package app.landing

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

class InitCompletion(
    private val promise: Promise,
) : (Boolean, Int, String?) -> Unit {
    fun onInitResult(
        success: Boolean,
        code: Int,
        msg: String?,
    ) {
        if (success) {
            promise.resolve(true)
        } else {
            // No cause is attached because this failure is a result code from the SDK, not a
            // thrown exception.
            promise.reject(
                CodedException(
                    "ERR_CARRIER_AUTH_INIT",
                    "JVerification init failed: $code $msg",
                    null,
                ),
            )
        }
    }

    override fun invoke(
        success: Boolean,
        code: Int,
        msg: String?,
    ) {
        onInitResult(success, code, msg)
    }
}
