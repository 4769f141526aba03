/*
 * Shows a shared media3 player inside an Expo view and sends onFirstFrameRender at most once per
 * binding. Setting playerId detaches the listener from the previous player, looks up the new one,
 * and then does one of two things: it fires the event at once when the manager already reports a
 * first frame, or it waits for onRenderedFirstFrame. Detaching from the window drops the listener
 * and the view's player but keeps boundPlayer, so reattaching rebinds the same player without a
 * new lookup.
 */
package ai.peldenor.vocay.deviceaudio

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import media.PlayerLayout
import app.media.VideoPlayerManager

/**
 * Expo Module View，包裹 media3 的 PlayerView（不直接继承 PlayerView）。
 *
 * 播放器按 playerId 从 VideoPlayerManager 单例获取。
 */
class VocayVideoExpoView(
    context: Context,
    appContext: AppContext,
) : ExpoView(context, appContext) {

    /**
     * The view is inflated without attaching, so the PlayerView itself is returned, and init then
     * adds it at full size.
     */
    private val playerView: PlayerView =
        LayoutInflater.from(context).inflate(PlayerLayout.layoutId, this, false) as PlayerView
    private var boundPlayer: Player? = null
    /**
     * This flag is reset only when playerId is set, so a detach and reattach cannot send the event
     * twice for one binding.
     */
    private var announcedFirstFrame = false
    private val onFirstFrameRender by EventDispatcher()

    override val shouldUseAndroidLayout: Boolean = true

    init {
        setBackgroundColor(android.graphics.Color.BLACK)
        playerView.setBackgroundColor(android.graphics.Color.BLACK)
        // The shutter covers the video surface until the first frame, so the whole view stays
        // black before playback shows.
        playerView.setShutterBackgroundColor(android.graphics.Color.BLACK)
        addView(playerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * One instance is kept so that removeListener finds the same object that addListener
     * registered.
     */
    private val frameListener = object : Player.Listener {
        override fun onRenderedFirstFrame() = announceFirstFrame()
    }

    private fun announceFirstFrame() {
        if (announcedFirstFrame) return
        announcedFirstFrame = true
        onFirstFrameRender(emptyMap<String, Any>())
    }

    var playerId: String = ""
        set(value) {
            field = value
            boundPlayer?.removeListener(frameListener)
            announcedFirstFrame = false
            val player = VideoPlayerManager.getPlayer(value)
            boundPlayer = player
            playerView.player = player
            if (player == null) return
            // A player that has already rendered will not call onRenderedFirstFrame again, so the
            // event is sent immediately.
            if (VideoPlayerManager.hasFirstFrame(value)) {
                announceFirstFrame()
            } else {
                player.addListener(frameListener)
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Binds again what onDetachedFromWindow let go, by the setter's rule.
        val player = boundPlayer ?: return
        playerView.player = player
        if (VideoPlayerManager.hasFirstFrame(playerId)) announceFirstFrame() else player.addListener(frameListener)
    }

    override fun onDetachedFromWindow() {
        // The manager outlives the view, so its player keeps no listener or binding to it.
        boundPlayer?.removeListener(frameListener)
        playerView.player = null
        super.onDetachedFromWindow()
    }

    var contentFit: String = "cover"
        set(value) {
            field = value
            // Only the exact value "contain" fits the video; anything else, including the default
            // "cover", crops it.
            playerView.resizeMode = if (value == "contain") {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        }
}
