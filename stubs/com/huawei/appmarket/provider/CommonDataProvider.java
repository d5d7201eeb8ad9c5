// Stand-in for Huawei AppGallery's attribution provider (content://com.huawei.appmarket.commondata):
// insert() keeps a record per package; a query of item/5 with the package name as selectionArgs[0]
// answers its record as columns package, enterAgTime, installedFinishTime, startDownloadTime, trackId.
package com.huawei.appmarket.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class CommonDataProvider extends ContentProvider {
    private static final String[] COLUMNS = {"package", "enterAgTime", "installedFinishTime", "startDownloadTime", "trackId"};
    private final Map<String, ContentValues> records = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        records.put(values.getAsString(COLUMNS[0]), values);
        return Uri.withAppendedPath(uri, values.getAsString(COLUMNS[0]));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/item/5".equals(uri.getPath())) {
            return null;
        }
        // Projection, selection and sortOrder are ignored, so every match returns all five columns
        // in COLUMNS order. The ContentProvider contract instead returns only the projected
        // columns.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        ContentValues record = records.get(selectionArgs[0]);
        if (record != null) {
            Object[] row = new Object[COLUMNS.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = record.get(COLUMNS[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
