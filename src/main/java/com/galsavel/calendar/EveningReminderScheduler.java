/*
 * Keeps the daily evening reminder's settings in a private preferences file and maintains a chain
 * of one-shot alarms that deliver to EveningReminderReceiver. saveAndSchedule stores the time,
 * profile and client id and arms the next alarm. The receiver calls scheduleNext each time it
 * fires, and disable clears the flag and cancels the pending alarm.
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

final class EveningReminderScheduler {
    static final String PREFS = "xihe_evening_reminder";
    static final String CHANNEL_ID = "evening_personal_reminder";
    static final int NOTIFICATION_ID = 2409;
    static final int ALARM_REQUEST_CODE = 2409;

    private EveningReminderScheduler() {}

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void saveAndSchedule(Context context, int hour, int minute, String profile,
                                String clientId) {
        preferences(context).edit()
                .putBoolean("enabled", true)
                .putInt("hour", hour)
                .putInt("minute", minute)
                .putString("profile", profile)
                .putString("client_id", clientId)
                .apply();
        ensureChannel(context);
        scheduleNext(context);
    }

    static void disable(Context context) {
        // With the flag off, both scheduleNext and the receiver stop, even if an alarm is already
        // pending.
        preferences(context).edit().putBoolean("enabled", false).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent(context));
        }
    }

    static void scheduleNext(Context context) {
        SharedPreferences prefs = preferences(context);
        if (!prefs.getBoolean("enabled", false)) return;
        Calendar target = Calendar.getInstance();
        // Unset hour and minute default to 20:30.
        target.set(Calendar.HOUR_OF_DAY, prefs.getInt("hour", 20));
        target.set(Calendar.MINUTE, prefs.getInt("minute", 30));
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // A target at or before now moves to tomorrow: at 21:00 with 20:30 stored, today's 20:30
        // has passed, so the alarm is set for 20:30 the next day.
        if (target.getTimeInMillis() <= System.currentTimeMillis()) {
            target.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    target.getTimeInMillis(),
                    alarmIntent(context));
        }
    }

    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "明日个人提醒",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("每天晚上按你的个人日历发送明日准备提醒");
        // Creating a channel that already exists keeps the user's chosen settings for it, so this
        // can run before every post.
        manager.createNotificationChannel(channel);
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, EveningReminderReceiver.class);
        // The fixed request code means every call builds a matching PendingIntent, so a new alarm
        // replaces the old one and disable can cancel it.
        return PendingIntent.getBroadcast(
                context,
                ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
