/*
 * Boots the Android application process. In the separate :relaunch process, onCreate returns at
 * once. In every other process, onCreate drops stale expo-updates state, applies the consent-gated
 * SDK setup from VocayPrivacySdkBootstrap, then loads native libraries and the React Native new
 * architecture before notifying Expo lifecycle listeners. The React host is built on first access
 * from the autolinked package list plus ManualReactPackage. Channel tracking uses two
 * SharedPreferences files: the expo-updates prefs, whose override key is removed on every start,
 * and a local lock file that remembers the last embedded channel, so downloaded updates are wiped
 * only when that channel changes.
 */
package ai.peldenor.vocay.frontend

import ai.peldenor.vocay.frontend.privacy.VocayPrivacySdkBootstrap
import android.app.Application
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.io.File
import manualpackage.ManualReactPackage
import org.json.JSONObject

class MainApplication : Application(), ReactApplication {

  /**
   * Created on first access rather than when the Application is constructed.
   */
  override val reactHost: ReactHost by lazy {
    createReactHost(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // 自拉起的 :relaunch 进程不初始化 app 主体。
    if (currentProcessName().endsWith(":relaunch")) return
    // Runs before SoLoader and the Expo lifecycle dispatch, so a channel change clears the
    // downloaded updates before any of that setup starts.
    clearUpdatesOnChannelChange()
    // 未同意隐私前不调用极光 init（仅关闭 autoWakeup 并按同意状态 setAuth）
    VocayPrivacySdkBootstrap.applyJiguangCollectionAuth(this)
    // SDKs are initialized here only when consent was stored on an earlier run; a first-time
    // consent goes through the React module instead.
    if (VocayPrivacySdkBootstrap.isPrivacyConsented(this)) {
      VocayPrivacySdkBootstrap.ensureSdksAfterPrivacyConsent(this)
    }
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  /** 当前进程完整名。 */
  private fun currentProcessName(): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return getProcessName().orEmpty()
    return try {
      File("/proc/self/cmdline").readText().trim { it <= ' ' || it == '\u0000' }
    } catch (_: Exception) {
      ""
    }
  }

  // 直接读 expo-updates 使用的 embedded meta-data 中的 channel name；拿不到返回 null。
  private fun getExpoChannelName(): String? {
    val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    val headersJson = app.metaData?.getString("expo.modules.updates.UPDATES_CONFIGURATION_REQUEST_HEADERS_KEY")
      ?: return null
    val channel = runCatching { JSONObject(headersJson).optString("expo-channel-name", "") }.getOrDefault("") ?: ""
    // A missing key, unparsable JSON or a blank value all end as null, which makes
    // clearUpdatesOnChannelChange skip the wipe.
    return channel.trim().ifEmpty { null }
  }

  /**
   * 清除 `dev.expo.updates.prefs` 里的 OTA override；embedded channel 变化时再清除本地下载的
   * `.expo-internal` 更新，并记录当前 channel。
   */
  private fun clearUpdatesOnChannelChange() {
    val prefs = getSharedPreferences("dev.expo.updates.prefs", MODE_PRIVATE)
    // commit() writes synchronously, so the removal is on disk before onCreate continues.
    prefs.edit().remove("updatesConfigOverride").commit()

    val channel = getExpoChannelName()
    if (channel != null) {
      // 仅当 embedded channel 变化时才清 .expo-internal。
      val channelPrefs = getSharedPreferences("vocay_ota_channel_lock", MODE_PRIVATE)
      val lastChannel = channelPrefs.getString("embedded_channel", null)
      // Stored "prod" and embedded "prod" keeps the downloaded updates; on a first run the stored
      // value is null, which counts as a change.
      if (lastChannel == channel) {
        return
      }
      File(filesDir, ".expo-internal").deleteRecursively()
      // The channel is recorded only after the delete, so a crash in between repeats the wipe on
      // the next start.
      channelPrefs.edit().putString("embedded_channel", channel).commit()
      Log.i("VocayOta", "cleared downloaded updates for embedded channel $channel")
    }
    // channel 拿不到时不擦除。
  }

  companion object {
    private fun createReactHost(application: Application): ReactHost {
      val packages = PackageList(application).packages.toMutableList()
      packages.add(ManualReactPackage())
      return ExpoReactHostFactory.getDefaultReactHost(application.applicationContext, packages)
    }
  }
}
