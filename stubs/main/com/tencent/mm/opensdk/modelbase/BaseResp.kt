// Stand-in for the WeChat OpenSDK's BaseResp: WeChat's reply to a request, carried to the app's
// wxapi activity in the intent's extras (toBundle / fromBundle).
package com.tencent.mm.opensdk.modelbase

import android.os.Bundle

abstract class BaseResp {
  var errCode: Int = 0
  var errStr: String? = null
  var transaction: String? = null

  abstract val type: Int

  open fun toBundle(bundle: Bundle) {
    bundle.putInt("_wxapi_command_type", type)
    bundle.putInt("_wxapi_baseresp_errcode", errCode)
    bundle.putString("_wxapi_baseresp_errstr", errStr)
    bundle.putString("_wxapi_baseresp_transaction", transaction)
  }

  open fun fromBundle(bundle: Bundle) {
    errCode = bundle.getInt("_wxapi_baseresp_errcode")
    errStr = bundle.getString("_wxapi_baseresp_errstr")
    transaction = bundle.getString("_wxapi_baseresp_transaction")
  }

  object ErrCode {
    const val ERR_OK = 0
    const val ERR_USER_CANCEL = -2
  }
}
