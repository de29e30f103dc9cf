/*
 * Stand-in for the phone's media store (authority media), which Robolectric lacks: only the
 * pictures (images/media). A row names a file under external storage at its relative path;
 * apps write and read the picture through the row's URI. The host registers it; it is not part
 * of the app.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // With no file name, SQLiteOpenHelper keeps this table in memory, so rows are lost once it
        // closes, unlike the real media store.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, relative_path TEXT, _display_name TEXT,"
                        + " mime_type TEXT, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaColumns.RELATIVE_PATH)),
                values.getAsString(MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        ContentValues row = new ContentValues(values);
        row.put(MediaColumns.DATA, file.getPath());
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow("images", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The selection, its arguments and the sort order are ignored, and only the row whose _id
        // is the URI's last segment is returned, so a query on the whole images/media collection
        // finds nothing; the real media store honours them.
        return helper.getReadableDatabase().query("images", projection, "_id=?", new String[] { uri.getLastPathSegment() },
                null, null, null);
    }

    private String column(Uri uri, String column) throws FileNotFoundException {
        Cursor c = query(uri, new String[] { column }, null, null, null);
        try {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(column(uri, MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        try {
            return column(uri, MediaColumns.MIME_TYPE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            new File(column(uri, MediaColumns.DATA)).delete();
        } catch (FileNotFoundException e) {
            return 0;
        }
        return helper.getWritableDatabase().delete("images", "_id=?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }
}
