/*
 * Receives the pre-login result, logs its duration, and stores the success flag and message on the
 * module. It then drains the queued pre-login callbacks. Each callback gets the flag read back
 * from the module.
 */
package app.landing

import android.os.SystemClock
import android.util.Log

import cn.jiguang.verifysdk.api.PreLoginListener

import org.json.JSONObject

class PreLoginCallback(
    private val startMillis: Long,
    private val module: CarrierAuthModule,
) : PreLoginListener {
    override fun onResult(
        code: Int,
        msg: String?,
        data: JSONObject?,
    ) {
        CarrierAuthModule.logEvent(
            "preLogin:done",
            "ms=${SystemClock.elapsedRealtime() - startMillis} code=$code",
        )
        Log.i("ExampleCarrierAuth", "preLogin code=$code content=$msg")
        // Only code 7000 counts as a completed pre-login.
        module.setPreLoginDone(code == 7000)
        // The message is kept even on failure; PrefetchResultCompletion later reads it to extract
        // a masked phone.
        module.setPreLoginMessage(msg)
        val callbacks = module.getPendingPreLoginCallbacks()
        module.setPendingPreLoginCallbacks(null)
        callbacks?.forEach { it(module.getPreLoginDone()) }
    }
}
