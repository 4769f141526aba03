// Stand-in for the WeChat OpenSDK's IWXAPIEventHandler: what handleIntent hands WeChat's messages to.
package com.tencent.mm.opensdk.openapi

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

interface IWXAPIEventHandler {
  fun onReq(req: BaseReq?)

  fun onResp(resp: BaseResp?)
}
