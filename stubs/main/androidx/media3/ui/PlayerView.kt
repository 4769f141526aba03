// Stand-in for media3's PlayerView: a frame whose video surface is handed to the player it shows,
// which lets a prepared video item render its first frame.
package androidx.media3.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
  val surfaceView = SurfaceView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
  var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
  var shutterColor = Color.BLACK
    private set

  var player: Player? = null
    set(value) {
      if (field === value) return
      field?.clearVideoSurfaceView(surfaceView)
      field = value
      value?.setVideoSurfaceView(surfaceView)
    }

  fun setShutterBackgroundColor(color: Int) {
    shutterColor = color
  }
}
