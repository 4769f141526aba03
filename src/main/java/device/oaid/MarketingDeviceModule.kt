/*
 * Exposes two async functions to the JavaScript side. One reads the device OAID, but only after a
 * reflective consent check passes. The other hands a trimmed identifier to AppsFlyer. Failures
 * come back as null or false rather than as errors, and a shared companion flag stops library
 * registration from repeating on later calls.
 */
package device.oaid

import ai.peldenor.vocay.frontend.privacy.VocayPrivacySdkBootstrap
import android.app.Application
import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MarketingDeviceModule : Module() {
    companion object {
        @Volatile
        private var registered = false

        // Consent is looked up reflectively; any failure counts as no consent.
        private fun queryPrivacyConsent(context: Context): Boolean = try {
            VocayPrivacySdkBootstrap::class.java
                .getMethod("isPrivacyConsented", Context::class.java)
                .invoke(null, context) as? Boolean
                ?: false
        } catch (e: Exception) {
            false
        }
    }

    override fun definition() = ModuleDefinition {
        Name("VocayMarketingDevice")

        AsyncFunction("getOaid") {
            val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction null

            try {
                if (!queryPrivacyConsent(context)) {
                    return@AsyncFunction null
                }
                val application = context as? Application ?: return@AsyncFunction null

                // Registration happens before the first read, and the flag skips it on every later
                // call.
                if (!registered) {
                    DeviceIdentifier.register(application)
                    registered = true
                }
                // A blank result such as "  " trims to empty and is returned as null.
                DeviceIdentifier.getOAID(application)?.trim()?.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                null
            }
        }

        AsyncFunction("setAppsFlyerOaid") { oaid: String ->
            val normalized = oaid.trim()
            // Whitespace-only input never reaches AppsFlyer.
            if (normalized.isEmpty()) {
                return@AsyncFunction false
            }

            try {
                AppsFlyerLib.getInstance().setOaidData(normalized)
                true
            } catch (e: Throwable) {
                false
            }
        }
    }
}
