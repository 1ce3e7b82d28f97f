/*
 * Tests XiheAppBridge. A page whose last finished load is not the app's URL gets placeholder facts
 * and no share, while the trusted page gets real values. Sharing goes through a chooser that wraps
 * ACTION_SEND. Saving an image goes through MediaStore as a pending entry that is completed
 * afterwards. First activation can be claimed once, and installer packages map to source labels.
 */
package com.galsavel.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
    /**
     * The order of the calls fixes the positions that the expected arrays compare against.
     */
    private static Object[] facts(Page page) {
        return new Object[]{page.app("getDistributionChannel"), page.app("isAiEnabled"),
                page.app("isAnalyticsTest"), page.app("getAppVersion"), page.app("isDailyReminderSupported"),
                page.app("isPersonalReminderV2Supported"), page.app("isPersonalReminderV3Supported")};
    }

    @Test
    public void factsAnswerOnlyATrustedPage() {
        Page page = new Page().finish("https://other.example/");
        // An untrusted page gets "untrusted", false for every flag, and an empty version.
        assertArrayEquals(new Object[]{"untrusted", false, false, "", false, false, false}, facts(page));
        page.trusted();
        assertArrayEquals(new Object[]{"standard", true, false, "1.0.26", true, true, true}, facts(page));
    }

    @Test
    public void shareTextOffersSubjectAndJoinedText() {
        Page page = new Page().finish("https://other.example/");
        page.app("shareText", "标题", "今天宜出行", "https://calendar-app.example/d/1");
        // The untrusted share starts no activity at all.
        assertNull(page.nextStarted());

        page.trusted().app("shareText", "标题", "今天宜出行", "https://calendar-app.example/d/1");
        Intent send = page.shared();
        assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text and the link are joined by a newline. Below, a null subject falls back to the
        // app's name and a null link leaves the text alone.
        assertEquals("今天宜出行\nhttps://calendar-app.example/d/1", send.getStringExtra(Intent.EXTRA_TEXT));

        page.app("shareText", null, "只有文字", null);
        send = page.shared();
        assertEquals("羲和日历", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("只有文字", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveImageWritesAFinishedGalleryEntry() throws Exception {
        Page page = new Page().trusted();
        byte[] png = Page.png();
        ShadowContentResolver resolver = shadowOf(page.activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The first insert is expected to get id 1, so its output stream is captured in this
        // buffer.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);

        // Invalid base64 and a JPEG data URL are both rejected without inserting. Only the third
        // call writes, which is why one insert is expected.
        page.app("saveImage", "data:image/png;base64,@@@@", "x.png");
        page.app("saveImage", "data:image/jpeg;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "x.png");
        page.app("saveImage", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "我们/关系");
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        // "/" in the requested name becomes "-" and ".png" is appended.
        assertEquals("我们-关系.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/羲和日历", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The entry is inserted with IS_PENDING 1 and updated to 0 after the bytes are written, so
        // the gallery lists only finished files.
        assertEquals(1, (int) values.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(png, written.toByteArray());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstActivationIsClaimedOnceAndInstallersAreClassified() throws Exception {
        Page page = new Page().trusted();
        assertEquals(true, page.app("claimFirstActivation"));
        // The claim is remembered, so the second call answers false.
        assertEquals(false, page.app("claimFirstActivation"));

        String[][] cases = {
                {"com.huawei.appmarket", "huawei_store"},
                {"com.google.android.packageinstaller", "sideload"},
                {"com.example.tool", "other"}};
        for (String[] c : cases) {
            // The same package is set as both the initiating and the installing package.
            shadowOf(page.activity.getPackageManager()).setInstallSourceInfo("com.galsavel.calendar", c[0], c[0]);
            JSONObject attribution = new JSONObject((String) page.app("getInstallAttribution"));
            // The Huawei store maps to huawei_store and the Android package installer to sideload.
            // Any other installer maps to "other", and the installer package is echoed back.
            assertEquals(c[1], attribution.getString("source"));
            assertEquals(c[0], attribution.getString("installerPackage"));
        }
    }
}
