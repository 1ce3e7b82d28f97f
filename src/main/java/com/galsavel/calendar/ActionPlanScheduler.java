/*
 * Keeps one-shot reminder alarms for individual plans and stores them in a private preferences
 * file so they can be re-armed later. Each plan is kept as an id in the "ids" set plus a JSON
 * entry under "plan_" and the id, holding trigger time, date, title and body. saveAndSchedule
 * writes the entry and then arms the alarm; rescheduleAll rebuilds alarms from the stored entries;
 * removeStored, which ActionPlanReceiver calls when an alarm fires, drops an entry. Alarms are
 * matched by a PendingIntent whose request code is the plan id's hash, which is how cancel finds
 * them.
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

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class ActionPlanScheduler {
    static final String PREFS = "xihe_action_plans";
    static final String CHANNEL_ID = "action_plan_reminder";
    private ActionPlanScheduler() {}

    static void saveAndSchedule(Context context, String planId, long triggerAt, String date,
                                String title, String body) {
        // Ids that are null or empty, and trigger times not after now, are ignored without storing
        // anything.
        if (planId == null || planId.isEmpty() || triggerAt <= System.currentTimeMillis()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The set from getStringSet is copied because SharedPreferences requires that the returned
        // instance not be modified.
        Set<String> ids = new HashSet<>(prefs.getStringSet("ids", new HashSet<>()));
        ids.add(planId);
        try {
            JSONObject value = new JSONObject()
                    .put("triggerAt", triggerAt)
                    .put("date", date == null ? "" : date)
                    .put("title", title == null ? "羲和日历 · 计划提醒" : title)
                    .put("body", body == null ? "打开看看今天的计划。" : body);
            prefs.edit().putStringSet("ids", ids).putString("plan_" + planId, value.toString()).apply();
        } catch (Exception ignored) {
            // If building the JSON fails, nothing is stored and no alarm is set.
            return;
        }
        ensureChannel(context);
        schedule(context, planId, triggerAt, date, title, body);
    }

    static void cancel(Context context, String planId) {
        if (planId == null || planId.isEmpty()) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // PendingIntent matching ignores extras and compares only the request code and target,
            // so these placeholder extras still find the alarm set by schedule.
            alarmManager.cancel(alarmIntent(context, planId, 0, "", "", ""));
        }
        removeStored(context, planId);
    }

    static void cancelAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Iterates over a copy because each cancel rewrites the "ids" set; the clear afterwards
        // also wipes any leftover keys.
        for (String id : new HashSet<>(prefs.getStringSet("ids", new HashSet<>()))) {
            cancel(context, id);
        }
        prefs.edit().clear().apply();
    }

    static void rescheduleAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(prefs.getStringSet("ids", new HashSet<>()));
        long now = System.currentTimeMillis();
        for (String id : ids) {
            try {
                JSONObject value = new JSONObject(prefs.getString("plan_" + id, "{}"));
                long triggerAt = value.optLong("triggerAt", 0);
                // A missing or non-numeric triggerAt reads as 0, so such entries are dropped
                // together with ones already in the past.
                if (triggerAt <= now) {
                    removeStored(context, id);
                    continue;
                }
                schedule(context, id, triggerAt, value.optString("date"),
                        value.optString("title"), value.optString("body"));
            } catch (Exception exception) {
                // Entries whose JSON cannot be parsed are dropped rather than retried.
                removeStored(context, id);
            }
        }
    }

    static void removeStored(Context context, String planId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(prefs.getStringSet("ids", new HashSet<>()));
        ids.remove(planId);
        prefs.edit().putStringSet("ids", ids).remove("plan_" + planId).apply();
    }

    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "重要日期提醒",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("提醒你处理已经收藏的重要计划");
        manager.createNotificationChannel(channel);
    }

    private static void schedule(Context context, String planId, long triggerAt, String date,
                                 String title, String body) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // setAndAllowWhileIdle can fire during Doze but is not exact; setting it again with a
            // matching PendingIntent replaces the earlier alarm for that plan.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt,
                    alarmIntent(context, planId, triggerAt, date, title, body));
        }
    }

    private static PendingIntent alarmIntent(Context context, String planId, long triggerAt,
                                             String date, String title, String body) {
        Intent intent = new Intent(context, ActionPlanReceiver.class)
                .putExtra("plan_id", planId)
                .putExtra("trigger_at", triggerAt)
                .putExtra("date", date)
                .putExtra("title", title)
                .putExtra("body", body);
        return PendingIntent.getBroadcast(context, planId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
