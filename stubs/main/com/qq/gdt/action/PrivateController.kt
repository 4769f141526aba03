// Stand-in for Tencent GDT's PrivateController: what the app lets the SDK read on the device.
package com.qq.gdt.action

open class PrivateController {
  open fun isCanUsePhoneState(): Boolean = true
}
