/*
 * Passes each incoming intent to a WeChat OpenSDK API built with WechatModule.currentAppId, with
 * this activity as the event handler. A response goes to WechatModule.resolveResponse and then the
 * activity finishes, and requests are ignored. A null intent, or one that handleIntent rejects,
 * finishes the activity at once.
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

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWxIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent)
        handleWxIntent(intent)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        WechatModule.resolveResponse(resp)
        finish()
    }

    fun handleWxIntent(intent: Intent?) {
        val api = WXAPIFactory
            .createWXAPI(this, WechatModule.currentAppId, false)
        val handled = intent != null && api.handleIntent(intent, this)
        if (!handled) {
            finish()
        }
    }
}
