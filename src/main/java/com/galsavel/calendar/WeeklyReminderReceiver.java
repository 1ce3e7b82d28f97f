/*
 * When the weekly alarm fires, this receiver arms the following week's alarm and checks the stored
 * enabled flag and the notification permission. If both pass, it posts a generic reminder at once.
 * A background thread then posts the stored profile to the home-week endpoint and turns the
 * response into a one-sentence summary naming the best weekdays for the romance and wealth themes.
 * A second notification with the same ID replaces the first, and a shown event is then reported.
 * Any failure in the fetch falls back to the generic text, so the second notification is always
 * posted.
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeeklyReminderReceiver extends BroadcastReceiver {
  /**
   * Both endpoints take a UTF-8 JSON body by POST; only the home-week response is read.
   */
  private static final String HOME_WEEK_URL = "https://calendar-app.example/api/home-week";
  private static final String EVENTS_URL = "https://calendar-app.example/api/events";

  @Override
  public void onReceive(Context context, Intent intent) {
    // The alarm is one-shot, so it must be re-armed on every delivery; doing it before the
    // permission check keeps the weekly chain going even while notifications are blocked.
    WeeklyReminderScheduler.scheduleNext(context);
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = WeeklyReminderScheduler.preferences(appContext);
    if (!canNotify(appContext, prefs)) return;
    // Show the generic text right away, then replace it with the fetched summary.
    notifyReminder(appContext, prefs, fallbackText(), false);
    // goAsync keeps the broadcast alive after onReceive returns, and finish in the finally block
    // releases it even if notifying throws.
    PendingResult pendingResult = goAsync();
    new Thread(() -> {
      try {
        // With no saved profile the request body holds only startDate.
        String summary = fetchSummary(prefs.getString("profile", "{}"));
        notifyReminder(appContext, prefs, summary, true);
      } finally {
        pendingResult.finish();
      }
    }, "xihe-weekly-reminder").start();
  }

  private boolean canNotify(Context context, SharedPreferences prefs) {
    if (!prefs.getBoolean("enabled", false)) return false;
    // Before API 33 no runtime permission is needed to post notifications.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  private void notifyReminder(Context context, SharedPreferences prefs, String summary, boolean shouldPostEvent) {
    WeeklyReminderScheduler.ensureChannel(context);
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, and the extras tell it to open the
    // week view.
    Intent openIntent = new Intent(context, MainActivity.class)
        .putExtra("open_view", "week")
        .putExtra("notification_source", "weekly_reminder")
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_UPDATE_CURRENT makes the pending intent reused across reminders carry the latest
    // extras.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        WeeklyReminderScheduler.NOTIFICATION_ID,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, WeeklyReminderScheduler.CHANNEL_ID)
        : new Notification.Builder(context);
    Notification notification = builder
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("羲和日历 · 下周个人提醒")
        .setContentText(summary)
        .setStyle(new Notification.BigTextStyle().bigText(summary))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .build();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Because the ID is fixed, the fetched summary overwrites the generic notification rather than
    // adding a second one.
    if (manager != null) manager.notify(WeeklyReminderScheduler.NOTIFICATION_ID, notification);
    // Only the fetched pass reports, so each alarm yields at most one shown event, even when the
    // fetch fell back to the generic text.
    if (shouldPostEvent) {
      postShownEvent(prefs.getString("client_id", ""), summary);
    }
  }

  private String fetchSummary(String profileJson) {
    HttpURLConnection connection = null;
    try {
      JSONObject profile = new JSONObject(profileJson);
      // Today's date in the device's default time zone is the first day of the requested week.
      String start = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
      profile.put("startDate", start);
      byte[] body = profile.toString().getBytes(StandardCharsets.UTF_8);
      connection = (HttpURLConnection) new URL(HOME_WEEK_URL).openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(6000);
      connection.setReadTimeout(8000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      // Any non-2xx status yields the generic text without reading the body.
      if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
        return fallbackText();
      }
      JSONObject response = new JSONObject(readAll(connection.getInputStream()));
      JSONArray days = response.optJSONArray("days");
      if (days == null || days.length() == 0) return fallbackText();

      // Each theme resolves to a weekday label, or to an empty string when no day qualifies.
      String romanceDate = bestFeaturedDay(days, "romance");
      String wealthDate = bestFeaturedDay(days, "wealth");
      // When both themes peak on the same weekday, for example Friday, one combined sentence is
      // used.
      if (!romanceDate.isEmpty() && romanceDate.equals(wealthDate)) {
        return "下周" + romanceDate + "的桃花和财运信号都值得留意。";
      }
      if (!romanceDate.isEmpty() && !wealthDate.isEmpty()) {
        return "下周" + romanceDate + "桃花信号更明显，" + wealthDate + "更适合留意钱的事。";
      }
      if (!romanceDate.isEmpty()) {
        return "下周" + romanceDate + "桃花信号更明显，其他日期的行动节奏也已整理好。";
      }
      if (!wealthDate.isEmpty()) {
        return "下周" + wealthDate + "更适合留意钱的事，看看其他日期怎么安排。";
      }
      return fallbackText();
    } catch (Exception ex) {
      return fallbackText();
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Among days whose theme is featured and has a non-empty label, keeps the highest score. The
   * comparison is strict, so on a tie the earlier day wins: scores 0.4, 0.9, 0.9 pick the second
   * day. A missing score equals the starting value and never wins. If the winning day's date
   * cannot be parsed, the result is empty.
   */
  private String bestFeaturedDay(JSONArray days, String themeId) {
    String best = "";
    double bestScore = -Double.MAX_VALUE;
    for (int i = 0; i < days.length(); i++) {
      JSONObject day = days.optJSONObject(i);
      JSONObject themes = day == null ? null : day.optJSONObject("themes");
      JSONObject theme = themes == null ? null : themes.optJSONObject(themeId);
      if (theme != null && theme.optBoolean("featured", false) && !theme.optString("label", "").isEmpty() && theme.optDouble("score", -Double.MAX_VALUE) > bestScore) {
        bestScore = theme.optDouble("score", -Double.MAX_VALUE);
        best = weekday(day.optString("date", ""));
      }
    }
    return best;
  }

  /**
   * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the labels: a
   * Sunday gives index 0, the first label.
   */
  private String weekday(String text) {
    try {
      Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(text);
      if (date == null) return "";
      String[] labels = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      return labels[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    } catch (Exception ex) {
      return "";
    }
  }

  private String fallbackText() {
    return "下周值得留意的日子已经整理好，看看财运、桃花和行动节奏。";
  }

  private void postShownEvent(String clientId, String summary) {
    // Without a stored client ID no event is sent.
    if (clientId == null || clientId.isEmpty()) return;
    HttpURLConnection connection = null;
    try {
      JSONObject body = new JSONObject();
      body.put("type", "weekly_reminder_shown");
      body.put("userId", clientId);
      body.put("payload", new JSONObject().put("channel", BuildConfig.DISTRIBUTION_CHANNEL).put("summary", summary));
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      connection = (HttpURLConnection) new URL(EVENTS_URL).openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(4000);
      connection.setReadTimeout(4000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
      // Reading the response code makes the request complete; its value is ignored, as are all
      // errors.
      connection.getResponseCode();
    } catch (Exception ignored) {
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Lines are joined without separators, which still leaves JSON parseable.
   */
  private String readAll(InputStream input) throws Exception {
    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) builder.append(line);
    }
    return builder.toString();
  }
}
