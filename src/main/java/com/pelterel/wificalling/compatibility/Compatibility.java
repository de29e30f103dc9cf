package com.pelterel.wificalling.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Notification helpers across Android versions.
 */
public class Compatibility {

	public static void setNotificationLatestEventInfo(Notification.Builder builder, Context context,
			String title, String text, PendingIntent intent) {
		builder.setContentTitle(title).setContentText(text).setContentIntent(intent);
	}
}
