package com.galsavel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionPlanTest {
    /**
     * Computed once when the class loads, one hour ahead (3,600,000 ms), so every test shares the
     * same future trigger time.
     */
    private static final long LATER = System.currentTimeMillis() + 3_600_000;

    private static SharedPreferences plans() {
        return Page.context().getSharedPreferences("xihe_action_plans", Context.MODE_PRIVATE);
    }

    private static Set<String> armed() {
        Set<String> ids = new HashSet<>();
        // Collects the plan_id extras into a set, so their order does not matter and two alarms
        // with the same id count once.
        for (Intent intent : Page.alarmsFor(ActionPlanReceiver.class)) { ids.add(intent.getStringExtra("plan_id")); }
        return ids;
    }

    @Test
    public void planIsScheduledAfterPermissionAndItsAlarmPostsTheNotification() {
        Page page = new Page().trusted();
        // Notification permission is not granted yet, so this call starts the permission request
        // that answerPermission then answers.
        page.app("scheduleActionPlan", "p1", LATER, "2026-12-18", "签约", "今天适合签约");
        page.answerPermission(true);
        assertEquals("[\"scheduled\",\"p1\"]", page.callback("XiheNativeActionPlan.onResult").toString());
        assertEquals(Set.of("p1"), armed());
        assertEquals(Set.of("p1"), plans().getStringSet("ids", null));

        Page.fire(ActionPlanReceiver.class);
        // The notification id is the plan id's String.hashCode, so one plan id always lands in the
        // same notification slot.
        Notification notification = Page.assertPosted("p1".hashCode(), "签约", "今天适合签约");
        assertEquals("action_plan", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notification_source"));
        // Firing removes the plan but keeps the "ids" key as an empty set, while
        // cancelAllActionPlans further down empties the whole file.
        assertTrue(plans().getStringSet("ids", null).isEmpty());
    }

    @Test
    public void plansAreRefusedDeniedCancelledAndRearmedAtStart() {
        Page page = new Page().trusted();
        page.app("scheduleActionPlan", "p0", LATER, "", "t", "b");
        page.answerPermission(false);
        assertEquals("[\"denied\",\"p0\"]", page.callback("XiheNativeActionPlan.onResult").toString());

        // With the permission granted directly, the calls below schedule without a request screen.
        shadowOf((Application) Page.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A trigger time already past fails, and a null id fails too and is reported as an empty
        // string.
        page.app("scheduleActionPlan", "past", System.currentTimeMillis() - 1, "", "t", "b");
        assertEquals("[\"failed\",\"past\"]", page.callback("XiheNativeActionPlan.onResult").toString());
        page.app("scheduleActionPlan", null, LATER, "", "t", "b");
        assertEquals("[\"failed\",\"\"]", page.callback("XiheNativeActionPlan.onResult").toString());
        assertTrue(armed().isEmpty());

        for (String id : new String[]{"a", "b", "c"}) { page.app("scheduleActionPlan", id, LATER, "", "t", "b"); }
        page.app("cancelActionPlan", "a");
        assertEquals(Set.of("b", "c"), armed());
        assertEquals(Set.of("b", "c"), plans().getStringSet("ids", null));
        page.app("cancelAllActionPlans");
        assertTrue(armed().isEmpty());
        assertTrue(plans().getAll().isEmpty());

        ActionPlanScheduler.saveAndSchedule(Page.context(), "d", LATER, "", "t", "b");
        // Adds a "gone" entry whose triggerAt of 1 ms after the epoch has long passed and for
        // which no alarm exists.
        plans().edit().putStringSet("ids", Set.of("d", "gone")).putString("plan_gone", "{\"triggerAt\":1}").commit();
        ReminderScheduler.preferences(Page.context()).edit().putBoolean("enabled", true).commit();
        // Cancels every alarm, so any alarm present after the next line was armed by activity
        // startup.
        Page.alarms().getScheduledAlarms().forEach(alarm -> Page.context()
                .getSystemService(android.app.AlarmManager.class).cancel(alarm.operation));
        // A new Page starts another MainActivity. Its startup rearms only the plan still ahead
        // ("d"), drops "gone" from the stored ids, and arms the one daily reminder enabled above.
        new Page();
        assertEquals(Set.of("d"), armed());
        assertEquals(Set.of("d"), plans().getStringSet("ids", null));
        assertEquals(1, Page.alarmsFor(ReminderReceiver.class).size());
    }
}
