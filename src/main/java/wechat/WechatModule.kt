/*
 * Bridges JavaScript calls to the WeChat SDK so the app can start a payment or open a mini
 * program, and hands the result back through a promise. Each request stores its promise and
 * transaction id in companion-object state, then sends the request through the SDK. A reply
 * arriving later is passed to resolveResponse or resolveResult, which settle that promise only if
 * the transaction matches. Only one request is pending at a time: a new request rejects the old
 * one, abandon settles it with code -2, and release drops it unsettled.
 */
package wechat

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID

class WechatModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("VocayWechat")

        // Only appId, partnerId, prepayId and sign must be non-blank; nonceStr, timeStamp and
        // package may be empty.
        AsyncFunction("pay") { params: Map<String, String>, promise: Promise ->
            val activity = appContext.currentActivity
                ?: throw CodedException("ERR_WECHAT_NO_ACTIVITY", "No current activity.", null)

            val appId = params["appId"].orEmpty()
            val partnerId = params["partnerId"].orEmpty()
            val prepayId = params["prepayId"].orEmpty()
            val nonceStr = params["nonceStr"].orEmpty()
            val timeStamp = params["timeStamp"].orEmpty()
            val packageValue = params["package"].orEmpty()
            val sign = params["sign"].orEmpty()

            if (appId.isBlank() || partnerId.isBlank()
                || prepayId.isBlank() || sign.isBlank()
            ) {
                throw CodedException(
                    "ERR_WECHAT_EMPTY_ORDER",
                    "WeChat pay params are incomplete.",
                    null
                )
            }

            val api = WXAPIFactory.createWXAPI(activity, appId, true)
            api.registerApp(appId)
            if (!api.isWXAppInstalled) {
                throw CodedException(
                    "ERR_WECHAT_NOT_INSTALLED",
                    "WeChat is not installed.",
                    null
                )
            }

            val req = PayReq().apply {
                this.appId = appId
                this.partnerId = partnerId
                this.prepayId = prepayId
                this.nonceStr = nonceStr
                this.timeStamp = timeStamp
                this.packageValue = packageValue
                this.sign = sign
            }
            // The pending state is stored before sendReq so that a reply arriving at any point can
            // match its transaction. If sending fails, the state is cleared and the promise is
            // rejected.
            storeRequest(req, appId, params["clientTxn"].orEmpty(), promise)

            if (!api.sendReq(req)) {
                clearPending()
                promise.reject("ERR_WECHAT_SEND", "WeChat sendReq failed.", null)
            }
        }

        // An empty transaction skips the match check in resolveResult, so it settles whatever
        // request is pending.
        AsyncFunction("abandon") { transaction: String ->
            if (transaction.isEmpty() || transaction == pendingTransaction) {
                resolveResult(-2, transaction)
            }
        }

        // Clears the pending state without resolving or rejecting the promise. A later reply then
        // finds no promise and settles nothing.
        AsyncFunction("release") { transaction: String ->
            if (transaction.isNotEmpty() && transaction == pendingTransaction) {
                clearPending()
            }
        }

        AsyncFunction("status") { appId: String ->
            val context = appContext.reactContext
                ?: appContext.currentActivity
                ?: throw CodedException(
                    "ERR_WECHAT_NO_ACTIVITY",
                    "No context.",
                    null
                )
            val api = WXAPIFactory.createWXAPI(context, appId, true)
            val installed = api.isWXAppInstalled
            // When WeChat is not installed, the support level is not queried and is reported as 0.
            val supportApi = if (installed) api.wxAppSupportAPI else 0
            mapOf("installed" to installed, "supportApi" to supportApi)
        }

        AsyncFunction("sign") { params: Map<String, String>, promise: Promise ->
            val activity = appContext.currentActivity
                ?: throw CodedException("ERR_WECHAT_NO_ACTIVITY", "No current activity.", null)

            val appId = params["appId"].orEmpty()
            val userName = params["userName"].orEmpty()
            val path = params["path"].orEmpty()

            if (appId.isBlank() || userName.isBlank() || path.isBlank()) {
                throw CodedException(
                    "ERR_WECHAT_EMPTY_CONTRACT",
                    "WeChat contract params are incomplete.",
                    null
                )
            }

            val api = WXAPIFactory.createWXAPI(activity, appId, true)
            api.registerApp(appId)
            if (!api.isWXAppInstalled) {
                throw CodedException(
                    "ERR_WECHAT_NOT_INSTALLED",
                    "WeChat is not installed.",
                    null
                )
            }

            val req = WXLaunchMiniProgram.Req().apply {
                this.userName = userName
                this.path = path
                this.miniprogramType = 0
            }
            storeRequest(req, appId, params["clientTxn"].orEmpty(), promise)

            if (!api.sendReq(req)) {
                clearPending()
                promise.reject("ERR_WECHAT_SEND", "WeChat sendReq failed.", null)
            }
        }
    }

    private fun storeRequest(req: BaseReq, appId: String, txn: String, promise: Promise) {
        // A blank clientTxn is replaced with a random UUID, so every request carries a non-empty
        // transaction.
        val transaction = txn.ifBlank { UUID.randomUUID().toString() }
        req.transaction = transaction
        currentAppId = appId
        // The earlier promise, if any, is rejected before it is replaced, so it cannot be left
        // hanging.
        pendingPromise?.reject(
            "ERR_WECHAT_SUPERSEDED",
            "A newer WeChat request replaced this one.",
            null
        )
        pendingPromise = promise
        pendingTransaction = transaction
    }

    internal companion object {
        @Volatile
        private var pendingPromise: Promise? = null

        @Volatile
        private var pendingTransaction: String? = null

        @Volatile
        var currentAppId: String = ""

        private fun clearPending() {
            pendingPromise = null
            pendingTransaction = null
        }

        /**
         * Example: if the pending transaction is "a", a reply for "b" is ignored. A reply with a
         * null or empty transaction is accepted, and so is any reply when nothing is pending.
         */
        fun resolveResult(
            errCode: Int,
            transaction: String?,
            errStr: String? = null,
            extMsg: String? = null
        ) {
            // Ignore replies whose transaction does not match the pending request.
            if (!transaction.isNullOrEmpty()) {
                val current = pendingTransaction
                if (!current.isNullOrEmpty() && transaction != current) return
            }

            val promise = pendingPromise
            // The state is cleared before resolving, so a duplicate reply finds no promise and
            // cannot settle it twice.
            clearPending()
            val result = mutableMapOf<String, Any?>(
                "errCode" to errCode
            )
            if (!errStr.isNullOrEmpty()) result["errStr"] = errStr
            if (!extMsg.isNullOrEmpty()) result["extMsg"] = extMsg
            promise?.resolve(result)
        }

        fun resolveResponse(resp: BaseResp?) {
            val extMsg = (resp as? WXLaunchMiniProgram.Resp)?.extMsg
            // A null response resolves with errCode -1.
            resolveResult(resp?.errCode ?: -1, resp?.transaction, resp?.errStr, extMsg)
        }
    }
}
