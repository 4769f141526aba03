// Stand-in for the WeChat OpenSDK's IWXAPI: the app's line to the WeChat app (see WXAPIFactory).
package com.tencent.mm.opensdk.openapi

import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq

interface IWXAPI {
  fun registerApp(appId: String?): Boolean

  val isWXAppInstalled: Boolean

  val wxAppSupportAPI: Int

  fun sendReq(req: BaseReq): Boolean

  fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean
}
