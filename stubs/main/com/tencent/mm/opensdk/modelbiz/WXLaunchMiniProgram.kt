// Stand-in for the WeChat OpenSDK's WXLaunchMiniProgram: opening a mini program (Req) and the
// message it hands back (Resp.extMsg).
package com.tencent.mm.opensdk.modelbiz

import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class WXLaunchMiniProgram {
  class Req : BaseReq() {
    var userName: String? = null
    var path: String? = null
    /** 0 release, 1 test, 2 preview. */
    var miniprogramType: Int = 0

    override fun checkArgs() = !userName.isNullOrEmpty() && miniprogramType in 0..2
  }

  class Resp : BaseResp() {
    var extMsg: String? = null

    override val kind = "miniProgram"

    override fun toBundle(bundle: Bundle) {
      super.toBundle(bundle)
      bundle.putString("wechat.reply.extMsg", extMsg)
    }

    override fun fromBundle(bundle: Bundle) {
      super.fromBundle(bundle)
      extMsg = bundle.getString("wechat.reply.extMsg")
    }
  }
}
