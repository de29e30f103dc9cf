package com.pelterel.wificalling.location.geofence.utils;

import android.content.Context;
import android.util.Log;

import com.pelterel.wificalling.location.geofence.content.ContentProviderUtils;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;

import java.util.ArrayList;

/**
 * The home Wi-Fi geofences kept on the phone (in ContentProviderUtils' store), which
 * LocationService watches.
 */
public class GeofenceUtils {

    private static final String TAG = "GeofenceUtils";

    public enum REQUEST_TYPE {
        ADD, REMOVE
    }

    // the context of the last change, for logGeofences
    private static Context sContext;

    public static void deleteAllGeofences(Context context) {
        sContext = context.getApplicationContext();
        ContentProviderUtils.Factory.get(context).saveList(new ArrayList<SimpleGeofence>());
    }

    public static void addLocationGeofence(SimpleGeofence geofence, Context context) {
        sContext = context.getApplicationContext();
        ContentProviderUtils store = ContentProviderUtils.Factory.get(context);
        ArrayList<SimpleGeofence> list = store.getList();
        list.add(geofence);
        store.saveList(list);
    }

    /**
     * null when there is no context to read the store with.
     */
    public static ArrayList<SimpleGeofence> getGeofenceList(Context context) {
        if (context == null) {
            return null;
        }
        return ContentProviderUtils.Factory.get(context).getList();
    }

    public static void logGeofences() {
        ArrayList<SimpleGeofence> list = getGeofenceList(sContext);
        if (list == null) {
            return;
        }
        for (SimpleGeofence geofence : list) {
            Log.i(TAG, geofence.toString());
        }
    }
}
