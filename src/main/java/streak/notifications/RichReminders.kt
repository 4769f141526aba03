package streak.notifications

import ai.peldenor.vocay.frontend.R
import android.content.Context

/** The rich reminder: the streak count, a subtitle and a countdown to the streak's deadline. */
object RichReminders {
  private const val TAG = "streak.rich"
  private const val ID = 1

  fun ensureChannel(ctx: Context, name: String) = ReminderNotifier.ensureChannel(ctx, name)

  fun present(ctx: Context, streakCount: Int, deadlineMs: Long, subtitle: String, reminderType: String) {
    // Rich reminders always post on their own channel, which may not have been created yet.
    val channel = ctx.getString(R.string.streak_rich_channel)
    ensureChannel(ctx, channel)
    val notification = ReminderNotifier.builder(ctx, channel, reminderType)
      .setContentTitle(ctx.getString(R.string.streak_rich_title, streakCount))
      .setContentText(subtitle)
      .setWhen(deadlineMs)
      .setShowWhen(true)
      .setUsesChronometer(true)
      .setChronometerCountDown(true)
      .build()
    ReminderNotifier.manager(ctx).notify(TAG, ID, notification)
  }

  fun cancel(ctx: Context) = ReminderNotifier.manager(ctx).cancel(TAG, ID)
}
