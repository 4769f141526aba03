// Stand-in for react-native-screens' ScreenStack (the library builds only inside a React Native
// app): a plain view group.
package com.swmansion.rnscreens

import android.content.Context
import android.widget.FrameLayout

open class ScreenStack(context: Context) : FrameLayout(context)
