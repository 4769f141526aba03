/*
 * Follows the same flow as WXEntryActivity. onCreate and onNewIntent pass each intent to an
 * OpenSDK API created with WechatModule.currentAppId, with this activity as the handler. A
 * response is handed to WechatModule.resolveResponse before the activity finishes, and an intent
 * that is null or unhandled finishes it immediately.
 */
package ai.peldenor.vocay.frontend.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import wechat.WechatModule

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWxIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleWxIntent(intent)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        WechatModule.resolveResponse(resp)
        finish()
    }

    private fun handleWxIntent(intent: Intent?) {
        val api = WXAPIFactory
            .createWXAPI(this, WechatModule.currentAppId, false)
        // The && short-circuits on null, so handleIntent is only called when an intent exists.
        val handled = intent != null && api.handleIntent(intent, this)
        if (!handled) {
            finish()
        }
    }
}
