/*
 * Handles the one-key login result and settles the Expo promise once, using the shared done flag
 * to ignore later results. A pending landing action resolves with customAction. Code 6000 with a
 * token resolves with loginToken and an optional operatorType. Any other result rejects as a
 * cancel or token error. Along the way it resets the module's hidden-login, landing-action,
 * auth-presented and landing-login-chosen state, and closes a visible auth page.
 */
package app.landing

import android.util.Log

import cn.jiguang.verifysdk.api.VerifyListener

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class LoginAuthListener(
    private val hidden: Boolean,
    private val done: AtomicBoolean,
    private val module: CarrierAuthModule,
    private val promise: Promise,
) : VerifyListener {
    override fun onResult(
        code: Int,
        msg: String?,
        operator: String?,
        data: JSONObject?,
    ) {
        // loginToken 不写入日志
        val loggedContent = if (code == 6000) "<redacted>" else msg
        Log.i("ExampleCarrierAuth", "loginAuth code=$code content=$loggedContent operator=$operator hidden=$hidden")
        // Only the first result that flips done from false to true settles the promise; any later
        // result is only logged.
        if (!done.compareAndSet(false, true)) {
            CarrierAuthModule.logEvent("loginAuth:lateResult", "code=$code")
            return
        }
        module.setHiddenLogin(false)
        val customAction = module.getLandingAction()
        // The landing action is consumed here so it cannot carry over to a later login.
        module.setLandingAction(null)

        // A non-blank custom action wins over the SDK code, even over a successful token.
        if (!customAction.isNullOrBlank()) {
            module.setAuthPresented(false)
            promise.resolve(mutableMapOf("customAction" to customAction))
            return
        }

        // Success needs both code 6000 and a non-blank token in msg. Code 6000 with a blank msg
        // falls through to the rejection path.
        if (code == 6000 && !msg.isNullOrBlank()) {
            val result = mutableMapOf<String, Any>("loginToken" to msg)
            CarrierAuthModule.getOperatorTypeCode(operator)?.let { result["operatorType"] = it }
            // A visible page is handed to the landing helper on the main thread, while a hidden
            // login only clears the presented flag.
            if (!hidden) {
                module.mainHandler.post { dismissAuthPage(module) }
                // 超时兜底关闭授权页
                module.mainHandler.postDelayed({ timeoutAuth(module) }, 8_000L)
            } else {
                module.setAuthPresented(false)
            }
            promise.resolve(result)
            return
        }

        module.setAuthPresented(false)
        if (!hidden) {
            module.dismissAuthPageNow()
        }

        // Code 6002, or an earlier landing-login choice, gives ERR_CARRIER_AUTH_CANCEL; any other
        // failing code with no such choice gives ERR_CARRIER_AUTH_TOKEN.
        val cancelled =
            code == 6002 ||
                module.getLandingLoginChosen()
        module.setLandingLoginChosen(false)
        promise.reject(
            CodedException(
                if (cancelled) {
                    "ERR_CARRIER_AUTH_CANCEL"
                } else {
                    "ERR_CARRIER_AUTH_TOKEN"
                },
                "JVerification loginAuth failed: $code $msg",
                null,
            ),
        )
    }

    companion object {
        /**
         * Runs 8 seconds after a visible success and closes the page whether or not
         * dismissAuthPage already ran.
         */
        private fun timeoutAuth(module: CarrierAuthModule) {
            module.dismissAuthPageNow()
        }

        /**
         * Does nothing when the module holds no auth activity.
         */
        private fun dismissAuthPage(module: CarrierAuthModule) {
            module.getAuthActivity()?.let { LoginLandingHelper.activateLanding(it) }
        }
    }
}
