// Stand-in for the WeChat OpenSDK's PayResp: WeChat Pay's reply to a PayReq.
package com.tencent.mm.opensdk.modelpay

import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseResp

class PayResp : BaseResp() {
  var prepayId: String? = null

  override val kind = "pay"

  override fun toBundle(bundle: Bundle) {
    super.toBundle(bundle)
    bundle.putString("wechat.reply.prepayId", prepayId)
  }

  override fun fromBundle(bundle: Bundle) {
    super.fromBundle(bundle)
    prepayId = bundle.getString("wechat.reply.prepayId")
  }
}
