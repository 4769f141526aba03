/*
 * Runnable that asks LoginLandingHelper to refresh the texts for the given module.
 */
package app.landing

class RefreshTextsRunnable(
    private val module: CarrierAuthModule,
) : Runnable {
    override fun run() {
        LoginLandingHelper.refreshTexts(module)
    }
}
