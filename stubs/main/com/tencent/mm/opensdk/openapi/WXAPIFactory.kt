// Stand-in for the WeChat OpenSDK's WXAPIFactory and the WeChat app behind it, which cannot run
// here. WeChat counts as installed when the device has package com.tencent.mm; its supported API
// level is that package's version code. A request WeChat
// takes is answered unpaid: the user cancelled (errCode -2, the request's transaction), delivered
// by starting the app's <package>.wxapi.WXPayEntryActivity (pay) or .wxapi.WXEntryActivity (mini
// program) with the reply in the intent's extras. Only tests deliver a paid reply, themselves.
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

object WXAPIFactory {
  /** App ids registered with WeChat, in order. */
  val registeredAppIds = mutableListOf<String?>()

  /** Requests WeChat took, in order. */
  val requests = mutableListOf<BaseReq>()

  @JvmStatic
  fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = WechatApi(context)

  private class WechatApi(private val context: Context) : IWXAPI {
    private val wechat: PackageInfo?
      get() = try {
        context.packageManager.getPackageInfo("com.tencent.mm", 0)
      } catch (_: PackageManager.NameNotFoundException) {
        null
      }

    override fun registerApp(appId: String?): Boolean {
      if (wechat == null) return false
      registeredAppIds += appId
      return true
    }

    override val isWXAppInstalled: Boolean
      get() = wechat != null

    override val wxAppSupportAPI: Int
      get() = wechat?.longVersionCode?.toInt() ?: 0

    override fun sendReq(req: BaseReq): Boolean {
      if (wechat == null || !req.checkArgs()) return false
      requests += req
      val (resp, entry) = when (req) {
        is PayReq -> PayResp().apply { prepayId = req.prepayId } to "WXPayEntryActivity"
        else -> WXLaunchMiniProgram.Resp() to "WXEntryActivity"
      }
      resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL
      resp.transaction = req.transaction
      val extras = Bundle().also { resp.toBundle(it) }
      context.startActivity(
        Intent()
          .setClassName(context.packageName, "${context.packageName}.wxapi.$entry")
          .putExtras(extras)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      return true
    }

    /** Reads a reply from the intent's extras and hands it to [handler]; false when there is none. */
    override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
      val resp = when (intent.getStringExtra("wechat.reply.kind")) {
        "pay" -> PayResp()
        "miniProgram" -> WXLaunchMiniProgram.Resp()
        else -> return false
      }
      resp.fromBundle(intent.extras!!)
      handler.onResp(resp)
      return true
    }
  }
}
