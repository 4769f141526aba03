// Stand-in for the WeChat OpenSDK's BaseReq: a request the app hands to WeChat; the reply carries
// the same transaction back.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq {
  var transaction: String? = null

  /** Whether WeChat would accept the request's fields. */
  abstract fun checkArgs(): Boolean
}
