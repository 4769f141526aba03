package streak.notifications

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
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
    val intervalMs = (intervalSeconds * 1000).toLong()
    val intent = ReminderAlarmReceiver.plain(Intent(ACTION_REPEATING), title, body, channelName, reminderType)
    alarms(ctx).setRepeating(
      AlarmManager.ELAPSED_REALTIME_WAKEUP,
      SystemClock.elapsedRealtime() + intervalMs,
      intervalMs,
      broadcast(ctx, intent),
    )
    return true
  }

  fun cancel(ctx: Context) = alarms(ctx).cancel(broadcast(ctx, Intent(ACTION_REPEATING)))
}
