package com.pelvara.android.instakropcircle.common;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the cursors an activity queries under a key, so that a new query under the same key
 * closes the one it replaces and Clear() closes them all when the activity goes away.
 */
public class KeyCursorManager {

    private final Activity mActivity;
    private final Map<String, Cursor> mCursors = new HashMap<String, Cursor>();

    public KeyCursorManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Queries through the activity's ContentResolver. Returns null when the resolver gives no
     * cursor.
     */
    public Cursor GetManagedQuery(String key, Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        Cursor cursor = mActivity.getContentResolver().query(uri, projection, selection,
                selectionArgs, sortOrder);
        Cursor old = mCursors.put(key, cursor);
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
        return cursor;
    }

    public void Clear() {
        for (Cursor cursor : mCursors.values()) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        mCursors.clear();
    }
}
