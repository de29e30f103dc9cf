package com.pelterel.wificalling.location.geofence.content;

import android.content.Context;
import android.util.Log;

import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The stored geofences: one list, serialized in a private file of the app. GeofenceUtils writes
 * it, LocationService reads it.
 */
public class ContentProviderUtils {
	private static final String TAG = "ContentProviderUtils";
	private static final String FILE = "geofences.dat";

	private final Context mContext;

	public static class Factory {
		public static ContentProviderUtils get(Context context) {
			return new ContentProviderUtils(context.getApplicationContext());
		}
	}

	private ContentProviderUtils(Context context) {
		mContext = context;
	}

	/**
	 * Empty when nothing is stored yet or the file cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<SimpleGeofence> getList() {
		try (ObjectInputStream in = new ObjectInputStream(mContext.openFileInput(FILE))) {
			return (ArrayList<SimpleGeofence>) in.readObject();
		} catch (FileNotFoundException e) {
			return new ArrayList<SimpleGeofence>();
		} catch (Exception e) {
			Log.e(TAG, "getList: " + e);
			return new ArrayList<SimpleGeofence>();
		}
	}

	/**
	 * Replaces the stored list.
	 */
	public void saveList(ArrayList<SimpleGeofence> list) {
		try (ObjectOutputStream out = new ObjectOutputStream(mContext.openFileOutput(FILE, Context.MODE_PRIVATE))) {
			out.writeObject(list);
		} catch (Exception e) {
			Log.e(TAG, "saveList: " + e);
		}
	}
}
