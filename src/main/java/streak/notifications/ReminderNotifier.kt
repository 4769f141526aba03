package streak.notifications

import ai.peldenor.vocay.frontend.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle

/** Posts the plain streak reminders: one per reminder type, on the channel of the given name. */
object ReminderNotifier {
  const val EXTRA_REMINDER_TYPE = "reminderType"
  private const val TAG = "streak.reminder"

  /** The channel's id is its name, so present finds it from the same name. */
  fun ensureChannel(ctx: Context, channelName: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    manager(ctx).createNotificationChannel(
      NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT),
    )
  }

  fun present(ctx: Context, title: String, body: String, channelName: String, reminderType: String) {
    val notification = builder(ctx, channelName, reminderType)
      .setContentTitle(title)
      .setContentText(body)
      .build()
    manager(ctx).notify(TAG, reminderType.hashCode(), notification)
  }

  /** Removes the plain reminders only; the rich one stays. */
  fun clear(ctx: Context) {
    val manager = manager(ctx)
    manager.activeNotifications.filter { it.tag == TAG }.forEach { manager.cancel(it.tag, it.id) }
  }

  fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /** A reminder on [channelId] whose tap opens the app's launch activity with the reminder type. */
  fun builder(ctx: Context, channelId: String, reminderType: String): Notification.Builder {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(ctx, channelId)
    } else {
      Notification.Builder(ctx)
    }
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
      ?.putExtra(EXTRA_REMINDER_TYPE, reminderType)
    if (launch != null) {
      builder.setContentIntent(
        PendingIntent.getActivity(
          ctx,
          reminderType.hashCode(),
          launch,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ),
      )
    }
    return builder
      .setSmallIcon(R.drawable.ic_stat_reminder)
      .setAutoCancel(true)
      .addExtras(Bundle().apply { putString(EXTRA_REMINDER_TYPE, reminderType) })
  }
}
