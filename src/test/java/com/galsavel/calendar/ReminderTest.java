/*
 * Runs each reminder receiver against a mock backend and checks what one firing does: the request
 * it sends, the shown event it reports, the notification it posts, and that exactly one alarm is
 * left for the next firing. Each test queues answers in the order requests are made, the fetch
 * first and then the event report, and reads the recorded requests back in that same order.
 */
package com.galsavel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final String PROFILE = "{\"birthDate\":\"1990-05-01\",\"birthCity\":\"杭州\"}";
    /**
     * The daily title takes the ten-god value, and the text names only the first two of the three
     * displayYi entries.
     */
    private static final String ANALYSIS = "{\"todayAnalysis\":{\"basis\":{\"displayTenGod\":\"正财\"},"
            + "\"personalAlmanac\":{\"displayYi\":[\"出行\",\"会友\",\"签约\"]}}}";
    private final Context context = Page.context();
    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = new Backend();
        // Granted before every test so posting is allowed; the last test denies it to show a
        // blocked firing.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() throws Exception {
        backend.close();
    }

    /** Fires the receiver's alarm as the system does and checks that it armed the next one. */
    private static void fire(Class<?> receiver) {
        Page.fire(receiver);
        // One alarm, not zero or two, means the firing armed its successor in place of the one
        // that fired.
        assertEquals(1, Page.alarmsFor(receiver).size());
    }

    /**
     * Formats the test clock's date plus offset days as yyyy-MM-dd, the form targetDate and
     * startDate are compared with: 0 for the daily reminder, 1 for the evening one.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
    }

    private static JSONObject body(RecordedRequest request, String url) throws Exception {
        // The URL is rebuilt from the Host header and the path, so both host and path are checked.
        assertEquals(url, "https://" + request.getHeader("Host") + request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    /**
     * Takes the next recorded request, which must be the event report to that URL, checks its type
     * and that userId carries the client id, and returns its payload.
     */
    private JSONObject shownEvent(String url, String type, String clientId) throws Exception {
        JSONObject event = body(backend.take(), url);
        assertEquals(type, event.getString("type"));
        assertEquals(clientId, event.getString("userId"));
        return event.getJSONObject("payload");
    }

    @Test
    public void dailyReminderShowsTodaysFetchedAnalysis() throws Exception {
        ReminderScheduler.saveAndSchedule(context, 8, 0, PROFILE, "client-1");
        backend.answer(200, ANALYSIS).answer(200, "{}");
        fire(ReminderReceiver.class);

        JSONObject request = body(backend.take(), "https://almanac.example/api/bazi");
        assertEquals("杭州", request.getString("birthCity"));
        assertEquals(day(0), request.getString("targetDate"));
        assertEquals("正财", shownEvent("https://almanac.example/api/events", "daily_reminder_shown", "client-1")
                .getString("tenGod"));
        Page.assertPosted(ReminderScheduler.NOTIFICATION_ID, "今日主象：正财", "适合出行、会友。查看个人宜忌和依据。");
    }

    @Test
    public void eveningReminderShowsTomorrowsFetchedAnalysis() throws Exception {
        EveningReminderScheduler.saveAndSchedule(context, 20, 30, PROFILE, "client-2");
        backend.answer(200, ANALYSIS).answer(200, "{}");
        fire(EveningReminderReceiver.class);

        // The evening reminder asks for tomorrow's analysis and puts tomorrow's date and its
        // source in the tap intent.
        assertEquals(day(1), body(backend.take(), "https://almanac.example/api/bazi").getString("targetDate"));
        shownEvent("https://almanac.example/api/events", "evening_reminder_shown", "client-2");
        Notification notification = Page.assertPosted(EveningReminderScheduler.NOTIFICATION_ID,
                "明日主象：正财", "适合出行、会友，今晚可提前安排。");
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(day(1), tap.getStringExtra("notification_target_date"));
        assertEquals("evening_reminder", tap.getStringExtra("notification_source"));
    }

    @Test
    public void weeklyReminderNamesTheFeaturedDays() throws Exception {
        WeeklyReminderScheduler.saveAndSchedule(context, 1, 20, 0, PROFILE, "client-3");
        backend.answer(200, "{\"days\":["
                + "{\"date\":\"2026-12-21\",\"themes\":{\"romance\":{\"featured\":true,\"label\":\"桃花\",\"score\":80},"
                + "\"wealth\":{\"featured\":true,\"label\":\"财\",\"score\":40}}},"
                + "{\"date\":\"2026-12-23\",\"themes\":{\"wealth\":{\"featured\":true,\"label\":\"财\",\"score\":90}}},"
                + "{\"date\":\"2026-12-24\",\"themes\":{\"romance\":{\"featured\":false,\"label\":\"桃花\",\"score\":99}}}]}")
                .answer(200, "{}");
        fire(WeeklyReminderReceiver.class);

        // The request starts on the firing day, yet the weekday names come from the answer's
        // dates: the first is a Monday, the second a Wednesday. Wealth goes to Wednesday because
        // its 90 beats Monday's 40, and the third day's 99 is left out because featured is false.
        assertEquals(day(0), body(backend.take(), "https://calendar-app.example/api/home-week").getString("startDate"));
        String text = "下周周一桃花信号更明显，周三更适合留意钱的事。";
        assertEquals(text, shownEvent("https://calendar-app.example/api/events", "weekly_reminder_shown", "client-3")
                .getString("summary"));
        assertEquals(text, Page.posted(WeeklyReminderScheduler.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void failedOrEmptyAnswersLeaveTheFallback() throws Exception {
        ReminderScheduler.saveAndSchedule(context, 8, 0, PROFILE, "client-1");
        // Two failure shapes, status 500 and a 200 answer without todayAnalysis, both give an
        // empty tenGod and the fallback title and text.
        for (String answer : new String[]{"500", "{\"other\":1}"}) {
            backend.answer(answer.equals("500") ? 500 : 200, answer).answer(200, "{}");
            fire(ReminderReceiver.class);
            // Discards the analysis request so the next take is the event report.
            backend.take();
            assertEquals("", shownEvent("https://almanac.example/api/events", "daily_reminder_shown", "client-1")
                    .getString("tenGod"));
            Page.assertPosted(ReminderScheduler.NOTIFICATION_ID, "羲和日历 · 今日个人提醒", "今天的个人日历已经更新，查看个人宜忌和流日依据。");
        }
    }

    @Test
    public void blockedNotificationsKeepTheChainAndDisabledRemindersStayQuiet() throws Exception {
        ReminderScheduler.saveAndSchedule(context, 8, 0, PROFILE, "client-1");
        shadowOf((Application) context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With posting denied the firing still re-arms, as fire checks, but posts nothing.
        fire(ReminderReceiver.class);
        assertNull(Page.posted(ReminderScheduler.NOTIFICATION_ID));

        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReminderScheduler.disable(context);
        assertTrue(Page.alarmsFor(ReminderReceiver.class).isEmpty());
        context.sendBroadcast(new Intent(context, ReminderReceiver.class));
        Page.idle();
        assertNull(Page.posted(ReminderScheduler.NOTIFICATION_ID));
        assertTrue(Page.alarmsFor(ReminderReceiver.class).isEmpty());
        // No request reached the backend during this whole test, so the blocked firing above
        // skipped the fetch too, and the broadcast sent after disable did nothing.
        assertEquals(0, backend.requestCount());
    }
}
