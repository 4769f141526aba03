package streak.notifications

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import streak.notifications.ReminderAlarmReceiver.Companion.ACTION_DATE
import streak.notifications.ReminderAlarmReceiver.Companion.alarms
import streak.notifications.ReminderAlarmReceiver.Companion.broadcast

/**
 * Plain reminders that fire once at a date, one alarm per identifier. The identifiers are kept in
 * preferences so cancel finds every one scheduled, also after a restart.
 */
object DateReminders {
  private const val PREFS = "streak_date_reminders"
  private const val IDS = "identifiers"

  fun schedule(
    ctx: Context,
    identifier: String,
    title: String,
    body: String,
    channelName: String,
    reminderType: String,
    fireDateMs: Long,
  ): Boolean {
    val intent = ReminderAlarmReceiver.plain(alarm(identifier), title, body, channelName, reminderType)
    // The date becomes elapsed time, the clock the other reminder alarms use.
    val triggerAt = SystemClock.elapsedRealtime() + (fireDateMs - System.currentTimeMillis())
    alarms(ctx).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, broadcast(ctx, intent))
    prefs(ctx).edit().putStringSet(IDS, identifiers(ctx) + identifier).apply()
    return true
  }

  fun cancel(ctx: Context) {
    identifiers(ctx).forEach { alarms(ctx).cancel(broadcast(ctx, alarm(it))) }
    prefs(ctx).edit().remove(IDS).apply()
  }

  private fun alarm(identifier: String) = Intent(ACTION_DATE, Uri.fromParts("streak-date", identifier, null))

  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun identifiers(ctx: Context): Set<String> = prefs(ctx).getStringSet(IDS, null).orEmpty()
}
