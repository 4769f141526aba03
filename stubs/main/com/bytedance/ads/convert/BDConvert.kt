// Stand-in for Ocean Engine's conversion SDK entry BDConvert: keeps what it was initialised with.
package com.bytedance.ads.convert

import android.app.Activity
import android.content.Context
import com.bytedance.ads.convert.config.BDConvertConfig

object BDConvert {
  /** How many times init ran, and with what. */
  var initCount = 0
  var context: Context? = null
  var config: BDConvertConfig? = null
  var activity: Activity? = null

  @JvmStatic
  fun init(context: Context, config: BDConvertConfig) = init(context, config, null)

  @JvmStatic
  fun init(context: Context, config: BDConvertConfig, activity: Activity?) {
    initCount++
    this.context = context
    this.config = config
    this.activity = activity
  }
}
