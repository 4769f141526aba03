/*
 * Turns a fired reminder alarm back into a notification. The schedulers build intents through
 * plain or rich and broadcast, and onReceive reads the same extras back. The action chooses the
 * form: the rich action goes to RichReminders, and every other action goes to ReminderNotifier on
 * the channel named in the intent.
 */
package streak.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Receives the reminder alarms and presents the reminder each one carries. */
class ReminderAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // An intent without a reminder type is dropped; plain and rich both always put one.
    val type = intent.getStringExtra(EXTRA_TYPE) ?: return
    // Repeating and date alarms both take the plain path.
    if (intent.action == ACTION_RICH) {
      // Missing extras fall back to 0 and an empty subtitle.
      RichReminders.present(
        context,
        intent.getIntExtra(EXTRA_STREAK, 0),
        intent.getLongExtra(EXTRA_DEADLINE, 0L),
        intent.getStringExtra(EXTRA_SUBTITLE).orEmpty(),
        type,
      )
    } else {
      val channel = intent.getStringExtra(EXTRA_CHANNEL).orEmpty()
      // The channel is ensured first, since present posts on a channel whose id is this name.
      ReminderNotifier.ensureChannel(context, channel)
      ReminderNotifier.present(
        context,
        intent.getStringExtra(EXTRA_TITLE).orEmpty(),
        intent.getStringExtra(EXTRA_BODY).orEmpty(),
        channel,
        type,
      )
    }
  }

  companion object {
    const val ACTION_REPEATING = "streak.notifications.REPEATING"
    const val ACTION_DATE = "streak.notifications.DATE"
    const val ACTION_RICH = "streak.notifications.RICH"
    /**
     * Shares ReminderNotifier's key, so the alarm and the notification's launch intent carry the
     * type under one name.
     */
    private const val EXTRA_TYPE = ReminderNotifier.EXTRA_REMINDER_TYPE
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_BODY = "body"
    private const val EXTRA_CHANNEL = "channelName"
    private const val EXTRA_STREAK = "streakCount"
    private const val EXTRA_DEADLINE = "deadlineMs"
    private const val EXTRA_SUBTITLE = "subtitle"

    fun alarms(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Fires [intent] every interval, the first time one interval from now. */
    fun repeat(ctx: Context, intent: Intent, intervalSeconds: Double) {
      // Seconds become whole milliseconds, truncated: 1.5 gives 1500.
      val intervalMs = (intervalSeconds * 1000).toLong()
      alarms(ctx).setRepeating(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + intervalMs,
        intervalMs,
        broadcast(ctx, intent),
      )
    }

    /** The alarm's broadcast; alarms are told apart by the intent's action and data, not extras. */
    fun broadcast(ctx: Context, intent: Intent): PendingIntent = PendingIntent.getBroadcast(
      ctx,
      0,
      intent.setClass(ctx, ReminderAlarmReceiver::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    /**
     * Used by the repeating and date schedulers; rich writes the type under the same key.
     */
    fun plain(intent: Intent, title: String, body: String, channelName: String, reminderType: String): Intent =
      intent.putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_BODY, body)
        .putExtra(EXTRA_CHANNEL, channelName)
        .putExtra(EXTRA_TYPE, reminderType)

    fun rich(intent: Intent, streakCount: Int, deadlineMs: Long, subtitle: String, reminderType: String): Intent =
      intent.putExtra(EXTRA_STREAK, streakCount)
        .putExtra(EXTRA_DEADLINE, deadlineMs)
        .putExtra(EXTRA_SUBTITLE, subtitle)
        .putExtra(EXTRA_TYPE, reminderType)
  }
}
