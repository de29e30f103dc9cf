/*
 * Names the service that handles GCM messages for this receiver, always returning one fixed fully
 * qualified class name and logging each lookup.
 */
package com.pelterel.wificalling.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context ctx) {
		Log.i("GCMReceiver", "!!! Invoked getGCMIntentServiceClassName...");
		return "com.pelterel.firebase.SipFirebaseMessagingService";
	}
}
