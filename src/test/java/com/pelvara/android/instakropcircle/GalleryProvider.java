/*
 * Gives tests a content uri whose query yields a chosen file path. pick() stores the path in a
 * static field, registers this provider under the authority "gallery" and returns a uri on it.
 * Every query on that uri answers with a single row holding the stored path.
 */
package com.pelvara.android.instakropcircle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The tests' gallery: a picked content uri whose query answers the file path given to pick(). */
public class GalleryProvider extends ContentProvider {

    /**
     * Static because Robolectric creates the provider instance itself; the last pick() wins for
     * every later query.
     */
    private static String path;

    public static Uri pick(String filePath) {
        path = filePath;
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        return Uri.parse("content://gallery/images/1");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The row has exactly one value, so a query works only with a one-column projection, such
        // as the DATA-only query the activities make.
        cursor.addRow(new Object[]{path});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
