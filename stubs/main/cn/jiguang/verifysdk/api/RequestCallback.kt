// Stand-in for JVerification's RequestCallback (a sign-in service, not rebuilt): init's answer.
package cn.jiguang.verifysdk.api

interface RequestCallback<T> {
  fun onResult(code: Int, message: T?)
}
