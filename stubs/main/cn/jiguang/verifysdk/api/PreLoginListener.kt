// Stand-in for JVerification's PreLoginListener (a sign-in service, not rebuilt): preLogin's answer.
package cn.jiguang.verifysdk.api

import org.json.JSONObject

interface PreLoginListener {
  fun onResult(code: Int, msg: String?, data: JSONObject?)
}
