// Stand-in for react-native-screens' screen view (shipped under the name g_2): a plain view group.
package com.swmansion.rnscreens

import android.content.Context
import android.widget.FrameLayout

open class g_2(context: Context) : FrameLayout(context)
