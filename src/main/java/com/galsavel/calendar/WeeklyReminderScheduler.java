/*
 * Keeps the weekly reminder settings in a private preferences file and arms a single repeating
 * chain of one-shot alarms that deliver to WeeklyReminderReceiver. saveAndSchedule stores the
 * weekday, time, profile and client ID, enables the reminder and arms the first alarm. The
 * receiver reads the same keys and calls scheduleNext on each delivery. disable clears the flag,
 * which stops both rescheduling and notifying, and cancels the pending alarm.
 */
package com.galsavel.calendar;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

final class WeeklyReminderScheduler {
  static final String PREFS = "xihe_weekly_reminder";
  static final String CHANNEL_ID = "weekly_personal_reminder";
  /**
   * The alarm request code and notification ID share a value; the notification ID also serves as
   * the request code of the activity pending intent.
   */
  static final int ALARM_REQUEST_CODE = 2410;
  static final int NOTIFICATION_ID = 2410;

  private WeeklyReminderScheduler() {
  }

  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * dayOfWeek must be a Calendar constant, from SUNDAY = 1 to SATURDAY = 7, because scheduleNext
   * passes it straight to Calendar.set.
   */
  static void saveAndSchedule(Context context, int dayOfWeek, int hour, int minute, String profileJson, String clientId) {
    preferences(context).edit()
        .putBoolean("enabled", true)
        .putInt("day_of_week", dayOfWeek)
        .putInt("hour", hour)
        .putInt("minute", minute)
        .putString("profile", profileJson)
        .putString("client_id", clientId)
        .apply();
    ensureChannel(context);
    scheduleNext(context);
  }

  static void disable(Context context) {
    preferences(context).edit().putBoolean("enabled", false).apply();
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) alarmManager.cancel(alarmIntent(context));
  }

  static void scheduleNext(Context context) {
    SharedPreferences prefs = preferences(context);
    if (!prefs.getBoolean("enabled", false)) return;

    Calendar calendar = Calendar.getInstance();
    // Setting DAY_OF_WEEK moves within the current calendar week, so the result may already be
    // past. With the defaults, Sunday at 20:00, set on a Wednesday, it is usually the previous
    // Sunday.
    calendar.set(Calendar.DAY_OF_WEEK, prefs.getInt("day_of_week", Calendar.SUNDAY));
    calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("hour", 20));
    calendar.set(Calendar.MINUTE, prefs.getInt("minute", 0));
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    // The <= also catches a call made exactly at the scheduled minute from the receiver, so the
    // next alarm lands a week later instead of firing again.
    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
      calendar.add(Calendar.DAY_OF_YEAR, 7);
    }

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return;
    // Re-arming with the identical pending intent replaces any earlier alarm, so at most one is
    // pending.
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent(context));
  }

  static void ensureChannel(Context context) {
    // Channels exist only from API 26; the receiver calls this before each notification, so the
    // channel is present even if it was never saved.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "每周个人提醒", NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("每周日按你的个人日历发送未来7天提醒");
    manager.createNotificationChannel(channel);
  }

  /**
   * The same component, request code and flags yield an equal pending intent each time, which lets
   * disable cancel what scheduleNext set.
   */
  private static PendingIntent alarmIntent(Context context) {
    Intent intent = new Intent(context, WeeklyReminderReceiver.class);
    return PendingIntent.getBroadcast(
        context,
        ALARM_REQUEST_CODE,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }
}
