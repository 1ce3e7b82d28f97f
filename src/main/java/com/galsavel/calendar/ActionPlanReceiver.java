/*
 * Handles a fired action-plan alarm. It first drops the plan's stored entry through
 * ActionPlanScheduler. Then, if notifications may be posted, it shows a notification that opens
 * MainActivity on the action plan view. The plan id from the intent keys both the notification and
 * its tap intent, so each plan gets its own notification slot.
 */
package com.galsavel.calendar;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class ActionPlanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String planId = intent.getStringExtra("plan_id");
        // The entry is removed before the permission check, so rescheduleAll will not re-arm a
        // plan whose alarm has fired, even when no notification is shown.
        ActionPlanScheduler.removeStored(context, planId == null ? "" : planId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActionPlanScheduler.ensureChannel(context);
        Intent launch = new Intent(context, MainActivity.class)
                .putExtra("open_view", "action_plan")
                .putExtra("notification_source", "action_plan")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the plan id's hash (for example "a" gives 97), so different
        // plans get separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, planId == null ? 0 : planId.hashCode(),
                launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, ActionPlanScheduler.CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title == null || title.isEmpty() ? "羲和日历 · 计划提醒" : title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again for the same plan id replaces its earlier notification; without an id, the
        // fixed 2410 is used.
        if (manager != null) manager.notify(planId == null ? 2410 : planId.hashCode(), builder.build());
    }
}
