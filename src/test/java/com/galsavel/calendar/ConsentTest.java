package com.galsavel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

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
        assertEquals(0, content(first).getChildCount());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertFalse(dialog.isShowing());
        assertTrue(consented());
        ViewGroup root = (ViewGroup) content(first).getChildAt(0);
        assertTrue(shadowOf((android.webkit.WebView) root.getChildAt(0)).getLastLoadedUrl()
                .startsWith(Page.APP_URL + "?channel=standard"));

        assertEquals(1, content(Robolectric.setupActivity(MainActivity.class)).getChildCount());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declineEndsTheTaskWithoutConsent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Page.idle();
        assertTrue(activity.isFinishing());
        assertFalse(consented());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
