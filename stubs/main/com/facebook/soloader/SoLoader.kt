// Stand-in for SoLoader: native libraries can't load on the JVM, so init only records that it ran.
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping

object SoLoader {
  @JvmStatic
  var isInitialized: Boolean = false
    private set

  @JvmStatic
  fun init(context: Context, mapping: ExternalSoMapping?) {
    isInitialized = true
  }
}
