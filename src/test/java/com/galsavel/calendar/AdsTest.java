/*
 * Tests XiheAdBridge: each ad reports [id, status, revenue JSON] through XiheNativeAds.onResult,
 * each scene picks its ad unit, and the feed ad sits in a box placed by fractions of the root.
 * Refusals are covered for a page from another origin and for consent withdrawn through
 * initializeAds(false). The feed checks depend on advancing the main looper's clock with idleFor,
 * because the ad's load is scheduled for later and does not run when queued work is run.
 */
package com.galsavel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The third callback argument is a string that holds JSON, so it is parsed a second time.
     * Revenue is fixed at 0.015 per ad, compared with a tolerance because it is a double.
     */
    private static String slotOf(JSONArray result) throws Exception {
        assertEquals("completed", result.getString(1));
        JSONObject revenue = new JSONObject(result.getString(2));
        assertEquals("pangle", revenue.getString("sdkName"));
        assertEquals(0.015, revenue.getDouble("revenueRmb"), 1e-9);
        return revenue.getString("slotId");
    }

    @Test
    public void pageShowsRewardedSplashAndFeedAds() throws Exception {
        Page page = new Page().trusted();
        assertEquals(true, page.ads("initializeAds", true));
        assertEquals("android_pangle", page.ads("getEnvironment"));

        page.ads("showRewarded", "r1", "chat", "chat_unlock");
        JSONArray rewarded = page.callback("XiheNativeAds.onResult");
        assertEquals("r1", rewarded.getString(0));
        assertEquals("104319436", slotOf(rewarded));

        // Splash ads are counted before and after: whatever the splash adds to the root is gone
        // again once it completes.
        int children = page.root().getChildCount();
        page.ads("showSplash", "s1", "open", "launch");
        assertEquals("104362102", slotOf(page.callback("XiheNativeAds.onResult")));
        assertEquals(children, page.root().getChildCount());

        FrameLayout box = page.feedBox();
        // The last four numbers are left, top, width and height as fractions of the root. On a
        // 720-pixel-wide root, 0.1 gives a left margin of 72 and 0.8 a width of 576.
        page.ads("showFeed", "f1", "feed", "home", 0.1, 0.5, 0.8, 0.2);
        // Advances the clock by 400 ms, so the delayed load and render of the feed ad run. A plain
        // idle would leave them pending.
        Page.idleFor(400);
        assertEquals("986892858", slotOf(page.callback("XiheNativeAds.onResult")));
        assertEquals(1, box.getChildCount());
        assertEquals(View.VISIBLE, box.getVisibility());
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(Math.round(0.1 * page.root().getWidth()), rect.leftMargin);
        assertEquals(Math.round(0.5 * page.root().getHeight()), rect.topMargin);
        assertEquals(Math.round(0.8 * page.root().getWidth()), rect.width);

        // Moves the box without reloading. On a 1000-pixel-tall root, 0.25 gives a top margin of
        // 250.
        page.ads("updateFeedPosition", 0.0, 0.25, 1.0, 0.2);
        assertEquals(Math.round(0.25 * page.root().getHeight()),
                ((FrameLayout.LayoutParams) box.getLayoutParams()).topMargin);
        // Hiding leaves the box INVISIBLE rather than GONE and removes the ad view from it.
        page.ads("hideFeed");
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void aFeedHiddenWhileLoadingOrRenderingStaysHidden() throws Exception {
        Page page = new Page().trusted();
        page.ads("initializeAds", true);
        FrameLayout box = page.feedBox();
        page.ads("showFeed", "f1", "feed", "home", 0.0, 0.5, 1.0, 0.2);
        page.ads("hideFeed");
        Page.idleFor(1000);
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertEquals(0, box.getChildCount());

        page.ads("showFeed", "f2", "feed", "home", 0.0, 0.5, 1.0, 0.2);
        Page.idleFor(300);
        page.ads("hideFeed");
        Page.idleFor(1000);
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void untrustedPageAndWithdrawnConsentAreRefused() throws Exception {
        // Trust follows the last finished URL, so finishing a load from another origin makes the
        // bridge refuse.
        Page page = new Page().finish("https://other.example/app/index.html");
        assertEquals("untrusted", page.ads("getEnvironment"));
        assertEquals(false, page.ads("initializeAds", true));
        for (String show : new String[]{"showRewarded", "showInterstitial", "showSplash"}) {
            page.ads(show, "u1", "p", "c");
            assertEquals("[\"u1\",\"failed\",\"页面来源不受信任\"]", page.callback("XiheNativeAds.onResult").toString());
        }
        page.ads("showFeed", "u2", "p", "c", 0.0, 0.0, 1.0, 0.2);
        assertEquals("failed", page.callback("XiheNativeAds.onResult").getString(1));
        // The refused feed adds nothing to the box.
        assertEquals(0, page.feedBox().getChildCount());

        // Finishing the app's own URL again restores trust on the same page.
        page.trusted();
        assertEquals(true, page.ads("initializeAds", true));
        // initializeAds(false) answers false and withdraws consent. From then on the environment
        // is no longer android_pangle, and shows fail with the consent message.
        assertEquals(false, page.ads("initializeAds", false));
        assertFalse(page.ads("getEnvironment").equals("android_pangle"));
        page.ads("showInterstitial", "w1", "p", "content_unlock_calendar");
        assertEquals("[\"w1\",\"failed\",\"请先同意隐私政策\"]", page.callback("XiheNativeAds.onResult").toString());
    }

    @Test
    public void eachScenePicksItsAdUnit() throws Exception {
        Page page = new Page().trusted();
        assertTrue((Boolean) page.ads("initializeAds", true));
        // Each row holds the show method, the scene and the expected ad unit. ai_followup shares
        // the chat_unlock unit, and a null scene falls back to the default interstitial unit.
        String[][] cases = {
                {"showRewarded", "relation_report_unlock", "104393201"},
                {"showRewarded", "ai_followup", "104319436"},
                {"showInterstitial", "content_unlock_calendar_month", "104392904"},
                {"showInterstitial", "content_unlock_outlook_year_2027", "104392632"},
                {"showInterstitial", "content_unlock_action_date", "104389968"},
                {"showInterstitial", null, "104335926"},
        };
        for (String[] c : cases) {
            page.ads(c[0], "id", "p", c[1]);
            // The scene is the assertion message, so a failure names the case, printing "null" for
            // the last row.
            assertEquals(c[1], c[2], slotOf(page.callback("XiheNativeAds.onResult")));
        }
    }
}
