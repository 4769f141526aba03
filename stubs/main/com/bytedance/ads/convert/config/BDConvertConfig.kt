// Stand-in for Ocean Engine's BDConvertConfig: the options set on it.
package com.bytedance.ads.convert.config

class BDConvertConfig {
  @JvmField var enableLog = false
  @JvmField var autoSendLaunchEvent = false
  @JvmField var playSessionEnable = false
  @JvmField var enableOAID = false
  @JvmField var enableIPFetch = false

  fun setEnableLog(value: Boolean) = apply { enableLog = value }

  fun setAutoSendLaunchEvent(value: Boolean) = apply { autoSendLaunchEvent = value }

  fun setPlaySessionEnable(value: Boolean) = apply { playSessionEnable = value }

  fun setEnableOAID(value: Boolean) = apply { enableOAID = value }

  fun setEnableIPFetch(value: Boolean) = apply { enableIPFetch = value }
}
