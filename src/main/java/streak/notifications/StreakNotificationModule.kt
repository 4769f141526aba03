/*
 * Exposes the JS-facing native module "VocayStreakNotification", which turns loosely typed option
 * maps into calls on the reminder helpers for immediate, repeating, dated and rich streak
 * notifications, plus cancellation and the app icon badge. Each function first resolves the
 * application context and reads required fields with safe casts, resolving to false as soon as one
 * is missing or has the wrong type. Plain reminders have their channel ensured before being
 * presented or scheduled. The three cancel functions share cleanUp, and badge updates are gated on
 * a reflective privacy-consent check.
 */
package streak.notifications

import ai.peldenor.vocay.frontend.privacy.VocayPrivacySdkBootstrap
import android.content.Context
import badge.AppBadge
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class StreakNotificationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VocayStreakNotification")

    AsyncFunction("presentReminderNow") { options: Map<String, Any?> ->
      val ctx = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      // A blank or missing title falls back to senderName, which is not itself checked for
      // blankness. If both are absent or are not strings, the call resolves to false. For example,
      // title "" with senderName "Coach" gives the title "Coach".
      val title = (options["title"] as? String)?.takeIf { it.isNotBlank() }
        ?: (options["senderName"] as? String)
        ?: return@AsyncFunction false
      val body = options["body"] as? String ?: return@AsyncFunction false
      val channelName = (options["channelName"] as? String)?.takeIf { it.isNotBlank() } ?: "Streak reminders"
      val reminderType = options["reminderType"] as? String ?: return@AsyncFunction false
      // The channel is ensured before posting because on Android 8 and later a notification sent
      // to a channel that does not exist is not shown.
      ReminderNotifier.ensureChannel(ctx, channelName)
      ReminderNotifier.present(ctx, title, body, channelName, reminderType)
      true
    }

    // Reads the same options and makes the same calls as presentReminderNow.
    AsyncFunction("presentSystemReminderNow") { options: Map<String, Any?> ->
      val ctx = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      val title = (options["title"] as? String)?.takeIf { it.isNotBlank() }
        ?: (options["senderName"] as? String)
        ?: return@AsyncFunction false
      val body = options["body"] as? String ?: return@AsyncFunction false
      val channelName = (options["channelName"] as? String)?.takeIf { it.isNotBlank() } ?: "Streak reminders"
      val reminderType = options["reminderType"] as? String ?: return@AsyncFunction false
      ReminderNotifier.ensureChannel(ctx, channelName)
      ReminderNotifier.present(ctx, title, body, channelName, reminderType)
      true
    }

    AsyncFunction("presentRichReminderNow") { options: Map<String, Any?> ->
      val ctx = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      // Number accepts both integer and floating JS values, and toInt truncates, so 4.9 becomes a
      // streak of 4.
      val streak = (options["streakCount"] as? Number)?.toInt() ?: return@AsyncFunction false
      val deadline = (options["deadlineMs"] as? Number)?.toLong() ?: return@AsyncFunction false
      val subtitle = options["subtitle"] as? String ?: return@AsyncFunction false
      val reminderType = options["reminderType"] as? String ?: return@AsyncFunction false
      RichReminders.present(ctx, streak, deadline, subtitle, reminderType)
      true
    }

    AsyncFunction("scheduleRepeatingReminder") { options: Map<String, Any?> ->
      val ctx = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      val title = (options["title"] as? String)?.takeIf { it.isNotBlank() }
        ?: (options["senderName"] as? String)
        ?: return@AsyncFunction false
      val body = options["body"] as? String ?: return@AsyncFunction false
      val channelName = (options["channelName"] as? String)?.takeIf { it.isNotBlank() } ?: "Streak reminders"
      val reminderType = options["reminderType"] as? String ?: return@AsyncFunction false
      // A missing or non-numeric interval defaults to 60 seconds.
      val intervalSeconds = (options["intervalSeconds"] as? Number)?.toDouble() ?: 60.0

      ReminderNotifier.ensureChannel(ctx, channelName)
      // The promise resolves with whatever RepeatingReminders.schedule returns rather than a fixed
      // true.
      RepeatingReminders.schedule(ctx, title, body, channelName, reminderType, intervalSeconds)
    }

    AsyncFunction("scheduleDateReminder") { options: Map<String, Any?> ->
      val ctx = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      // Unlike the other schedulers, this one requires an identifier, and it takes the title as
      // given, with no senderName fallback.
      val requestId = options["identifier"] as? String ?: return@AsyncFunction false
      val title = options["title"] as? String ?: return@AsyncFunction false
      val body = options["body"] as? String ?: return@AsyncFunction false
      val channelName = (options["channelName"] as? String)?.takeIf { it.isNotBlank() } ?: "Streak reminders"
      val reminderType = options["reminderType"] as? String ?: return@AsyncFunction false
      val fireDateMs = (options["fireDateMs"] as? Number)?.toLong() ?: return@AsyncFunction false

      ReminderNotifier.ensureChannel(ctx, channelName)
      DateReminders.schedule(ctx, requestId, title, body, channelName, reminderType, fireDateMs)
    }

    AsyncFunction("scheduleRichRepeatingReminder") { options: Map<String, Any?> ->
      val ctx = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      val streak = (options["streakCount"] as? Number)?.toInt() ?: return@AsyncFunction false
      val deadline = (options["deadlineMs"] as? Number)?.toLong() ?: return@AsyncFunction false
      val subtitle = options["subtitle"] as? String ?: return@AsyncFunction false
      val reminderType = options["reminderType"] as? String ?: return@AsyncFunction false
      val intervalSeconds = (options["intervalSeconds"] as? Number)?.toDouble() ?: 60.0

      // The rich channel always uses this fixed name, and any channelName option is not read.
      RichReminders.ensureChannel(ctx, "Streak rich reminders")
      // Cancel the plain repeating reminder and clear plain notifications first
      RepeatingReminders.cancel(ctx)
      ReminderNotifier.clear(ctx)

      RichRepeatingReminders.schedule(
        context = ctx,
        streakCount = streak,
        deadlineAtMs = deadline,
        subtitle = subtitle,
        reminderType = reminderType,
        intervalSeconds = intervalSeconds,
      )
      true
    }

    // cancelReminders, cancelRichReminders and cancelAllStreakNotifications all run the same full
    // cleanUp, so each one removes every kind of streak reminder.
    AsyncFunction("cancelReminders") { _: Map<String, Any?> ->
      cleanUp(appContext.reactContext?.applicationContext)
    }

    AsyncFunction("cancelRichReminders") { _: Map<String, Any?> ->
      cleanUp(appContext.reactContext?.applicationContext)
    }

    AsyncFunction("cancelAllStreakNotifications") { _: Map<String, Any?> ->
      cleanUp(appContext.reactContext?.applicationContext)
    }

    AsyncFunction("setAppIconBadgeCount") { count: Int ->
      val ctx = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      // The badge is only updated once privacy consent has been given.
      if (!isPrivacyConsented(ctx)) return@AsyncFunction false
      // Negative counts are clamped, so -3 becomes 0 and clears the badge instead of setting it.
      val safeCount = count.coerceAtLeast(0)
      try {
        if (safeCount == 0) AppBadge.clear(ctx) else AppBadge.set(ctx, safeCount)
        true
      } catch (_: Exception) {
        false
      }
    }
  }

  private fun cleanUp(context: Context?) {
    // Without a context nothing is cancelled, and the call returns silently.
    if (context == null) return
    // Cancels the repeating, rich repeating and dated schedules first, then clears plain reminders
    // and cancels rich ones.
    RepeatingReminders.cancel(context)
    RichRepeatingReminders.cancel(context)
    DateReminders.cancel(context)
    ReminderNotifier.clear(context)
    RichReminders.cancel(context)
  }

  companion object {
    /**
     * Looks up isPrivacyConsented(Context) on the bootstrap's class by reflection and invokes it
     * with a null receiver. A missing method, an invocation error or a non-Boolean result all
     * count as not consented.
     */
    fun isPrivacyConsented(context: Context): Boolean {
      return try {
        val method = VocayPrivacySdkBootstrap.javaClass.getMethod("isPrivacyConsented", Context::class.java)
        (method.invoke(null, context) as? Boolean) == true
      } catch (_: Exception) {
        false
      }
    }
  }
}
