// Stand-in for JVerification's VerifyListener (a sign-in service, not rebuilt): loginAuth's answer,
// the login token as msg on code 6000.
package cn.jiguang.verifysdk.api

import org.json.JSONObject

interface VerifyListener {
  fun onResult(code: Int, msg: String?, operator: String?, data: JSONObject?)
}
