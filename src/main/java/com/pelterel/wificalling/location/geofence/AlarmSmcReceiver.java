/*
 * Turns a geofence alarm broadcast into a notification that opens LinphoneActivity. The text is
 * chosen from the LISTENTER place name, the stored user type and the current Wi-Fi state. That
 * text becomes both the notification text and the activity's LISTENTER extra, with STATUS set to
 * APPROACHING. The notification is posted only while the application reports call boost as on.
 * Fields are overwritten on each broadcast, and notifyWrapper relies on context and mNM having
 * been set by onReceive.
 */
package com.pelterel.wificalling.location.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelterel.wificalling.R;
import com.pelterel.wificalling.compatibility.Compatibility;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.ui.SmcApplication;

import java.util.ArrayList;

import org.linphone.LinphoneActivity;

public class AlarmSmcReceiver extends BroadcastReceiver {
	private NotificationManager mNM;
	public Context context;
	private SmcApplication appContext;
	public ArrayList<SimpleGeofence> geoListLeft = new ArrayList<SimpleGeofence>();
	public ArrayList<SimpleGeofence> geoListEnter = new ArrayList<SimpleGeofence>();
	private SharedPreferences mPref;
	String nameEnter = "";
	private static final int LOCATIONCHANGE_NOTIF_ID = 6;
	private Notification mNetworkChangeNotif;
	private int usertype;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		appContext = (SmcApplication) context.getApplicationContext();
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		nameEnter = intent.getExtras().getString("LISTENTER");
		Intent notifyIntent = new Intent(context, LinphoneActivity.class);
		// readPreference turns an unset type into "0", so parsing succeeds; a stored non-numeric
		// value would throw NumberFormatException here.
		usertype = Integer.valueOf(readPreference(context.getString(R.string.subscriber_usertype)));
		int wifiState = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getWifiState();
		
		String notifyMsgStr = "";
		String notifyTicker = "";
		// For example, with the name Home, a type 0 user with Wi-Fi off gets the ott_wifioff text
		// formatted with Home, while a type 1 user gets the pelterel text with Home filled in
		// twice. Type 0 with Wi-Fi enabling, disabling or unknown, or an empty name, leaves the
		// ticker empty.
		if (!nameEnter.equals("")) {
			if (usertype == 0 && wifiState == WifiManager.WIFI_STATE_DISABLED) {
				notifyMsgStr = context.getResources().getString(R.string.alarm_approach_ott_wifioff_msg);
				notifyTicker = String.format(notifyMsgStr, nameEnter);
			}
			else if(usertype == 0 && wifiState == WifiManager.WIFI_STATE_ENABLED) {
				notifyMsgStr = context.getResources().getString(R.string.alarm_approach_ott_wifion_msg);
				notifyTicker = String.format(notifyMsgStr, nameEnter);
			}
			else if (usertype != 0) {
				notifyMsgStr = context.getResources().getString(R.string.alarm_approach_pelterel_msg);
				notifyTicker = String.format(notifyMsgStr, nameEnter, nameEnter);
			}
		}
		
		notifyIntent.putExtra("STATUS", "APPROACHING");
		notifyIntent.putExtra("LISTENTER", notifyTicker);
		notifyIntent.putExtra("FROM", "Notification");
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        
        mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
		Bitmap NotificationIcon = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			NotificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.noti_big_icon_above_lolipop);
		}
		else
		{
			NotificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.noti_big_icon);
		}
		
		// From API 18 upward the icon passed on is noti_big_icon1; below that the earlier choice,
		// noti_big_icon, is used.
		Bitmap bmpIcon1 = NotificationIcon;
		if (org.linphone.mediastream.Version.sdkAboveOrEqual(Build.VERSION_CODES.JELLY_BEAN_MR2))
		{
			bmpIcon1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.noti_big_icon1);
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so tapping an older notification carries the newest text.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNetworkChangeNotif = Compatibility.createNetworkChangeNotification(context.getApplicationContext(), Notification.PRIORITY_HIGH, 
        		notifyTicker, notifyTicker, bmpIcon1, contentIntent);
        
        if (appContext.getCallBoostStatus() == true)
        {
        	notifyWrapper(LOCATIONCHANGE_NOTIF_ID, mNetworkChangeNotif);
        }
	}
	
	/**
	 * Posts under a fixed ID, so a new alert replaces the previous one instead of adding another;
	 * it returns without posting if no context has been set.
	 */
	private synchronized void notifyWrapper(int notifyID, Notification notification) {
		if (context == null)
			return;

		mNM.notify(notifyID, notification);
	}
	/**
	 * Empty or missing values come back as "0".
	 */
	public String readPreference(String key) {

		String result = mPref.getString(key, "");

		if (result.equals("")) {
			result = "0";
		}
		return result;
	}
}
