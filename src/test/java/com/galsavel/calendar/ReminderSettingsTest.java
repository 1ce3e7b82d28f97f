/*
 * Drives the reminder bridge calls through a Page and checks three results after each call: the
 * JSON sent to the page callback, how many alarms each receiver class holds, and what the settings
 * getters report. Calls that turn a schedule on are followed by answerPermission, and their
 * callback is read only after that answer, while calls that turn everything off are read at once.
 */
package com.galsavel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReminderSettingsTest {
    private static final String PROFILE = "{\"birthDate\":\"1990-05-01\"}";
    /**
     * Counts the alarms Page lists for one receiver class; an enabled schedule is expected to hold
     * exactly one and a disabled one none.
     */
    private static int armed(Class<?> receiver) {
        return Page.alarmsFor(receiver).size();
    }

    @Test
    public void dailyReminderIsSetAfterPermissionAndTurnedOffAtOnce() {
        Page page = new Page();
        // Before trusted() the getter answers an empty object; afterwards it gives the defaults:
        // off, 8:00, no permission.
        assertEquals("{}", page.app("getDailyReminderSettings"));
        page.trusted();
        assertEquals("{\"enabled\":false,\"hour\":8,\"minute\":0,\"permission\":false}", page.app("getDailyReminderSettings"));

        // Out-of-range times are clamped, not rejected: hour 25 becomes 23 and minute -5 becomes
        // 0, as both the callback and the later getter show.
        page.app("setDailyReminder", true, 25, -5, PROFILE, "client-1");
        page.answerPermission(true);
        assertEquals("[\"enabled\",23,0]", page.callback("XiheNativeReminder.onResult").toString());
        assertEquals(1, armed(ReminderReceiver.class));
        assertEquals("{\"enabled\":true,\"hour\":23,\"minute\":0,\"permission\":true}", page.app("getDailyReminderSettings"));

        // Turning the reminder off needs no permission answer; the callback echoes 7:00 and the
        // alarm is gone at once.
        page.app("setDailyReminder", false, 7, 0, PROFILE, "client-1");
        assertEquals("[\"disabled\",7,0]", page.callback("XiheNativeReminder.onResult").toString());
        assertEquals(0, armed(ReminderReceiver.class));
    }

    @Test
    public void personalRemindersSetEachScheduleAndV2KeepsTheEveningOne() {
        Page page = new Page().trusted();
        // Arguments run daily on, hour, minute, then evening on, hour, minute, then weekly on; the
        // weekly day and time are not passed, and the getter reports them as day 1 at 20:00.
        page.app("setPersonalRemindersV3", true, 7, 30, true, 21, 15, true, PROFILE, "client-1");
        page.answerPermission(true);
        assertEquals("[\"saved\",true,7,30,true,21,15,true]", page.callback("XiheNativeReminder.onResultV3").toString());
        assertEquals(1, armed(ReminderReceiver.class));
        assertEquals(1, armed(EveningReminderReceiver.class));
        assertEquals(1, armed(WeeklyReminderReceiver.class));
        assertEquals("{\"dailyEnabled\":true,\"dailyHour\":7,\"dailyMinute\":30,\"eveningEnabled\":true,"
                + "\"eveningHour\":21,\"eveningMinute\":15,\"weeklyEnabled\":true,\"weeklyDayOfWeek\":1,"
                + "\"weeklyHour\":20,\"weeklyMinute\":0,\"permission\":true}", page.app("getPersonalReminderSettings"));

        // The V2 call has no evening arguments, so it turns daily and weekly off but leaves the
        // evening alarm armed.
        page.app("setPersonalReminders", false, 9, 0, false, PROFILE, "client-1");
        assertEquals("[\"saved\",false,9,0,false]", page.callback("XiheNativeReminder.onResultV2").toString());
        assertEquals(0, armed(ReminderReceiver.class));
        assertEquals(1, armed(EveningReminderReceiver.class));
        assertEquals(0, armed(WeeklyReminderReceiver.class));
    }

    @Test
    public void deniedPermissionIsReportedAndAllOffNeedsNoPermission() {
        Page page = new Page().trusted();
        page.app("setPersonalReminders", true, 9, 0, true, PROFILE, "client-1");
        page.answerPermission(false);
        assertEquals("[\"denied\",true,9,0,true]", page.callback("XiheNativeReminder.onResultV2").toString());
        // Each of the three call shapes echoes its arguments after "denied", even when only the
        // evening schedule is on, and no alarm of any kind is left.
        page.app("setPersonalRemindersV3", false, 9, 0, true, 20, 0, false, PROFILE, "client-1");
        page.answerPermission(false);
        assertEquals("[\"denied\",false,9,0,true,20,0,false]", page.callback("XiheNativeReminder.onResultV3").toString());
        page.app("setDailyReminder", true, 6, 45, PROFILE, "client-1");
        page.answerPermission(false);
        assertEquals("[\"denied\",6,45]", page.callback("XiheNativeReminder.onResult").toString());
        assertEquals(0, Page.alarms().getScheduledAlarms().size());

        // With all three schedules off, nothing is started for a result and the saved answer
        // arrives without any permission answer.
        page.app("setPersonalRemindersV3", false, 8, 0, false, 20, 30, false, PROFILE, "client-1");
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
        assertEquals("[\"saved\",false,8,0,false,20,30,false]", page.callback("XiheNativeReminder.onResultV3").toString());
    }
}
