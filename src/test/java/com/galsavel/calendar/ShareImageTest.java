/*
 * Checks the shareImage bridge call end to end: a base64 PNG data URL becomes a send intent whose
 * stream URI is served by ShareImageProvider, and a receiving app reads the same bytes back
 * through it. The second test calls the provider directly to show that it serves only files in the
 * shared cache folder, and only for reading.
 */
package com.galsavel.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTest {
    @Test
    public void sharedPngReachesTheChosenAppThroughTheProvider() throws Exception {
        Page page = new Page().trusted();
        byte[] png = Page.png();
        // Arguments are the data URL, the subject, the text and a link; the text and the link
        // reach EXTRA_TEXT joined by a newline.
        page.app("shareImage", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
                "关系报告", "看看我们", "https://calendar-app.example/r/1");

        Intent send = page.shared();
        assertEquals("关系报告", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("看看我们\nhttps://calendar-app.example/r/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the chosen app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);

        ContentResolver resolver = Page.context().getContentResolver();
        assertEquals("image/png", resolver.getType(uri));
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(png, input.readAllBytes());
        }
        // The query answers the openable columns a receiver reads: a name ending in .png and the
        // size in bytes.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)).endsWith(".png"));
            assertEquals(png.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }

        // A JPEG data URL and an empty PNG payload are both refused, since neither starts an
        // activity.
        page.app("shareImage", "data:image/jpeg;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "t", "x", "");
        page.app("shareImage", "data:image/png;base64,", "t", "x", "");
        assertNull(page.nextStarted());
    }

    @Test
    public void providerOpensOnlyFilesOfTheSharedFolderReadOnly() throws Exception {
        File cache = Page.context().getCacheDir();
        new File(cache, "shared").mkdirs();
        File shared = new File(cache, "shared/a.png");
        Files.write(shared.toPath(), Page.png());
        Files.write(new File(cache, "secret.png").toPath(), Page.png());
        ContentResolver resolver = Page.context().getContentResolver();
        Uri uri = ShareImageProvider.uriForFile(Page.context(), shared);

        assertThrows(SecurityException.class, () -> resolver.openOutputStream(uri));
        // An encoded ../ that would reach secret.png in the cache root fails just like a missing
        // file, and a query for a missing file gives null rather than an empty cursor.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://" + ShareImageProvider.AUTHORITY + "/..%2Fsecret.png")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://" + ShareImageProvider.AUTHORITY + "/missing.png")));
        assertNull(resolver.query(Uri.parse("content://" + ShareImageProvider.AUTHORITY + "/missing.png"),
                null, null, null, null));
    }
}
