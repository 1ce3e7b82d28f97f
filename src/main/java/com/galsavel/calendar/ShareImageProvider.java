package com.galsavel.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the PNGs that AppBridge.shareImage writes under the cache's shared folder, read-only, to
 * the app that was granted the URI. A URI names one file of that folder by its name.
 */
public class ShareImageProvider extends ContentProvider {
    static final String AUTHORITY = "com.galsavel.calendar.shareimage";

    /** The folder that AppBridge.shareImage writes into and this provider serves from. */
    static File sharedDirectory(Context context) {
        return new File(context.getCacheDir(), "shared");
    }

    static Uri uriForFile(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Resolves the URI's last segment inside the shared folder; a name that leads out of it, or a
     * file that is gone, is not found.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        File directory = sharedDirectory(getContext());
        String name = uri.getLastPathSegment();
        try {
            File file = new File(directory, name == null ? "" : name).getCanonicalFile();
            if (file.getParentFile().equals(directory.getCanonicalFile()) && file.isFile()) { return file; }
        } catch (IOException ignored) {
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) { throw new SecurityException("只读"); }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    /**
     * Answers the OpenableColumns that a receiving app asks for; other columns are left out.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException missing) {
            return null;
        }
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add(column, file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                row.add(column, file.length());
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }
}
