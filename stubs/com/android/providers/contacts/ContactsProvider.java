/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps raw contacts and their data rows (name, phone, organization, photo, SIP address)
 * in SQLite, one contact per raw contact, and answers the contacts view, a contact's photo and
 * PhoneLookup by number. The host registers it; it is not part of the app.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {
    private static final int RAW = 1, DATA = 2, CONTACTS = 3, PHOTO = 4, LOOKUP = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
    }
    /**
     * Only the structured name, a company and a phone number feed the display name here; the real
     * provider also falls back to a nickname or an email address.
     */
    private static final String NAME = "(SELECT nullif(trim(ifnull(data2,'') || ' ' || ifnull(data3,'')),'') FROM view_data d"
            + " WHERE d.contact_id = r.contact_id AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "')";

    private SQLiteOpenHelper helper;
    private boolean inBatch;

    @Override
    public boolean onCreate() {
        // With no file name, SQLiteOpenHelper keeps this database in memory, so every contact is
        // lost once it closes; the real provider keeps its contacts in a database file.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT)");
                StringBuilder cols = new StringBuilder();
                for (int i = 1; i <= 15; i++) cols.append(", data").append(i);
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + cols + ")");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id FROM data"
                        + " JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
                // The display name comes from the structured name, else the company, else a number.
                db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, coalesce(" + NAME + ", "
                        + first(Organization.CONTENT_ITEM_TYPE, "data1") + ", " + first(Phone.CONTENT_ITEM_TYPE, "data1")
                        + ") AS display_name, CASE WHEN " + first(Photo.CONTENT_ITEM_TYPE, "data15") + " IS NOT NULL THEN '"
                        + ContactsContract.Contacts.CONTENT_URI + "/' || r.contact_id || '/photo' END AS photo_uri, "
                        + "EXISTS " + first(Phone.CONTENT_ITEM_TYPE, "1") + " AS has_phone_number FROM raw_contacts r");
                db.execSQL("CREATE VIEW phone_lookup AS SELECT c._id AS _id, c.display_name AS display_name, c.photo_uri AS photo_uri,"
                        + " d.data1 AS number, d.data2 AS type, d.data3 AS label, replace(replace(replace(d.data1, ' ', ''), '-', ''), '+', '')"
                        + " AS normalized_number FROM view_data d JOIN contacts c ON c._id = d.contact_id WHERE d.mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String first(String mimetype, String column) {
        return "(SELECT " + column + " FROM view_data d WHERE d.contact_id = r.contact_id AND d.mimetype = '" + mimetype
                + "' ORDER BY d._id LIMIT 1)";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
        case RAW:
            return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
        case DATA:
            return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
        case CONTACTS:
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        case PHOTO:
            return db.query("view_data", projection, "contact_id=? AND mimetype=?",
                    new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE }, null, null, null);
        case LOOKUP:
            // A number matches only if it is equal once spaces, hyphens and plus signs are
            // removed, so "+44 20 7946" finds a stored "4420 7946" but not "020 7946"; the real
            // provider matches numbers more loosely than exact equality.
            String number = uri.getLastPathSegment().replaceAll("[ +-]", "");
            return db.query("phone_lookup", projection, "normalized_number=?", new String[] { number }, null, null, null);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
        case RAW:
            id = db.insertOrThrow("raw_contacts", "account_type", values);
            ContentValues cv = new ContentValues();
            cv.put("contact_id", id);
            db.update("raw_contacts", cv, "_id=?", new String[] { String.valueOf(id) });
            break;
        case DATA:
            id = db.insertOrThrow("data", null, values);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n;
        switch (MATCHER.match(uri)) {
        case RAW:
            n = helper.getWritableDatabase().update("raw_contacts", values, selection, selectionArgs);
            break;
        case DATA:
            n = helper.getWritableDatabase().update("data", values, dataRows(selection), selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int n;
        switch (MATCHER.match(uri)) {
        case RAW:
            // The row is removed at once here, whereas the real provider, for a caller that is not
            // a sync adapter, only marks the raw contact as deleted.
            n = db.delete("raw_contacts", selection, selectionArgs);
            // a raw contact's data rows go with it
            db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
            break;
        case DATA:
            n = db.delete("data", dataRows(selection), selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return n;
    }

    /** Data rows are selected through the view, which adds contact_id. */
    private static String dataRows(String selection) {
        return selection == null ? null : "_id IN (SELECT _id FROM view_data WHERE " + selection + ")";
    }

    /** The batch runs in one transaction; back-references are resolved by ContentProviderOperation. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        inBatch = true;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            inBatch = false;
            changed();
        }
    }

    private void changed() {
        if (!inBatch) getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    /** A contact's photo as a file, for ContentResolver.openInputStream. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PHOTO) throw new FileNotFoundException(uri.toString());
        Cursor c = query(uri, new String[] { Photo.PHOTO }, null, null, null);
        byte[] photo = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        if (photo == null) throw new FileNotFoundException(uri.toString());
        File f = new File(getContext().getCacheDir(), "contact_photo_" + uri.getPathSegments().get(1));
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(photo);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null here; the real provider returns the MIME type of contacts, raw
        // contacts and data rows.
        return null;
    }
}
