/*
 * Builds the title and body of the daily personal reminder by posting a stored profile JSON plus a
 * target date to a remote analysis service and condensing its answer into one short line. It also
 * reports shown reminders to an events endpoint. Any exception in fetch, along with a non-2xx
 * status or a missing analysis, yields the same fixed text that fallback produces, so callers
 * always have something to show. The returned Result carries the chosen tenGod string, which
 * postShownEvent later copies into its event payload. All methods are static and share no mutable
 * state.
 */
package com.galsavel.calendar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalReminderContent {
    private static final String BAZI_URL = "https://almanac.example/api/bazi";
    private static final String EVENTS_URL = "https://almanac.example/api/events";

    private PersonalReminderContent() {}

    /**
     * Needs no network, so ReminderReceiver can show this at once while fetch is still running.
     */
    static Result fallbackForToday() {
        return fallback("今日", false);
    }

    static Result fallbackForTomorrow() {
        return fallback("明日", true);
    }

    /**
     * profileJson must parse as a JSON object. The tomorrow flag only picks the label and wording;
     * the date sent is whatever the caller passes.
     */
    static Result fetch(String profileJson, Date date, boolean tomorrow) {
        String dayLabel = tomorrow ? "明日" : "今日";
        HttpURLConnection connection = null;
        try {
            JSONObject payload = new JSONObject(profileJson);
            // Formatted with the device's default time zone, and it overwrites any targetDate key
            // already in the profile.
            payload.put("targetDate", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date));
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(BAZI_URL).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read timeouts of 6 and 7 seconds bound how long the calling thread can
            // block.
            connection.setConnectTimeout(6_000);
            connection.setReadTimeout(7_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }
            // Any non-2xx status falls back without reading the error body.
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                return fallback(dayLabel, tomorrow);
            }
            JSONObject response = new JSONObject(readAll(connection.getInputStream()));
            // The summary is always read from todayAnalysis, even when tomorrow is true.
            JSONObject today = response.optJSONObject("todayAnalysis");
            if (today == null) return fallback(dayLabel, tomorrow);

            JSONObject basis = today.optJSONObject("basis");
            // Takes the first non-blank of displayTenGod, dayTenGod and dominantTenGod. optString
            // returns "" for absent keys, so a missing basis leaves tenGod empty.
            String tenGod = firstNonEmpty(
                basis == null ? "" : basis.optString("displayTenGod"),
                basis == null ? "" : basis.optString("dayTenGod"),
                basis == null ? "" : basis.optString("dominantTenGod"));
            JSONObject almanac = today.optJSONObject("personalAlmanac");
            JSONArray yi = almanac == null ? null : almanac.optJSONArray("displayYi");
            // traditionalYi is used only when displayYi is absent or has no entries.
            if (yi == null || yi.length() == 0) yi = almanac == null ? null : almanac.optJSONArray("traditionalYi");
            String actionText = firstItems(yi, 2);
            // When the lists give nothing, the text before the first separator of goodText is used
            // instead.
            if (actionText.isEmpty()) actionText = firstAction(today.optString("goodText"));
            // With no tenGod, the title matches the generic one from fallback, so the two paths
            // look alike.
            String title = tenGod.isEmpty() ? "羲和日历 · " + dayLabel + "个人提醒" : dayLabel + "主象：" + tenGod;
            String message = !actionText.isEmpty()
                ? "适合" + actionText + (tomorrow ? "，今晚可提前安排。" : "。查看个人宜忌和依据。")
                : (tomorrow ? "明天的个人流日已生成，今晚可以提前看看宜忌和宜色。"
                    : "今天的个人流日已生成，查看个人宜忌和计算依据。");
            return new Result(title, message, tenGod);
        } catch (Exception ignored) {
            return fallback(dayLabel, tomorrow);
        } finally {
            // Runs on every path, including the early fallback returns inside the try block.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Fire-and-forget, but it blocks the calling thread on network I/O. It returns without sending
     * anything when clientId is null or empty.
     */
    static void postShownEvent(String clientId, String type, Result result) {
        if (clientId == null || clientId.isEmpty()) return;
        HttpURLConnection connection = null;
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("userId", clientId);
            // tenGod is "" for fallback results, so events from fallback content carry an empty
            // value.
            event.put("payload", new JSONObject().put("channel", BuildConfig.DISTRIBUTION_CHANNEL).put("tenGod", result.tenGod));
            connection = (HttpURLConnection) new URL(EVENTS_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(event.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status makes the request complete; the status itself is ignored.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // 上报失败时静默忽略。
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The tenGod field is empty here, which is how fallback content can be told apart from fetched
     * content.
     */
    private static Result fallback(String dayLabel, boolean tomorrow) {
        String message = tomorrow
            ? "明天的个人日历已经准备好，今晚可以提前查看宜忌和宜色。"
            : "今天的个人日历已经更新，查看个人宜忌和流日依据。";
        return new Result("羲和日历 · " + dayLabel + "个人提醒", message, "");
    }

    /**
     * Only the first limit positions are read, and blank entries there are skipped without being
     * replaced. For example, ["", "A", "B"] with a limit of 2 gives "A", not "A、B".
     */
    private static String firstItems(JSONArray items, int limit) {
        if (items == null) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length() && i < limit; i += 1) {
            String value = items.optString(i, "").trim();
            if (value.isEmpty()) continue;
            if (builder.length() > 0) builder.append("、");
            builder.append(value);
        }
        return builder.toString();
    }

    private static String firstAction(String text) {
        if (text == null) return "";
        String value = text.trim();
        if (value.isEmpty()) return "";
        // After trim, the value cannot start with a space, so a match is never at index 0. The
        // text before the first " · " is kept.
        int separator = value.indexOf(" · ");
        if (separator > 0) value = value.substring(0, separator);
        // The pattern is a character class, so any leading run of 宜, 适 or 合 is removed. For
        // example, "宜出行" becomes "出行".
        return value.replaceFirst("^[宜适合]+", "").trim();
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            // Returns the trimmed value, so surrounding whitespace never reaches the title.
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Line breaks are dropped as lines are appended, which is harmless for JSON. The stream is
     * closed when reading ends.
     */
    private static String readAll(InputStream stream) throws Exception {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Holds the notification text plus the tenGod used for event reporting; tenGod is "" when none
     * was found.
     */
    static final class Result {
        final String title;
        final String body;
        final String tenGod;

        Result(String title, String body, String tenGod) {
            this.title = title;
            this.body = body;
            this.tenGod = tenGod;
        }
    }
}
