/*
 * Keeps reminder settings in private SharedPreferences and arms one alarm at a time that fires
 * ReminderReceiver. scheduleNext sets only the next occurrence, and the receiver calls it again on
 * every firing, which makes the reminder daily. The enabled flag gates both scheduling here and
 * notifying in the receiver. The hour, minute, profile and client_id keys written in
 * saveAndSchedule are read by scheduleNext and ReminderReceiver.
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

final class ReminderScheduler {
    static final String PREFS = "xihe_daily_reminder";
    static final String CHANNEL_ID = "daily_personal_reminder";
    /**
     * The same value serves as a broadcast request code and as a notification ID or activity
     * request code; these are separate kinds and do not collide.
     */
    static final int ALARM_REQUEST_CODE = 2408;
    static final int NOTIFICATION_ID = 2408;

    private ReminderScheduler() {}

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void saveAndSchedule(
        Context context,
        int hour,
        int minute,
        String profileJson,
        String clientId
    ) {
        // apply writes to disk asynchronously but updates the shared in-memory preferences at
        // once, so scheduleNext already sees the new hour and minute.
        preferences(context).edit()
            .putBoolean("enabled", true)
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
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels by matching the same PendingIntent that alarmIntent builds for scheduling.
        if (manager != null) manager.cancel(alarmIntent(context));
    }

    static void scheduleNext(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.getBoolean("enabled", false)) return;
        Calendar target = Calendar.getInstance();
        // Defaults to 08:00 when no time has been saved.
        target.set(Calendar.HOUR_OF_DAY, preferences.getInt("hour", 8));
        target.set(Calendar.MINUTE, preferences.getInt("minute", 0));
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // A target at or before now moves one day ahead. For example, at 09:30 with an 08:00
        // setting, the alarm is set for 08:00 the next day. A receiver firing just after its time
        // re-arms for the following day.
        if (target.getTimeInMillis() <= System.currentTimeMillis()) target.add(Calendar.DAY_OF_YEAR, 1);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // Fires even in Doze but may be late. Passing the same PendingIntent replaces any alarm
        // already pending.
        manager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            target.getTimeInMillis(),
            alarmIntent(context)
        );
    }

    static void ensureChannel(Context context) {
        // Notification channels exist only from Android 8.0 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "每日个人提醒",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("每天按你的个人日历发送今日状态提醒");
        // Calling this again with the same ID does not duplicate the channel, so repeated calls
        // from the receiver are fine.
        manager.createNotificationChannel(channel);
    }

    /**
     * A fixed request code and intent make scheduling and disable refer to one PendingIntent.
     */
    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        return PendingIntent.getBroadcast(
            context,
            ALARM_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
