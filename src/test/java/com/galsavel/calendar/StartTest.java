/*
 * Starts MainActivity through Page and checks the web shell around the page: the home URL and its
 * query, that page hooks and bridge answers wait for a trusted finish, which links leave the app,
 * the error view for offline and load errors, how notification intents change the URL, back
 * navigation and the resume hook.
 */
package com.galsavel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Asks the WebViewClient about a main-frame GET made with a gesture; true means the app took
     * the link itself, here by starting a view intent.
     */
    private static boolean opensOutside(Page page, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, request);
    }

    @Test
    public void homeLoadsWithItsQueryAndATrustedFinishRunsThePageHooks() {
        Page page = new Page();
        Uri home = Uri.parse(page.loadedUrl());
        // The home URL is APP_URL plus a query: channel standard, ai 1, adtest 0, a positive v,
        // and no open unless a notification intent asks for one.
        assertEquals(Page.APP_URL, home.buildUpon().clearQuery().build().toString());
        assertEquals("standard", home.getQueryParameter("channel"));
        assertEquals("1", home.getQueryParameter("ai"));
        assertEquals("0", home.getQueryParameter("adtest"));
        assertTrue(Long.parseLong(home.getQueryParameter("v")) > 0);
        assertNull(home.getQueryParameter("open"));

        // A finish on another origin runs no script and the bridge answers untrusted;
        // refreshReminderSetting() runs only after a trusted finish.
        page.finish("https://other.example/app/index.html");
        assertNull(page.script());
        assertEquals("untrusted", page.app("getDistributionChannel"));
        page.trusted();
        assertTrue(page.script().contains("refreshReminderSetting()"));

        // A page on the app's own host stays in the WebView and starts nothing, while another host
        // goes to a view intent carrying the same URL.
        assertFalse(opensOutside(page, "https://calendar-app.example/app/other.html"));
        assertNull(page.nextStarted());
        assertTrue(opensOutside(page, "https://other.example/x"));
        Intent view = page.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());
    }

    @Test
    public void offlineAndLoadErrorsShowTheErrorViewWhoseButtonReloads() {
        ConnectivityManager connectivity = Page.context().getSystemService(ConnectivityManager.class);
        // Saved so the network can be restored before the retry below.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Page page = new Page();
        assertNull(page.loadedUrl());
        assertEquals(View.VISIBLE, page.errorView().getVisibility());
        assertEquals(View.GONE, page.webView.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        ((ViewGroup) page.errorView()).getChildAt(2).performClick();
        assertTrue(page.loadedUrl().startsWith(Page.APP_URL + "?"));
        assertEquals(View.GONE, page.errorView().getVisibility());

        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // A host lookup error shows the error view again; a later trusted finish hides it and
        // makes the WebView visible.
        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", Page.APP_URL);
        assertEquals(View.VISIBLE, page.errorView().getVisibility());
        page.trusted();
        assertEquals(View.GONE, page.errorView().getVisibility());
        assertEquals(View.VISIBLE, page.webView.getVisibility());
    }

    @Test
    public void notificationTapsOpenTodayBackWalksHistoryAndResumeRunsTheHook() {
        // open_view color still yields open=today, and the source and date pass through as
        // notification and notificationDate ahead of v.
        Intent tap = new Intent(Page.context(), MainActivity.class)
                .putExtra("open_view", "color")
                .putExtra("notification_source", "evening_reminder")
                .putExtra("notification_target_date", "2026-12-18");
        Page page = new Page(tap);
        assertTrue(page.loadedUrl().contains("&open=today&notification=evening_reminder&notificationDate=2026-12-18&v="));

        // With no notification source, open_view today is reported as daily_reminder; an intent
        // with no extras then leaves the loaded URL unchanged.
        page.controller.newIntent(new Intent(Page.context(), MainActivity.class).putExtra("open_view", "today"));
        assertTrue(page.loadedUrl().contains("&open=today&notification=daily_reminder&v="));
        String reminder = page.loadedUrl();
        page.controller.newIntent(new Intent(Page.context(), MainActivity.class));
        assertEquals(reminder, page.loadedUrl());

        page.trusted();
        page.controller.pause().resume();
        assertTrue(page.script().contains("recordNativeAppResume()"));

        // Back walks the WebView history while it can go back, and finishes the activity only when
        // it cannot.
        shadowOf(page.webView).setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        shadowOf(page.webView).setCanGoBack(false);
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }
}
