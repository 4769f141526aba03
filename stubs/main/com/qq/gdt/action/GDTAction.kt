// Stand-in for Tencent GDT's user-action SDK entry GDTAction: keeps its controller, what it was
// initialised with, whether it started, and each action logged.
package com.qq.gdt.action

import android.content.Context
import org.json.JSONObject

object GDTAction {
  @JvmField var privateController: PrivateController? = null
  var context: Context? = null
  var userActionSetId: String? = null
  var appSecretKey: String? = null
  var started = false

  /** Actions in the order logged: type and params (null for the one-argument form). */
  val actions = mutableListOf<Pair<String, JSONObject?>>()

  @JvmStatic
  fun setPrivateController(controller: PrivateController) {
    privateController = controller
  }

  @JvmStatic
  fun init(context: Context, userActionSetId: String, appSecretKey: String) {
    this.context = context
    this.userActionSetId = userActionSetId
    this.appSecretKey = appSecretKey
  }

  @JvmStatic
  fun start() {
    started = true
  }

  @JvmStatic
  fun logAction(actionType: String) {
    actions += actionType to null
  }

  @JvmStatic
  fun logAction(actionType: String, params: JSONObject) {
    actions += actionType to params
  }
}
