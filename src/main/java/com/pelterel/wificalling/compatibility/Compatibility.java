package com.pelterel.wificalling.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.pelterel.wificalling.R;

/**
 * Notification helpers across Android versions.
 */
public class Compatibility {
	private static final String NETWORK_CHANGE_CHANNEL_ID = "network_change_channel";

	public static void setNotificationLatestEventInfo(Notification.Builder builder, Context context,
			String title, String text, PendingIntent intent) {
		builder.setContentTitle(title).setContentText(text).setContentIntent(intent);
	}

	/**
	 * The home Wi-Fi alert. From Android 8 a notification needs a channel, whose importance
	 * replaces the priority.
	 */
	public static Notification createNetworkChangeNotification(Context context, int priority, String title,
			String text, Bitmap largeIcon, PendingIntent intent) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(NETWORK_CHANGE_CHANNEL_ID,
					context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, NETWORK_CHANGE_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context).setPriority(priority);
		}
		builder.setSmallIcon(R.drawable.noti_big_icon).setLargeIcon(largeIcon).setTicker(title).setAutoCancel(true);
		setNotificationLatestEventInfo(builder, context, title, text, intent);
		return builder.build();
	}
}
