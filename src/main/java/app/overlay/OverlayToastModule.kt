package app.overlay

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.PathParser
import androidx.core.widget.TextViewCompat

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.math.min

/**
 * Custom toast that renders ABOVE the React Native view hierarchy.
 *
 * It pulls the current Activity from the Expo modules `appContext`, attaches
 * a plain `View` directly to `activity.windowManager` with
 * `TYPE_APPLICATION`, and tears it down on a handler delay. The window is
 * neither focusable nor touchable.
 *
 * Styling: dark grey (#404347) rounded surface with white text, optionally
 * preceded by a check icon.
 */
class OverlayToastModule : Module() {

  private val mainHandler = Handler(Looper.getMainLooper())
  private var dismissRunnable: Runnable? = null
  private var toastView: View? = null
  private var windowManager: WindowManager? = null

  override fun definition() = ModuleDefinition {
    Name("VocayOverlayToast")

    /**
     * Show an overlay toast above the RN view stack.
     *
     * @param message      The text to display.
     * @param showCheck    Render a check circle to the LEFT of the text.
     * @param durationMs   How long to show the toast (at least 500 ms).
     * @param variant      `"banner"` selects the wider, taller banner layout.
     *
     * Resolves `true` when the toast was attached to the live Activity
     * window, `false` when the module couldn't show the toast (Activity
     * unavailable, finishing or destroyed, or the `WindowManager` add call
     * failed).
     */
    AsyncFunction("show") { message: String, showCheck: Boolean, durationMs: Double, variant: String ->
      showToast(message, showCheck, durationMs.toLong(), variant == "banner")
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("hide") {
      removeToast()
    }.runOnQueue(Queues.MAIN)

    // Clean up if app backgrounds
    OnActivityEntersBackground {
      // removeToast touches views and the window manager, so it is posted to the main looper, as
      // show and hide run on the MAIN queue.
      mainHandler.post { removeToast() }
    }

    OnActivityDestroys {
      mainHandler.post { removeToast() }
    }
  }

  private fun showToast(message: String, showCheck: Boolean, durationMs: Long, banner: Boolean): Boolean {
    // No current Activity means there is no window to attach to; resolve false.
    val activity = appContext.currentActivity ?: return false
    // Adding a view to a finishing or destroyed Activity's window fails, so bail out early.
    if (activity.isFinishing || activity.isDestroyed) return false

    // Only one toast exists at a time. This also cancels the previous dismiss callback, so it
    // cannot fire later and remove the new toast early.
    removeToast()

    val toast = createToastView(activity, message, showCheck, banner)

    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION,
      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
      PixelFormat.TRANSLUCENT,
    )
    // Full width and wrapped height with CENTER places the toast in the vertical middle of the
    // screen.
    params.gravity = Gravity.CENTER
    params.windowAnimations = android.R.style.Animation_Toast
    params.title = message

    val wm = activity.windowManager
    return try {
      // addView can throw, for example when the Activity's window token is no longer valid; the
      // catch resolves false.
      wm.addView(toast, params)
      toastView = toast
      // Keep the manager that added the view so removal goes through the same one.
      windowManager = wm

      // The dismiss delay is the requested duration floored at 500 ms plus a fixed 300 ms, e.g.
      // 200 → 800 ms and 2000 → 2300 ms.
      dismissRunnable = Runnable { removeToast() }
      // Keep the toast up for at least 500 ms.
      mainHandler.postDelayed(dismissRunnable!!, durationMs.coerceAtLeast(500L) + 300L)
      true
    } catch (e: Exception) {
      // addView threw — leave state clean so a future `show` call isn't
      // blocked by a half-attached toastView reference.
      toastView = null
      windowManager = null
      false
    }
  }

  /**
   * Does nothing when no toast is shown or pending, so hide, show and the lifecycle hooks can all
   * call it repeatedly.
   */
  private fun removeToast() {
    val pending = dismissRunnable
    if (pending != null) {
      mainHandler.removeCallbacks(pending)
    }
    dismissRunnable = null
    val view = toastView
    if (view != null) {
      val wm = windowManager
      // Fields are cleared before the removal attempt, so state is reset even if
      // removeViewImmediate throws.
      toastView = null
      windowManager = null
      try {
        // Views whose window is already gone are not detached again. The parent, not
        // isAttachedToWindow, tells: a window added moments ago is not attached until its first
        // layout pass.
        if (view.parent != null && wm != null) {
          wm.removeViewImmediate(view)
        }
      } catch (e: Exception) {
        // The window may already be gone; nothing left to clean up.
      }
    }
  }

  companion object {
    // Background colour of the toast surface; also the fill of the check glyph.
    val TOAST_BACKGROUND_COLOR: Int = Color.parseColor("#404347")

    private const val TOAST_HORIZONTAL_PADDING_DP = 12
    private const val TOAST_VERTICAL_PADDING_DP = 8
    private const val TOAST_CORNER_RADIUS_DP = 8
    private const val TOAST_TEXT_SIZE_SP = 14f
    private const val TOAST_SIDE_MARGIN_DP = 20

    // Banner layout: fixed-width rounded card, taller than the plain toast.
    private const val BANNER_MAX_WIDTH_DP = 295
    private const val BANNER_MIN_HEIGHT_DP = 72
    private const val BANNER_PADDING_H_DP = 12
    private const val BANNER_PADDING_V_DP = 8
    private const val BANNER_CORNER_RADIUS_DP = 8

    /**
     * toInt truncates, e.g. 14 dp at density 1.75 gives 24.5, which becomes 24 px.
     */
    fun dpToPx(context: Context, dp: Int): Int {
      return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics,
      ).toInt()
    }
  }

  /**
   * System-UI sans-serif Medium (weight 500).
   */
  private val toastTypeface: Typeface
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      /**
       * The weight-based create overload needs API 28. Older versions fall back to the named
       * medium family.
       */
      Typeface.create(Typeface.DEFAULT, 500, false)
    else
      Typeface.create("sans-serif-medium", Typeface.NORMAL)

  /**
   * A white circle with a check glyph cut out in the toast surface colour.
   *
   * The path coordinates are authored in a 12x12 box and scaled to the
   * rendered size via `Matrix.setScale` in `onDraw`.
   */
  private class ToastCheckView(context: Context) : View(context) {
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = TOAST_BACKGROUND_COLOR
      style = Paint.Style.FILL
    }

    // Check outline, filled with the even-odd rule.
    private val checkPath: Path = PathParser.createPathFromPathData(
      "M10.3296 3.74329C10.4241 3.84231 10.4214 3.99885 10.3235 4.09453L4.98137 9.32063C4.88088 9.41894 4.71911 9.41509 4.62341 9.31211L1.66804 6.13183C1.57489 6.0316 1.57963 5.8751 1.67868 5.78069L2.23831 5.24723C2.33915 5.15111 2.4991 5.15596 2.59394 5.25801L4.84092 7.67598L9.43977 3.17706C9.53936 3.07964 9.69936 3.08241 9.79551 3.18323L10.3296 3.74329Z",
    ).apply { fillType = Path.FillType.EVEN_ODD }

    // Scratch path reused every onDraw so we don't allocate a Path per frame.
    private val scaledPath = Path()
    private val scaleMatrix = Matrix()

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      val w = width.toFloat()
      val h = height.toFloat()

      val cx = w / 2f
      val cy = h / 2f
      // Circle fills the view; radius derived from the actual dimensions.
      canvas.drawCircle(cx, cy, min(w, h) / 2f, circlePaint)

      // Scale from the 12x12 authoring box to whatever width/height the view
      // actually got.
      scaleMatrix.reset()
      // X and Y are scaled separately. The view is laid out at 14x14 dp, so both factors match,
      // e.g. 42 px / 12 = 3.5.
      scaleMatrix.setScale(w / 12f, h / 12f)
      scaledPath.reset()
      // Transforming into scaledPath leaves checkPath in 12x12 units, so repeated draws never
      // compound the scale.
      checkPath.transform(scaleMatrix, scaledPath)
      canvas.drawPath(scaledPath, checkPaint)
    }

  }

  private fun createToastView(
    activity: Activity,
    message: String,
    showCheck: Boolean,
    banner: Boolean,
  ): View {
    val screenWidth = activity.resources.displayMetrics.widthPixels

    // Plain FrameLayout wrapper; its horizontal padding keeps the surface
    // away from the screen edges.
    val toast = FrameLayout(activity).apply {
      setPadding(
        dpToPx(activity, TOAST_SIDE_MARGIN_DP), 0,
        dpToPx(activity, TOAST_SIDE_MARGIN_DP), 0,
      )
      // TalkBack announces the message through a polite live region without
      // stealing focus from whatever the user is currently interacting with.
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
      contentDescription = message
      accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    val bannerWidthPx = if (banner) {
      // Width is 295 dp capped by the screen minus both side paddings. At density 2 on a 320 dp
      // screen: 640 − 80 = 560 px, which is below 590 px, so 560 px.
      min(dpToPx(activity, BANNER_MAX_WIDTH_DP), screenWidth - dpToPx(activity, TOAST_SIDE_MARGIN_DP) * 2)
    } else {
      // WRAP_CONTENT is passed as the row width, so one FrameLayout.LayoutParams call serves both
      // layouts.
      FrameLayout.LayoutParams.WRAP_CONTENT
    }

    val row = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      background = GradientDrawable().apply {
        setColor(TOAST_BACKGROUND_COLOR)
        cornerRadius = dpToPx(activity, if (banner) BANNER_CORNER_RADIUS_DP else TOAST_CORNER_RADIUS_DP).toFloat()
      }
      val hPad = if (banner) BANNER_PADDING_H_DP else TOAST_HORIZONTAL_PADDING_DP
      val vPad = if (banner) BANNER_PADDING_V_DP else TOAST_VERTICAL_PADDING_DP
      setPadding(
        dpToPx(activity, hPad), dpToPx(activity, vPad),
        dpToPx(activity, hPad), dpToPx(activity, vPad),
      )
      // Plain toasts are at least 36 dp tall.
      minimumHeight = dpToPx(activity, if (banner) BANNER_MIN_HEIGHT_DP else 36)
      // Banners with a check are top-aligned so the check stays beside the
      // first line; other banners centre their content; plain toasts centre
      // vertically.
      gravity = when {
        banner && showCheck -> Gravity.TOP or Gravity.START
        banner -> Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        else -> Gravity.CENTER_VERTICAL
      }
    }

    // Line height of the label; the check icon's frame uses the same height.
    val lineHeightDp = if (banner) 28 else 20

    // Optional ✓ icon, centred in a frame one text line tall.
    if (showCheck) {
      val iconWrapper = FrameLayout(activity).apply {
        // Frame height equals the label line height, so the centred 14 dp check lines up with the
        // first text line.
        layoutParams = LinearLayout.LayoutParams(
          dpToPx(activity, 14), dpToPx(activity, lineHeightDp),
        ).apply {
          marginEnd = dpToPx(activity, 6)
        }
      }
      iconWrapper.addView(
        ToastCheckView(activity),
        FrameLayout.LayoutParams(
          dpToPx(activity, 14), dpToPx(activity, 14),
          Gravity.CENTER,
        ),
      )
      row.addView(iconWrapper)
    }

    // Label — ellipsized after 3 lines. Centred for banners without a check,
    // start-aligned otherwise.
    val label = TextView(activity).apply {
      text = message
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, TOAST_TEXT_SIZE_SP)
      letterSpacing = 0.02f
      typeface = toastTypeface
      maxLines = 3
      ellipsize = TextUtils.TruncateAt.END
      includeFontPadding = false
      gravity = if (banner && !showCheck) Gravity.CENTER_HORIZONTAL else Gravity.START
      // Matches lineHeightDp so text lines and the icon frame share one height.
      TextViewCompat.setLineHeight(this, dpToPx(activity, lineHeightDp))
    }
    val labelParams = if (banner) {
      // weight=1 so the label fills leftover row width and its gravity
      // centres the text within the banner.
      LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    } else {
      // Plain toasts wrap the text, so the row shrinks to its content.
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
      )
    }
    row.addView(label, labelParams)

    val rowParams = FrameLayout.LayoutParams(
      bannerWidthPx, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL,
    )
    toast.addView(row, rowParams)

    return toast
  }

}
