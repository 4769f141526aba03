package badge

import android.content.Context
import android.content.Intent

/** The count on the launcher icon, through the badge broadcast that launchers read. */
object AppBadge {
  fun set(ctx: Context, count: Int) {
    val launchActivity = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.component?.className
    ctx.sendBroadcast(
      Intent("android.intent.action.BADGE_COUNT_UPDATE")
        .putExtra("badge_count", count)
        .putExtra("badge_count_package_name", ctx.packageName)
        .putExtra("badge_count_class_name", launchActivity),
    )
  }

  fun clear(ctx: Context) = set(ctx, 0)
}
