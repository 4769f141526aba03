// Stand-in for the WeChat OpenSDK's PayReq: a WeChat Pay order; WeChat takes it only with every
// field filled in.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseReq

class PayReq : BaseReq() {
  var appId: String? = null
  var partnerId: String? = null
  var prepayId: String? = null
  var nonceStr: String? = null
  var timeStamp: String? = null
  var packageValue: String? = null
  var sign: String? = null

  override fun checkArgs() =
    listOf(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign).none { it.isNullOrEmpty() }
}
