// Stand-in for the WeChat OpenSDK's BaseResp: WeChat's reply to a request, carried to the app's
// wxapi activity in the intent's extras (toBundle / fromBundle).
package com.tencent.mm.opensdk.modelbase

import android.os.Bundle

abstract class BaseResp {
  var errCode: Int = 0
  var errStr: String? = null
  var transaction: String? = null

  /** Which kind of request this answers; the reply's extras carry it. */
  abstract val kind: String

  open fun toBundle(bundle: Bundle) {
    bundle.putString("wechat.reply.kind", kind)
    bundle.putInt("wechat.reply.errCode", errCode)
    bundle.putString("wechat.reply.errStr", errStr)
    bundle.putString("wechat.reply.transaction", transaction)
  }

  open fun fromBundle(bundle: Bundle) {
    errCode = bundle.getInt("wechat.reply.errCode")
    errStr = bundle.getString("wechat.reply.errStr")
    transaction = bundle.getString("wechat.reply.transaction")
  }

  object ErrCode {
    const val ERR_OK = 0
    const val ERR_USER_CANCEL = -2
  }
}
