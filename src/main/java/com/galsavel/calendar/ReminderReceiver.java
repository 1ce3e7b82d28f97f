/*
 * Handles the daily alarm broadcast. It re-arms the next alarm, then, if reminders are enabled and
 * notifications are allowed, posts fallback text at once and overwrites it with fetched personal
 * content from a background thread. Both posts use the same notification ID, so the second one
 * replaces the first. goAsync keeps the broadcast alive until that thread ends, and only the
 * fetched notification triggers a shown event.
 */
package com.galsavel.calendar;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Date;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        // Re-arming before the permission check keeps the daily chain going even while
        // notifications are blocked.
        ReminderScheduler.scheduleNext(context);
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = ReminderScheduler.preferences(appContext);
        if (!canNotify(appContext, preferences)) return;

        // Shown immediately, so the user sees a reminder even if the fetch is slow or falls back.
        notifyReminder(appContext, preferences, PersonalReminderContent.fallbackForToday(), false);
        // finish must be called exactly once; the finally block guarantees it even if fetch or
        // notifyReminder throws.
        PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                PersonalReminderContent.Result content = PersonalReminderContent.fetch(
                    preferences.getString("profile", "{}"), new Date(), false);
                notifyReminder(appContext, preferences, content, true);
            } finally {
                pendingResult.finish();
            }
        }, "xihe-daily-reminder").start();
    }

    private boolean canNotify(Context context, SharedPreferences preferences) {
        if (!preferences.getBoolean("enabled", false)) return false;
        // Below Android 13 there is no runtime notification permission, so the enabled flag alone
        // decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void notifyReminder(
        Context context,
        SharedPreferences preferences,
        PersonalReminderContent.Result content,
        boolean shown
    ) {
        ReminderScheduler.ensureChannel(context);
        Intent openIntent = new Intent(context, MainActivity.class)
            .putExtra("open_view", "today")
            .putExtra("notification_source", "daily_reminder")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Reusing a fixed request code with FLAG_UPDATE_CURRENT updates a single PendingIntent
        // instead of creating a new one per reminder.
        PendingIntent contentIntent = PendingIntent.getActivity(
            context, ReminderScheduler.NOTIFICATION_ID, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, ReminderScheduler.CHANNEL_ID)
            : new Notification.Builder(context);
        Notification notification = builder
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setStyle(new Notification.BigTextStyle().bigText(content.body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID makes the fetched notification replace the earlier fallback one.
        if (manager != null) manager.notify(ReminderScheduler.NOTIFICATION_ID, notification);
        // shown is true only for the fetched call, and the event is then posted from the
        // background thread.
        if (shown) {
            PersonalReminderContent.postShownEvent(
                preferences.getString("client_id", ""), "daily_reminder_shown", content);
        }
    }
}
