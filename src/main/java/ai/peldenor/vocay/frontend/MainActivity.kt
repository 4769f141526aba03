/*
 * Hosts the React Native root and adds recovery and diagnostics around the Android lifecycle.
 * onCreate sets grace deadlines and uses a process-wide create count to decide whether a recreated
 * Activity should restart the process. onResume hides the splash on later resumes, delivers a
 * stored auth-return link, and schedules two things: a delayed window check that may relaunch the
 * process, and repeated ACTION_CANCEL dispatches that reset touch state. onNewIntent trims
 * auth-return links to a few query parameters before handing them to React, start and stop resume
 * or pause every WebView in the window, and touch-down events can dump large views when the
 * VocayTouch tag is enabled at DEBUG.
 */
package ai.peldenor.vocay.frontend

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  /**
   * Set by onPause and cleared by onResume and onStop, so in onResume it is true only when the
   * Activity was paused but never stopped.
   */
  private var paused = false
  /**
   * Holds a trimmed auth-return URL waiting for delivery; while it is set, onNewIntent leaves the
   * stored intent alone.
   */
  private var pendingAuthUrl: String? = null
  /**
   * These are uptime deadlines set in every onCreate: touch recovery is skipped for the first 3 s
   * and the relaunch check for the first 8 s.
   */
  private var bootstrapGraceUntil: Long = 0L
  private var coldStartGraceUntil: Long = 0L
  /**
   * Becomes true on the first window focus after each create; the relaunch check never restarts
   * the process while it is false.
   */
  private var windowFocusEstablished = false
  private var pendingRelaunch: Runnable? = null
  /**
   * True from onCreate until the end of the next onResume, marking that resume as the one that
   * must not hide the splash.
   */
  private var recreateBootstrap = true

  override fun onCreate(savedInstanceState: Bundle?) {
    recreateBootstrap = true
    windowFocusEstablished = false
    bootstrapGraceUntil = SystemClock.uptimeMillis() + 3000L
    coldStartGraceUntil = SystemClock.uptimeMillis() + 8000L
    // createCount lives in the companion, so a value above 1 means an earlier MainActivity was
    // created in this same process.
    createCount++
    val isActivityRecreate = (createCount > 1)
    Log.d(
      TAG,
      "[VocaySplash] onCreate pid=${Process.myPid()} activityCreateCount=$createCount recreateBootstrap=$isActivityRecreate launcher=${isLauncherIntent(intent)}",
    )
    // A second create in the same process that came neither from the launcher nor with saved state
    // restarts the process; super.onCreate still runs first because the framework requires it
    // before returning.
    if (isActivityRecreate && !isLauncherIntent(intent) && savedInstanceState == null) {
      Log.d(
        TAG,
        "[VocaySplash] non-launcher recreate (no saved state) → relaunch clean (pid=${Process.myPid()})",
      )
      super.onCreate(null)
      relaunchProcess()
      return
    }
    if (isActivityRecreate) {
      Log.d(TAG, "[VocaySplash] launcher reopen after activity death → soft bootstrap (skip process kill)")
      // Reset the create count as if this were the first create.
      createCount = 1
    }
    SplashScreenManager.registerOnActivity(this)
    // Null is passed even when savedInstanceState exists, so no saved view state is restored.
    super.onCreate(null)
    applyOrientation()
  }

  override fun onResume() {
    super.onResume()
    emitPendingUrl()
    val processResumeCount = ++resumeCount
    val lifecycleResumeAfterPause = paused
    paused = false
    val isBootstrapResume = recreateBootstrap
    // Example: a cold start gives count 1 with bootstrap true, so the splash stays; returning from
    // the background gives count 2 with bootstrap false, so hide() runs; a soft re-create has
    // count above 1 but bootstrap true, so the splash still stays.
    if (processResumeCount > 1 && !isBootstrapResume) {
      Log.d(TAG, "[VocaySplash] onResume processResumeCount=$processResumeCount → SplashScreenManager.hide() (safety net)")
      SplashScreenManager.hide()
    } else if (isBootstrapResume) {
      Log.d(TAG, "[VocaySplash] onResume skip splash hide (Activity recreate bootstrap, count=$processResumeCount)")
    } else {
      Log.d(TAG, "[VocaySplash] onResume cold start count=$processResumeCount")
    }
    recreateBootstrap = false
    // A resume after onPause without onStop skips the delayed relaunch check; any other resume
    // schedules it.
    recoverWindow("onResume", lifecycleResumeAfterPause)
    scheduleTouchRecovery("onResume")
  }

  override fun onPause() {
    // A pending relaunch check is dropped so it cannot restart the process while the Activity is
    // paused.
    pendingRelaunch?.let { callback ->
      window?.decorView?.removeCallbacks(callback)
    }
    pendingRelaunch = null
    paused = true
    super.onPause()
  }

  override fun onStart() {
    super.onStart()
    setWebViewsActive(true, "onStart")
  }

  override fun onStop() {
    // Clearing the flag here makes a resume that follows a stop count as a full return, so
    // recoverWindow schedules its check.
    paused = false
    setWebViewsActive(false, "onStop")
    super.onStop()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      windowFocusEstablished = true
      scheduleTouchRecovery("onWindowFocusChanged")
    }
    if (Log.isLoggable(VocayTouchDiagnosticsTag, Log.DEBUG)) {
      Log.d(
        VocayTouchDiagnosticsTag,
        "onWindowFocusChanged hasFocus=$hasFocus processResumeCount=$resumeCount",
      )
    }
  }

  override fun onNewIntent(intent: Intent) {
    // An auth-return link is delivered directly and then again through emitPendingUrl, by
    // whichever of onResume or the posted call reaches the stored URL first.
    val oauthReturn = buildAuthReturnUrl(intent)
    if (oauthReturn != null) {
      pendingAuthUrl = oauthReturn
      val routeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(oauthReturn))
      setIntent(routeIntent)
      Log.d(TAG, "[VocayApple] captured return hasQuery=${oauthReturn.contains('?')}")
      super.onNewIntent(routeIntent)
      window?.decorView?.post { emitPendingUrl() }
      return
    }
    // While an auth URL is pending, other intents do not overwrite getIntent(), so the auth route
    // stays readable until it is emitted.
    if (pendingAuthUrl == null) {
      setIntent(intent)
    }
    super.onNewIntent(intent)
  }

  /** 把暂存的 apple-auth 回跳 URL 重新投递给 onNewIntent（post 一次，400ms 后再一次）。 */
  private fun emitPendingUrl() {
    val url = pendingAuthUrl ?: return
    // The URL is cleared before delivery so a second caller finds nothing to emit.
    pendingAuthUrl = null
    val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    setIntent(viewIntent)
    Log.d(TAG, "[VocayApple] emit hasQuery=${url.contains('?')}")
    // super@MainActivity bypasses this class's onNewIntent, so the URL is not parsed and stored
    // again.
    val deliver = Runnable { super@MainActivity.onNewIntent(viewIntent) }
    val decorView = window?.decorView
    if (decorView != null) {
      // Both posts reuse the same Runnable, so the same intent reaches React twice; without a
      // decor view it is delivered once, synchronously.
      decorView.post(deliver)
      decorView.postDelayed(deliver, 400L)
    } else {
      deliver.run()
    }
  }

  /**
   * Instrumentation that walks the decor view hierarchy on ACTION_DOWN.
   *
   * 按缩进打印大节点的类名、尺寸、位置、alpha、可见性、clickable 以及是否包含按下点，
   * 用于排查拦截触摸的浮层。
   *
   * --- 筛选门槛 ---
   *   - 节点面积 >= screenArea * 0.9        → 只抓"几乎全屏"的大节点
   *
   * --- 安全上限 ---
   *   - maxNodes = 600
   *   - maxDepth = 24
   *
   * --- DEBUG 门禁 ---
   *   调用方需要先判断 Log.isLoggable("VocayTouch", Log.DEBUG)，否则不会调用本方法。
   */
  private fun dumpOverlay(rawX: Float, rawY: Float) {
    val decor = window?.decorView ?: return
    val screenW = decor.width
    val screenH = decor.height
    if (screenW == 0 || screenH == 0) return
    // Long keeps the product from overflowing Int; for example, a 1080x2400 decor gives 2,592,000
    // px², so the threshold below is 2,332,800.
    val screenArea = screenW.toLong() * screenH
    // 只打印面积 >= 90% 屏幕的节点。
    val slopArea = screenArea * 9 / 10

    Log.d(
      VocayTouchDiagnosticsTag,
      "---- overlay dump (screen ${screenW}x$screenH, down @ ($rawX,$rawY)) ----",
    )
    val loc = IntArray(2)
    // IntArray(1) 当成可变计数器，在递归里递增。
    val counter = IntArray(1)
    dumpTouchTargets(counter, slopArea, maxNodes = 600, maxDepth = 24, loc, rawX, rawY, decor, 0, 0)
    Log.d(VocayTouchDiagnosticsTag, "---- overlay dump end (nodes=${counter[0]}) ----")
  }

  /**
   * 递归遍历 view 树，把面积达到阈值的节点缩进打印出来。
   *
   * @param counter `IntArray(1)` 节点计数器（与 maxNodes 比较）
   * @param area    面积下限（px²）
   * @param loc     复用的 2-int 屏幕坐标数组
   */
  private fun dumpTouchTargets(
    counter: IntArray,
    area: Long,
    maxNodes: Int,
    maxDepth: Int,
    loc: IntArray,
    rawX: Float,
    rawY: Float,
    view: View,
    depth: Int,
    index: Int,
  ) {
    // The counter is shared across the whole walk, so maxNodes limits visited views, not printed
    // ones; views beyond maxDepth are skipped along with their subtrees.
    if (counter[0] >= maxNodes) return
    if (depth > maxDepth) return
    counter[0]++

    val w = view.width
    val h = view.height
    val nodeArea = w.toLong() * h
    // Views below the area threshold are counted but not printed, and their children are still
    // walked.
    if (nodeArea >= area) {
      view.getLocationOnScreen(loc)
      val className = view.javaClass.simpleName.ifEmpty { view.javaClass.name }
      val visibility = when (view.visibility) {
        View.VISIBLE -> "VISIBLE"
        View.INVISIBLE -> "INVISIBLE"
        else -> "GONE"
      }
      val left = loc[0]
      val top = loc[1]
      // Both edges are inclusive; for example, a view at left 0 with width 1080 contains rawX
      // 1080.
      val containsDown = rawX >= left && rawX <= left + w &&
          rawY >= top && rawY <= top + h
      Log.d(
        VocayTouchDiagnosticsTag,
        "  ".repeat(depth.coerceAtMost(maxDepth)) +
            "[d$depth #$index] $className ${w}x$h @(${loc[0]},${loc[1]}) " +
            "alpha=${view.alpha} vis=$visibility " +
            "clickable=${view.isClickable} enabled=${view.isEnabled} " +
            "elev=${view.elevation} containsDown=$containsDown",
      )
    }

    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        dumpTouchTargets(counter, area, maxNodes, maxDepth, loc, rawX, rawY, view.getChildAt(i), depth + 1, i)
        // Once the node limit is reached, the remaining siblings are not visited either.
        if (counter[0] >= maxNodes) return
      }
    }
  }

  /** API 30 及以下：返回时先尝试把任务移到后台，而不是结束 Activity。 */
  override fun invokeDefaultOnBackPressed() {
    // moveTaskToBack(false) succeeds only when this Activity is the task root; when it returns
    // false, the default back handling runs.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }

  /**
   * 只处理 apple-auth 回跳的 [Intent.ACTION_VIEW]，只保留 state/ticket/error 参数；
   * 没有这些参数时原样返回 URL，其余 intent 返回 null。
   */
  private fun buildAuthReturnUrl(intent: Intent): String? {
    val data = intent.data ?: return null
    // The prefix check uses the raw string, while the parameters are read from the parsed Uri.
    val raw = intent.dataString ?: return null
    if (intent.action != Intent.ACTION_VIEW || !raw.startsWith("com.example.app://apple-auth")) {
      return null
    }
    // getQueryParameter decodes each value and Uri.encode re-encodes it, in state, ticket, error
    // order, and every other parameter is dropped; for example, ?error=x&foo=1&state=a b yields
    // ?state=a%20b&error=x.
    val pairs = listOf("state", "ticket", "error").mapNotNull { key ->
      data.getQueryParameter(key)?.let { value -> "$key=${Uri.encode(value)}" }
    }
    val query = pairs.joinToString(separator = "&")
    // With none of the three parameters present, the raw URL is returned unchanged, so any
    // non-null result is an auth-return link.
    return if (query.isEmpty()) raw else "com.example.app://apple-auth?$query"
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object :
              DefaultReactActivityDelegate(
                  this, mainComponentName, fabricEnabled,
              ) {}
      )
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    applyOrientation()
  }

  /** 手机锁竖屏，平板不限制方向（sw600dp 阈值）。 */
  private fun applyOrientation() {
    // For example, smallestScreenWidthDp 411 locks portrait, while 800 leaves the orientation
    // free.
    val orientation = if (resources.configuration.smallestScreenWidthDp < 600) {
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    } else {
      ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    if (requestedOrientation != orientation) {
      requestedOrientation = orientation
    }
  }

  /** 是否是桌面图标启动的 intent（ACTION_MAIN + CATEGORY_LAUNCHER）。 */
  private fun isLauncherIntent(intent: Intent?): Boolean {
    // A null intent has a null action, so it returns false here.
    if (intent?.action != Intent.ACTION_MAIN) return false
    return intent?.categories?.contains(Intent.CATEGORY_LAUNCHER) == true
  }

  private fun setWebViewsActive(active: Boolean, reason: String) {
    var count = 0
    var sample: WebView? = null
    // Each WebView is paused or resumed inside runCatching, so one failure does not stop the rest.
    forEachWebView(window?.decorView) { webView ->
      count++
      sample = webView
      runCatching {
        if (active) webView.onResume() else webView.onPause()
      }
    }
    // pauseTimers and resumeTimers act on all WebViews in the process, so one call on the last
    // WebView found is enough; nothing happens when none exist.
    sample?.let { webView ->
      runCatching {
        if (active) webView.resumeTimers() else webView.pauseTimers()
      }
    }
    if (count > 0) {
      Log.d(TAG, "[VocayWebView] $reason setActive=$active webviews=$count")
    }
  }

  private fun recoverWindow(reason: String, processResumedAfterPause: Boolean) {
    val decor = window?.decorView ?: return
    if (decor.visibility != View.VISIBLE) {
      Log.w(
        TAG,
        "[VocayWindow] decor visibility=${decor.visibility} on $reason → force VISIBLE + relayout (recover stuck window)",
      )
      decor.visibility = View.VISIBLE
      decor.requestLayout()
      decor.invalidate()
    }
    // Any earlier check is cancelled, so at most one is pending.
    pendingRelaunch?.let { callback -> decor.removeCallbacks(callback) }
    pendingRelaunch = null
    if (processResumedAfterPause) {
      Log.d(TAG, "[VocayWindow] skip relaunch after transient overlay ($reason)")
      return
    }
    // Runs 1.2 s later and restarts the process only when all of these hold: the 8 s cold-start
    // grace is over, focus was gained at least once since onCreate, the Activity is not finishing,
    // it has no focus, and its window is not visible.
    val relaunchCheck = Runnable {
      pendingRelaunch = null
      if (SystemClock.uptimeMillis() < coldStartGraceUntil) {
        Log.d(TAG, "[VocayWindow] skip relaunch during cold-start grace ($reason)")
        return@Runnable
      }
      if (!windowFocusEstablished) {
        Log.d(TAG, "[VocayWindow] skip relaunch — window focus never established ($reason)")
        return@Runnable
      }
      val stillDead = !isFinishing && !hasWindowFocus()
      val invisibleWindow = decor.windowVisibility != View.VISIBLE
      if (stillDead && invisibleWindow) {
        Log.w(TAG, "[VocayWindow] window still hidden & unfocused after restore → relaunch clean")
        relaunchProcess()
      }
    }
    pendingRelaunch = relaunchCheck
    decor.postDelayed(relaunchCheck, 1_200L)
  }

  private fun relaunchProcess() {
    Log.d(TAG, "[VocaySplash] Activity recreate → relaunch via RelaunchActivity + kill process")
    // If the relaunch call throws, the current process keeps running; otherwise the Activity
    // finishes and the whole process exits with status 0.
    try {
      RelaunchActivity.relaunch(this)
    } catch (throwable: Exception) {
      Log.w(TAG, "[VocaySplash] relaunch trigger failed; keep current process", throwable)
      return
    }
    finish()
    Runtime.getRuntime().exit(0)
  }

  private fun scheduleTouchRecovery(reason: String) {
    // JS bootstrap 宽限期内跳过；之后分三次（post、+100ms、+400ms）派发 ACTION_CANCEL。
    if (SystemClock.uptimeMillis() < bootstrapGraceUntil) {
      Log.d(TAG, "[VocayTouch] skip touch recovery during JS bootstrap ($reason)")
      return
    }
    val target = findViewById<View>(android.R.id.content) ?: return
    target.post { cancelTouchSequence("$reason/post") }
    target.postDelayed({ cancelTouchSequence("$reason/+100ms") }, 100L)
    target.postDelayed({ cancelTouchSequence("$reason/+400ms") }, 400L)
  }

  private fun cancelTouchSequence(reason: String) {
    // Delayed posts can run after the Activity is finishing or destroyed, and those runs do
    // nothing.
    if (isGone()) return
    val target = findViewById<View>(android.R.id.content) ?: return
    try {
      val now = SystemClock.uptimeMillis()
      // A cancel event tells views in the content tree to abandon any gesture in progress.
      val cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
      target.dispatchTouchEvent(cancel)
      cancel.recycle()
      Log.d(TAG, "Dispatched ACTION_CANCEL ($reason)")
    } catch (error: Exception) {
      Log.w(TAG, "Failed to dispatch cancel ($reason): ${error.message}")
    }
    // Layout and redraw are requested even when the dispatch failed.
    target.requestLayout()
    target.invalidate()
    forceRelayout(target)
  }

  private fun forceRelayout(root: View) {
    root.requestLayout()
    // A fresh counter per call caps each pass at 400 views.
    invalidateTree(IntArray(1), root, depth = 0)
  }

  private fun invalidateTree(counter: IntArray, view: View, depth: Int) {
    // The walk stops below depth 24 or after 400 views, and every ViewGroup on the way also
    // requests layout.
    if (depth > 24 || counter[0] >= 400) return
    counter[0]++
    view.invalidate()
    if (view is ViewGroup) {
      view.requestLayout()
      for (i in 0 until view.childCount) {
        invalidateTree(counter, view.getChildAt(i), depth + 1)
        if (counter[0] >= 400) return
      }
    }
  }

  /**
   * Walks the whole tree with no node or depth limit.
   */
  private fun forEachWebView(root: View?, action: (WebView) -> Unit) {
    if (root == null) return
    if (root is WebView) action(root)
    if (root is ViewGroup) {
      for (i in 0 until root.childCount) {
        forEachWebView(root.getChildAt(i), action)
      }
    }
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // shouldTrace is computed once, so the dump and the result log always come in pairs.
    val shouldTrace = ev.actionMasked == MotionEvent.ACTION_DOWN &&
        Log.isLoggable(VocayTouchDiagnosticsTag, Log.DEBUG)
    if (shouldTrace) {
      // The dump runs before dispatch, so it shows the tree as it was when the touch arrived.
      dumpOverlay(ev.rawX, ev.rawY)
    }
    val handled = super.dispatchTouchEvent(ev)
    if (shouldTrace) {
      Log.d(
        VocayTouchDiagnosticsTag,
        "ACTION_DOWN handled=$handled at (${ev.rawX}, ${ev.rawY})",
      )
    }
    return handled
  }

  /** Activity 正在结束或已销毁。 */
  private fun isGone(): Boolean {
    if (isFinishing) return true
    if (isDestroyed) return true
    return false
  }

  companion object {
    private const val TAG = "MainActivity"
    private const val VocayTouchDiagnosticsTag = "VocayTouch"
    // 跨 Activity 实例存活的进程级计数器（进程重启后归零）。
    var resumeCount = 0
      private set
    private var createCount = 0
  }
}
