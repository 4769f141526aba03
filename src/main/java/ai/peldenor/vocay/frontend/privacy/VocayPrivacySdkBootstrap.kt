/*
 * Gates third-party SDK startup on a consent flag kept in SharedPreferences. Before consent, only
 * the Jiguang collection auth is touched: auto-wakeup is turned off and auth is set from the flag.
 * After consent, ensureSdksAfterPrivacyConsent stores the flag, grants auth, and initializes
 * Facebook, Firebase and JPush in that order. Each SDK has a volatile ready flag that is checked
 * once without a lock and again inside synchronized(this), so concurrent callers initialize it at
 * most once. A failed init leaves the flag false, so a later call retries. Jiguang, Firebase and
 * JPush are all reached through reflection.
 */
package ai.peldenor.vocay.frontend.privacy

import android.content.Context
import android.util.Log
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp

/**
 * 隐私同意后再 init Facebook / JPush / FirebaseApp。
 */
object VocayPrivacySdkBootstrap {
  private const val PRIVACY_PREFS_NAME = "vocay_privacy_sdk_v1"
  private const val PRIVACY_CONSENTED_KEY = "consented"
  private const val TAG = "VocayPrivacySdk"

  /**
   * These flags are set only after a successful init, or for Firebase and JPush when the class is
   * absent; volatile lets the unlocked first check see writes made inside the lock by other
   * threads.
   */
  @Volatile
  private var facebookSdkReady = false

  @Volatile
  private var jpushReady = false

  @Volatile
  private var firebaseReady = false

  @JvmStatic
  fun isPrivacyConsented(context: Context): Boolean =
    try {
      context.applicationContext
        .getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean(PRIVACY_CONSENTED_KEY, false)
    } catch (e: Exception) {
      Log.w(TAG, "read privacy consent failed", e)
      // Any read failure counts as no consent, so the SDKs stay uninitialized.
      false
    }

  /** 关闭极光自唤醒，并按隐私同意状态设置采集授权；不调用 init */
  @JvmStatic
  fun applyJiguangCollectionAuth(context: Context) {
    val app = context.applicationContext
    // 未同意隐私前关闭自唤醒
    try {
      val method =
        JCollectionAuth::class.java.getMethod(
          "enableAutoWakeup",
          Context::class.java,
          java.lang.Boolean.TYPE,
        )
      // The method is static, so the receiver is null; app and false match the (Context, boolean)
      // signature looked up above.
      method.invoke(null, app, false)
    } catch (_: ClassNotFoundException) {
      // JCore 不在 classpath 时忽略
      return
    } catch (e: Exception) {
      Log.w(TAG, "JCollectionAuth.enableAutoWakeup failed", e)
    }
    // This is also reached when enableAutoWakeup failed with another exception; only a
    // ClassNotFoundException skips setting the auth.
    setJiguangAuth(app, isPrivacyConsented(app))
  }

  fun markPrivacyConsented(context: Context) {
    try {
      // apply() writes to disk asynchronously, but the in-memory prefs update at once, so
      // isPrivacyConsented returns true straight after.
      context.applicationContext
        .getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(PRIVACY_CONSENTED_KEY, true)
        .apply()
    } catch (e: Exception) {
      Log.w(TAG, "persist privacy consent failed", e)
    }
  }

  /** 撤回隐私同意：清除标记并关闭极光采集授权 */
  fun clearPrivacyConsented(context: Context) {
    try {
      context.applicationContext
        .getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .remove(PRIVACY_CONSENTED_KEY)
        .apply()
    } catch (e: Exception) {
      Log.w(TAG, "clear privacy consent failed", e)
    }
    // Auth is revoked even if removing the flag failed; SDKs that are already initialized, and
    // their ready flags, are left unchanged.
    setJiguangAuth(context, false)
  }

  /** 标记同意并初始化各 SDK，多次调用安全 */
  @JvmStatic
  fun ensureSdksAfterPrivacyConsent(context: Context) {
    // The order is flag, then auth, then SDK init; repeated calls redo the flag and auth but skip
    // any SDK whose ready flag is already set.
    markPrivacyConsented(context)
    setJiguangAuth(context, true)
    ensureFacebookSdkInitialized(context)
    ensureFirebaseAppInitialized(context)
    ensureJPushInitialized(context)
  }

  fun setJiguangAuth(context: Context, allowed: Boolean) {
    try {
      val method =
        JCollectionAuth::class.java.getMethod(
          "setAuth",
          Context::class.java,
          java.lang.Boolean.TYPE,
        )
      method.invoke(null, context.applicationContext, allowed)
    } catch (_: ClassNotFoundException) {
      // JCore 不在 classpath 时忽略
    } catch (e: Exception) {
      Log.w(TAG, "JCollectionAuth.setAuth($allowed) failed", e)
    }
  }

  fun ensureFacebookSdkInitialized(context: Context) {
    // The ready flag alone is not enough; FacebookSdk.isInitialized() must also hold to skip.
    if (facebookSdkReady && FacebookSdk.isInitialized()) {
      return
    }
    synchronized(this) {
      if (facebookSdkReady && FacebookSdk.isInitialized()) return
      val app = context.applicationContext
      try {
        val appId = "YOUR_FACEBOOK_APP_ID".trim()
        if (appId.isEmpty()) {
          Log.i(TAG, "Facebook SDK skipped: EXPO_PUBLIC_META_FACEBOOK_APP_ID is empty")
          return
        }
        FacebookSdk.setApplicationId(appId)
        val token = "YOUR_FACEBOOK_CLIENT_TOKEN".trim()
        // A blank token only skips setClientToken; the init continues with the app id alone.
        if (token.isNotEmpty()) {
          FacebookSdk.setClientToken(token)
        }
        // 显式设置 App 名称，取不到 app_name 时用 "vocay"。
        try {
          val strId = app.resources.getIdentifier("app_name", "string", app.packageName)
          // getIdentifier returns 0 when no app_name string exists, which selects the fallback
          // name.
          if (strId != 0) {
            FacebookSdk.setApplicationName(app.getString(strId))
          } else {
            FacebookSdk.setApplicationName("vocay")
          }
        } catch (_: Exception) {
          FacebookSdk.setApplicationName("vocay")
        }
        FacebookSdk.setAutoInitEnabled(true)
        // Each step is guarded, so a retry after partial success does not repeat sdkInitialize or
        // fullyInitialize.
        if (!FacebookSdk.isInitialized()) {
          FacebookSdk.sdkInitialize(app)
        }
        if (!FacebookSdk.isFullyInitialized()) {
          FacebookSdk.fullyInitialize()
        }
        facebookSdkReady = true
        Log.i(TAG, "Facebook SDK initialized after privacy consent")
      } catch (e: Exception) {
        Log.w(TAG, "Facebook SDK init after privacy consent failed", e)
      }
    }
  }

  fun ensureFirebaseAppInitialized(context: Context) {
    if (firebaseReady) {
      return
    }
    synchronized(this) {
      if (firebaseReady) return
      val app = context.applicationContext
      try {
        val existingApps =
          FirebaseApp::class.java
            .getMethod("getApps", Context::class.java)
            .invoke(null, app) as? List<*>
        // A non-empty list, e.g. one app already registered, skips initializeApp but still sets
        // the ready flag; a null cast result is treated as empty.
        if (existingApps.isNullOrEmpty()) {
          FirebaseApp::class.java
            .getMethod("initializeApp", Context::class.java)
            .invoke(null, app)
          Log.i(TAG, "FirebaseApp initialized after privacy consent")
        }
        firebaseReady = true
      } catch (_: ClassNotFoundException) {
        Log.i(TAG, "FirebaseApp class not on classpath; skip")
        firebaseReady = true
      } catch (e: Exception) {
        // firebaseReady stays false, so the next ensure call tries again.
        Log.w(TAG, "FirebaseApp init after privacy consent failed", e)
      }
    }
  }

  fun ensureJPushInitialized(context: Context) {
    if (jpushReady) {
      return
    }
    synchronized(this) {
      if (jpushReady) return
      val app = context.applicationContext
      try {
        JPushInterface::class.java
          .getMethod("init", Context::class.java)
          .invoke(null, app)
        // The flag is set only after init returns; an exception thrown inside init arrives wrapped
        // by reflection, falls to the generic catch, and leaves the flag false.
        jpushReady = true
        Log.i(TAG, "JPush initialized after privacy consent")
      } catch (_: ClassNotFoundException) {
        Log.i(TAG, "JPushInterface class not on classpath; skip")
        jpushReady = true
      } catch (e: Exception) {
        Log.w(TAG, "JPush init after privacy consent failed", e)
      }
    }
  }
}
