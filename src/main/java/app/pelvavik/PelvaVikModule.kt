/*
 * Registers an Expo module named PelvaVik that exposes a native PAG animation view to JavaScript.
 * Each prop setter passes its JavaScript value unchanged to the matching PelvaVikView method, and
 * the play function triggers playback on demand. When the module is created, it sets PAG's
 * hardware decoder limit to zero.
 */
package app.pelvavik

import ai.peldenor.vocay.pag.PelvaVikView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import org.libpag.VideoDecoder

class PelvaVikModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("PelvaVik")

        // Disable PAG's hardware video decoder; failures are ignored.
        OnModuleCreate {
            runCatching { VideoDecoder.SetMaxHardwareDecoderCount(0) }
        }

        View(PelvaVikView::class) {
            UseCSSProps()

            // The view can send only event names declared here to JavaScript.
            Events("onAnimationEnd")

            Prop("source") { view: PelvaVikView, source: String ->
                view.setSource(source)
            }

            Prop("autoPlay") { view: PelvaVikView, enabled: Boolean ->
                view.setAutoPlay(enabled)
            }

            Prop("repeatCount") { view: PelvaVikView, count: Int ->
                view.setRepeatCount(count)
            }

            Prop("scaleMode") { view: PelvaVikView, mode: String ->
                view.setScaleMode(mode)
            }

            Prop("startFrame") { view: PelvaVikView, frame: Int ->
                view.setStartFrame(frame)
            }

            // JavaScript numbers arrive as Double, so millisecond values keep any fractional part.
            Prop("playbackDurationMs") { view: PelvaVikView, durationMs: Double ->
                view.setPlaybackDurationMs(durationMs)
            }

            Prop("restartToken") { view: PelvaVikView, token: Int ->
                view.setRestartToken(token)
            }

            Prop("restartAtMs") { view: PelvaVikView, timeMs: Double ->
                view.setRestartAtMs(timeMs)
            }

            // JavaScript calls this on a mounted view, and the returned promise settles once play
            // returns.
            AsyncFunction("play") { view: PelvaVikView ->
                view.play()
            }
        }
    }
}
