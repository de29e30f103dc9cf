/*
 * Reads the values once, in the constructor. A fix stored later shows up only in a new instance.
 */
package com.pelterel.wificalling.location.littlefluffylocationlibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last fix that LocationLibrary kept. Without one, lastLat and lastLong hold UNSET.
 */
public class LocationInfo {

    /**
     * Compare against this with ==. It lies outside the latitude range of -90 to 90 and the
     * longitude range of -180 to 180, so it cannot be mistaken for a real fix.
     */
    public static final float UNSET = -2147.4836f;
    /**
     * These keys are shared with LocationLibrary.storeLocation, which writes them.
     */
    static final String KEY_LAT = "lastLat";
    static final String KEY_LONG = "lastLong";

    public float lastLat;
    public float lastLong;

    public LocationInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LocationLibrary.PREFS, Context.MODE_PRIVATE);
        lastLat = prefs.getFloat(KEY_LAT, UNSET);
        lastLong = prefs.getFloat(KEY_LONG, UNSET);
    }
}
