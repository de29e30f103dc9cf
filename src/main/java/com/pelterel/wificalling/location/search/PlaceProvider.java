package com.pelterel.wificalling.location.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.pelterel.common.http.HttpUtil;
import com.pelterel.wificalling.ui.UIHelper;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Place search for the home Wi-Fi location: a query with selectionArgs {text} asks the geocoding
 * service (the host of UIHelper.QUERYADDRESS) for that address and gives one row per place found,
 * columns address, lat, lng as strings. SEARCH_URI and DETAILS_URI answer alike.
 */
public class PlaceProvider extends ContentProvider {
    private static final String TAG = "PlaceProvider";
    public static final String AUTHORITY = "com.pelterel.wificalling.location.search.PlaceProvider";
    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");
    public static final Uri DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/details");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "address", "lat", "lng" });
        if (selectionArgs == null || selectionArgs.length == 0 || selectionArgs[0] == null) {
            return cursor;
        }
        try {
            String host = UIHelper.QUERYADDRESS.substring(0, UIHelper.QUERYADDRESS.indexOf("/maps/api/"));
            String json = HttpUtil.getString(host + "/maps/api/geocode/json?address="
                    + URLEncoder.encode(selectionArgs[0], "UTF-8"), 1);
            // rows without a position are left out, the callers parse lat and lng
            for (HashMap<String, String> place : new PlaceJSONParser().parseAddress(new JSONObject(json))) {
                if (place.get("lat") != null && place.get("lng") != null) {
                    cursor.addRow(new String[] { place.get("address"), place.get("lat"), place.get("lng") });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "search " + selectionArgs[0] + ": " + e);
        }
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
