/*
 * Schedules and cancels the one repeating plain reminder. Alarms differ only by action and data,
 * so a new schedule replaces the old one.
 */
package streak.notifications

import android.content.Context
import android.content.Intent
import streak.notifications.ReminderAlarmReceiver.Companion.ACTION_REPEATING
import streak.notifications.ReminderAlarmReceiver.Companion.alarms
import streak.notifications.ReminderAlarmReceiver.Companion.broadcast

/** The plain reminder, repeated every interval from now; one such alarm at a time. */
object RepeatingReminders {
  fun schedule(
    ctx: Context,
    title: String,
    body: String,
    channelName: String,
    reminderType: String,
    intervalSeconds: Double,
  ): Boolean {
    val intent = ReminderAlarmReceiver.plain(Intent(ACTION_REPEATING), title, body, channelName, reminderType)
    ReminderAlarmReceiver.repeat(ctx, intent, intervalSeconds)
    return true
  }

  /**
   * A bare intent with the same action matches the scheduled alarm, as extras are not compared.
   */
  fun cancel(ctx: Context) = alarms(ctx).cancel(broadcast(ctx, Intent(ACTION_REPEATING)))
}
