/*
 * Receives the SDK init result and logs the time elapsed since startMillis. It then records on the
 * module whether init succeeded. Finally it drains the module's queued init callbacks, passing
 * each one the same code and message.
 */
package app.landing

import android.os.SystemClock
import android.util.Log

import cn.jiguang.verifysdk.api.RequestCallback

class InitCallback(
    private val startMillis: Long,
    private val module: CarrierAuthModule,
) : RequestCallback<String> {
    fun onInitComplete(
        code: Int,
        msg: String?,
    ) {
        CarrierAuthModule.logEvent(
            "init:done",
            "ms=${SystemClock.elapsedRealtime() - startMillis} code=$code",
        )
        Log.i("ExampleCarrierAuth", "init code=$code msg=$msg")
        // Only code 8000 marks the SDK as initialized; any other code marks it as not initialized.
        module.setInitialized(code == 8000)
        val callbacks = module.getPendingInitCallbacks()
        // The queue is detached before the callbacks run, so a later init result will not replay
        // these callbacks.
        module.setPendingInitCallbacks(null)
        callbacks?.forEach { it.invoke(code, msg) }
    }

    override fun onResult(
        code: Int,
        message: String?,
    ) {
        onInitComplete(code, message)
    }
}
