/*
 * Builds the rich reminder as one repeating alarm. schedule packs the streak count, deadline,
 * subtitle and type into an ACTION_RICH intent through ReminderAlarmReceiver.rich and hands it to
 * repeat. cancel passes alarms(ctx).cancel the broadcast built from a bare ACTION_RICH intent.
 */
package streak.notifications

import android.content.Context
import android.content.Intent
import streak.notifications.ReminderAlarmReceiver.Companion.ACTION_RICH
import streak.notifications.ReminderAlarmReceiver.Companion.alarms
import streak.notifications.ReminderAlarmReceiver.Companion.broadcast

/** The rich reminder, repeated every interval from now; one such alarm at a time. */
object RichRepeatingReminders {
  fun schedule(
    context: Context,
    streakCount: Int,
    deadlineAtMs: Long,
    subtitle: String,
    reminderType: String,
    intervalSeconds: Double,
  ) {
    val intent = ReminderAlarmReceiver.rich(Intent(ACTION_RICH), streakCount, deadlineAtMs, subtitle, reminderType)
    ReminderAlarmReceiver.repeat(context, intent, intervalSeconds)
  }

  fun cancel(ctx: Context) = alarms(ctx).cancel(broadcast(ctx, Intent(ACTION_RICH)))
}
