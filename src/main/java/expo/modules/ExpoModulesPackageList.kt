/*
 * Lists the module classes to register with the Expo runtime. Each entry is a class, not an
 * instance, so the runtime builds the modules itself.
 */
package expo.modules

import app.gdt.GdtActionModule
import app.landing.CarrierAuthModule
import app.media.DeviceAudioModule
import app.overlay.OverlayToastModule
import app.pelvavik.PelvaVikModule
import device.oaid.MarketingDeviceModule
import expo.modules.kotlin.modules.Module
import memory.MemoryModule
import ocean.convert.OceanConvertModule
import streak.notifications.StreakNotificationModule
import wechat.WechatModule

/** The app's Expo modules, as autolinking lists them. */
object ExpoModulesPackageList {
  /**
   * Java callers can reach it as a static method; a new list is built on each call.
   */
  @JvmStatic
  fun getModulesList(): List<Class<out Module>> = listOf(
    CarrierAuthModule::class.java,
    DeviceAudioModule::class.java,
    GdtActionModule::class.java,
    MarketingDeviceModule::class.java,
    MemoryModule::class.java,
    OceanConvertModule::class.java,
    OverlayToastModule::class.java,
    PelvaVikModule::class.java,
    StreakNotificationModule::class.java,
    WechatModule::class.java,
  )
}
