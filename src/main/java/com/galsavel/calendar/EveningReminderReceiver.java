/*
 * Runs when the evening alarm fires. It first arms the next day's alarm, then, if reminders are
 * enabled and notifications are allowed, posts a reminder about tomorrow. A local text is posted
 * at once, and a background thread fetches personalised text from the saved profile. That text is
 * posted under the same notification id and reported as shown with the saved client id. goAsync
 * keeps the broadcast alive until that thread finishes.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EveningReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Rescheduling comes first because each alarm is one-shot, so the early return below must
        // not end the daily chain.
        EveningReminderScheduler.scheduleNext(context);
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = EveningReminderScheduler.preferences(appContext);
        if (!canNotify(appContext, prefs)) return;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // Tomorrow is computed once so that both posts, and the date put into the launch intent,
        // refer to the same day.
        Date tomorrow = calendar.getTime();
        // Show a local fallback right away, then replace it with fetched content in the background.
        // Both posts use NOTIFICATION_ID, so the fetched one replaces this one. The fallback is
        // not reported as shown.
        notifyReminder(appContext, prefs, tomorrow, PersonalReminderContent.fallbackForTomorrow(), false);

        PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                PersonalReminderContent.Result result = PersonalReminderContent.fetch(
                        prefs.getString("profile", "{}"),
                        tomorrow,
                        true);
                notifyReminder(appContext, prefs, tomorrow, result, true);
            } finally {
                // finish runs in finally so the broadcast is released even if fetching or posting
                // throws.
                pendingResult.finish();
            }
        }, "xihe-evening-reminder").start();
    }

    private boolean canNotify(Context context, SharedPreferences prefs) {
        if (!prefs.getBoolean("enabled", false)) return false;
        // Below Android 13 no runtime permission is needed; from 13 on, POST_NOTIFICATIONS must be
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private void notifyReminder(Context context, SharedPreferences prefs, Date tomorrow,
                                PersonalReminderContent.Result result, boolean postShown) {
        EveningReminderScheduler.ensureChannel(context);
        Intent launch = new Intent(context, MainActivity.class)
                .putExtra("open_view", "color")
                .putExtra("notification_source", "evening_reminder")
                .putExtra("notification_target_date",
                        new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(tomorrow))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT means the second post reuses the same
        // PendingIntent and refreshes its extras rather than creating another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                EveningReminderScheduler.NOTIFICATION_ID,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, EveningReminderScheduler.CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(result.title)
                .setContentText(result.body)
                .setStyle(new Notification.BigTextStyle().bigText(result.body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(EveningReminderScheduler.NOTIFICATION_ID, builder.build());
        }
        // Only the fetched post passes true, so at most one shown event is sent per alarm.
        if (postShown) {
            PersonalReminderContent.postShownEvent(
                    prefs.getString("client_id", ""),
                    "evening_reminder_shown",
                    result);
        }
    }
}
