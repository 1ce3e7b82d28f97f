/*
 * Tests the privacy consent dialog. Accepting stores privacy_consent_v1 and loads the web app, and
 * a later launch skips the dialog. The policy links open outside the app without consenting, and
 * declining finishes the activity. consented reads the stored flag directly, and find locates a
 * dialog line by its exact text so it can be clicked.
 */
package com.galsavel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private static boolean consented() {
        return Page.context().getSharedPreferences("xihe_privacy_preferences", Context.MODE_PRIVATE)
                .getBoolean("privacy_consent_v1", false);
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void acceptStoresConsentAndStartsTheAppWhichALaterLaunchOpensDirectly() {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("隐私保护提示", shadowOf(dialog).getTitle());
        // Before consent, nothing of the app's UI is under the content frame.
        assertEquals(0, content(first).getChildCount());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click queued, so the dialog is dismissed and the app view exists.
        Page.idle();
        assertFalse(dialog.isShowing());
        assertTrue(consented());
        ViewGroup root = (ViewGroup) content(first).getChildAt(0);
        // The URL starts with the app URL followed by the channel query.
        assertTrue(shadowOf((android.webkit.WebView) root.getChildAt(0)).getLastLoadedUrl()
                .startsWith(Page.APP_URL + "?channel=standard"));

        // Consent is now stored, so a second activity gets its root at once and shows no new
        // dialog. The latest dialog is still the first one.
        assertEquals(1, content(Robolectric.setupActivity(MainActivity.class)).getChildCount());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static View find(View view, String text) {
        // Matches by exact text, depth first, and returns the first match or null. contentEquals
        // compares a CharSequence, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) { return view; }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) { return found; }
        }
        return null;
    }

    @Test
    public void policyLinksOpenOutsideTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        String[][] links = {
                {"查看《隐私政策》", "https://calendar-app.example/legal/privacy.html"},
                {"查看《用户协议》", "https://calendar-app.example/legal/terms.html"}};
        for (String[] link : links) {
            find(dialog, link[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each iteration sees the
            // intent its own click started.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
        assertFalse(consented());
    }

    @Test
    public void declineEndsTheTaskWithoutConsent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Page.idle();
        // Declining finishes the activity, stores no consent and starts nothing else.
        assertTrue(activity.isFinishing());
        assertFalse(consented());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
