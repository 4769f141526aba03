/*
 * Calls the streak notification module and reads the shadowed notification and alarm managers to
 * check reminders. These include immediate plain and rich notifications, repeating and dated
 * alarms, replacement of plain reminders by rich ones, every cancel path, and the badge broadcast,
 * which needs consent. Alarms fire when the main looper's clock passes their trigger time.
 */
package streak.notifications

import ai.peldenor.vocay.frontend.MainActivity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class StreakNotificationTest {
  private val app get() = AppHarness.app
  private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val nm get() = shadowOf(manager)
  private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
  private val plain = mapOf("title" to "Go", "body" to "Practise", "reminderType" to "daily")
  private val rich = mapOf("streakCount" to 7.0, "deadlineMs" to 5e6, "subtitle" to "Keep it", "reminderType" to "rich")

  @Before fun setUp() {
    // With auto-scheduling on, Robolectric fires each alarm when the looper clock reaches it, so
    // advance drives the scheduled reminders.
    ShadowAlarmManager.setAutoSchedule(true)
    AppHarness.launch()
  }

  private fun call(fn: String, arg: Any?) = AppHarness.call("VocayStreakNotification", fn, arg).value
  private fun advance(seconds: Long) = ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)
  /**
   * Each pair is a shown notification's title and its channel id.
   */
  private fun shown() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.channelId }

  @Test fun presentsReminderNow() {
    // A blank channelName falls back to the "Streak reminders" channel, while the system variant
    // uses the given name. reminderType travels in the tap intent that opens MainActivity, and a
    // missing body or reminderType fails.
    assertEquals(true, call("presentReminderNow", plain + ("channelName" to " ")))
    assertEquals(true, call("presentSystemReminderNow", plain + mapOf("channelName" to "Mine", "reminderType" to "x")))
    assertEquals(setOf("Go" to "Streak reminders", "Go" to "Mine"), shown().toSet())
    val n = nm.allNotifications.first { it.channelId == "Mine" }
    assertEquals("Practise", n.extras.getString(Notification.EXTRA_TEXT))
    val tap = shadowOf(n.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component!!.className)
    assertEquals("x", tap.getStringExtra("reminderType"))
    assertEquals(false, call("presentReminderNow", plain - "body"))
    assertEquals(false, call("presentSystemReminderNow", plain - "reminderType"))
  }

  @Test fun titleFallsBackToSenderName() {
    // A blank title falls back to senderName. An empty title with no senderName fails and shows
    // nothing.
    assertEquals(true, call("presentReminderNow", plain + mapOf("title" to " ", "senderName" to "Ann")))
    assertEquals(false, call("presentReminderNow", plain + ("title" to "")))
    assertEquals(listOf("Ann" to "Streak reminders"), shown())
  }

  @Test fun presentsRichReminderNow() {
    // streakCount 7 becomes the title "7-day streak" and subtitle becomes the text, and without a
    // subtitle the call fails. deadlineMs sets the notification time, and the chronometer counts
    // down to it.
    assertEquals(true, call("presentRichReminderNow", rich))
    assertEquals(false, call("presentRichReminderNow", rich - "subtitle"))
    val n = nm.allNotifications[0]
    assertEquals(listOf("7-day streak" to "Streak rich reminders"), shown())
    assertEquals("Keep it", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(5_000_000L, n.`when`)
    assertEquals(true, n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
  }

  @Test fun repeatingReminderFiresEveryInterval() {
    // With a 30 s interval the first reminder comes at 30 s and another 30 s later, even after
    // cancelAll. Without intervalSeconds the interval is 60,000 ms.
    assertEquals(true, call("scheduleRepeatingReminder", plain + ("intervalSeconds" to 30.0)))
    advance(29)
    assertEquals(0, nm.size())
    advance(1)
    assertEquals(listOf("Go" to "Streak reminders"), shown())
    manager.cancelAll()
    advance(30)
    assertEquals(1, nm.size())
    call("scheduleRepeatingReminder", plain)
    assertEquals(60_000L, alarms.single().interval)
  }

  @Test fun dateReminderFiresOncePerIdentifier() {
    val now = System.currentTimeMillis().toDouble()
    fun date(id: String, inSeconds: Int, title: String) =
      call("scheduleDateReminder", plain + mapOf("identifier" to id, "fireDateMs" to now + inSeconds * 1000, "title" to title))
    // Reusing identifier "a" replaces its alarm, so only two alarms remain. After 1200 s only A2
    // has fired, since B is due at 1800. cancelReminders then removes b and the new c.
    assertEquals(true, date("a", 600, "A1"))
    date("a", 1200, "A2")
    date("b", 1800, "B")
    assertEquals(2, alarms.size)
    advance(1200)
    assertEquals(listOf("A2" to "Streak reminders"), shown())
    date("c", 600, "C")
    call("cancelReminders", mapOf<String, Any>())
    assertEquals(0, alarms.size)
  }

  @Test fun richRepeatingReplacesPlainReminders() {
    call("scheduleRepeatingReminder", plain)
    call("presentReminderNow", plain)
    // Scheduling the rich repeater cancels the plain alarm and the shown plain notification,
    // leaving one alarm every 10,000 ms.
    assertEquals(true, call("scheduleRichRepeatingReminder", rich + ("intervalSeconds" to 10.0)))
    assertEquals(0, nm.size())
    assertEquals(10_000L, alarms.single().interval)
    advance(10)
    assertEquals(listOf("7-day streak" to "Streak rich reminders"), shown())
  }

  @Test fun cancelsEveryReminder() {
    // Each of the three cancel functions must clear all three alarms (rich repeating, plain
    // repeating and dated) and both shown notifications.
    for (fn in listOf("cancelReminders", "cancelRichReminders", "cancelAllStreakNotifications")) {
      call("scheduleRichRepeatingReminder", rich)
      call("scheduleRepeatingReminder", plain)
      call("scheduleDateReminder", plain + mapOf("identifier" to "a", "fireDateMs" to 9e12))
      call("presentReminderNow", plain)
      call("presentRichReminderNow", rich)
      assertEquals(3, alarms.size)
      call(fn, mapOf<String, Any>())
      assertEquals(fn, 0, alarms.size + nm.size())
    }
  }

  @Test fun badgeCountNeedsConsent() {
    // Without consent the call fails. After consent, a negative count is sent as 0.
    assertEquals(false, call("setAppIconBadgeCount", 3.0))
    AppHarness.call("VocayPrivacyBootstrap", "markPrivacyConsented")
    for (count in listOf(3.0, -3.0, 0.0)) assertEquals(true, call("setAppIconBadgeCount", count))
    val badges = shadowOf(app).broadcastIntents.filter { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
    assertEquals(listOf(3, 0, 0), badges.map { it.getIntExtra("badge_count", -1) })
  }
}
