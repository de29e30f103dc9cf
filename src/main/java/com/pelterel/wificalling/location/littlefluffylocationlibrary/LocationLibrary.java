/*
 * All state is static. initialiseLibrary must run first; until it does, startAlarmAndListener
 * returns at once. Start registers one listener with the network and GPS providers, first storing
 * their last known fixes, and each later fix overwrites the latitude and longitude kept in
 * preferences for LocationInfo. stopAlarmAndListener unregisters the listener and clears it so
 * that start can run again.
 */
package com.pelterel.wificalling.location.littlefluffylocationlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Background location: asks the system for a fix at the set interval and keeps the last one,
 * which LocationInfo reads back.
 */
public class LocationLibrary {

    private static final String TAG = "LocationLibrary";
    static final String PREFS = "LocationLibrary";

    /**
     * Becomes true on the first initialiseLibrary call and is never reset here.
     */
    public static boolean initialised = false;
    private static boolean showDebugOutput = false;
    /**
     * The minimum time, in ms, between updates asked of each provider.
     */
    private static long locationFrequency;
    /**
     * Used only in the debug log line of storeLocation.
     */
    private static String broadcastPrefix;
    private static LocationListener listener;

    public static void showDebugOutput(boolean showDebugOutput) {
        LocationLibrary.showDebugOutput = showDebugOutput;
    }

    public static void initialiseLibrary(Context context, long frequencyMillis, int maximumAgeMillis, String packageName) {
        // A second call returns here, so the first call's frequency and package name stay for the
        // life of the process.
        if (initialised) {
            return;
        }
        locationFrequency = frequencyMillis;
        broadcastPrefix = packageName;
        initialised = true;
        if (showDebugOutput) Log.d(TAG, "initialised " + packageName + " every " + frequencyMillis + " ms");
    }

    public static void startAlarmAndListener(final Context context) {
        // The listener check stops a second registration; calling start again before stop does
        // nothing.
        if (!initialised || listener != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        listener = new LocationListener() {
            public void onLocationChanged(Location location) {
                storeLocation(appContext, location);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            public void onProviderEnabled(String provider) {
            }
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Network comes before GPS. When both have a cached fix, both are stored and the GPS
            // one, written second, is what remains.
            for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                // The contains check skips a provider the device lacks instead of asking it for
                // updates.
                if (lm.getAllProviders().contains(provider)) {
                    storeLocation(appContext, lm.getLastKnownLocation(provider));
                    // A distance of 0 makes updates depend only on time. The main looper delivers
                    // them on the main thread, whatever thread called start.
                    lm.requestLocationUpdates(provider, locationFrequency, 0, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // The exception ends the loop, but the listener stays assigned, so a later start does
            // nothing until stop clears it.
            Log.e(TAG, "no location permission: " + e.getMessage());
        }
    }

    public static void stopAlarmAndListener(Context context) {
        if (listener != null) {
            LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(listener);
            // Clearing the field is what lets startAlarmAndListener register again.
            listener = null;
        }
    }

    private static void storeLocation(Context context, Location location) {
        // getLastKnownLocation gives null when no fix is cached; the earlier stored values are
        // then kept.
        if (location == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Doubles are narrowed to floats, about seven significant digits. commit writes
        // synchronously, so a LocationInfo made right after this sees the new values.
        prefs.edit().putFloat(LocationInfo.KEY_LAT, (float) location.getLatitude())
                .putFloat(LocationInfo.KEY_LONG, (float) location.getLongitude()).commit();
        if (showDebugOutput) Log.d(TAG, broadcastPrefix + " location " + location.getLatitude() + "," + location.getLongitude());
    }
}
