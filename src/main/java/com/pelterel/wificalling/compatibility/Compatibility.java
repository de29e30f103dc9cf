/*
 * Static helpers for two jobs. One builds the home Wi-Fi alert, using a channel on Android 8 and
 * later and a priority before that. The others read a contact's display-name column or photo, or
 * append insert, update and delete operations for a contact's SIP address to a list the caller
 * passes in. Those helpers only add to the list; nothing runs until the caller applies the batch,
 * for example with ContentResolver.applyBatch.
 */
package com.pelterel.wificalling.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.pelterel.wificalling.R;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Data;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Notification and contacts helpers across Android versions.
 */
public class Compatibility {
	/**
	 * The channel id is the same on every call, so the system keeps a single channel for these
	 * alerts.
	 */
	private static final String NETWORK_CHANGE_CHANNEL_ID = "network_change_channel";

	public static void setNotificationLatestEventInfo(Notification.Builder builder, Context context,
			String title, String text, PendingIntent intent) {
		// The builder is changed in place; the method returns nothing, and the caller keeps
		// building on the same object.
		builder.setContentTitle(title).setContentText(text).setContentIntent(intent);
	}

	/**
	 * The home Wi-Fi alert. From Android 8 a notification needs a channel, whose importance
	 * replaces the priority.
	 */
	public static Notification createNetworkChangeNotification(Context context, int priority, String title,
			String text, Bitmap largeIcon, PendingIntent intent) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// This runs on every call. Creating a channel whose id already exists adds no second
			// channel, and the importance set at first creation stays, including any change the
			// user made.
			nm.createNotificationChannel(new NotificationChannel(NETWORK_CHANGE_CHANNEL_ID,
					context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, NETWORK_CHANGE_CHANNEL_ID);
		} else {
			// The priority argument is used only on this branch, before Android 8, where no
			// channel exists.
			builder = new Notification.Builder(context).setPriority(priority);
		}
		// setAutoCancel makes a tap on the alert dismiss it after its intent is sent.
		builder.setSmallIcon(R.drawable.noti_big_icon).setLargeIcon(largeIcon).setTicker(title).setAutoCancel(true);
		setNotificationLatestEventInfo(builder, context, title, text, intent);
		return builder.build();
	}

	public static int getCursorDisplayNameColumnIndex(Cursor cursor) {
		// Returns -1 when the cursor has no display-name column, so check the index before
		// reading.
		return cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	}

	/**
	 * The contact's photo (thumbnail), or null when it has none.
	 */
	public static InputStream getContactPictureInputStream(ContentResolver cr, String id) {
		// The id must be numeric: "42" gives the contact URI ending in /42, while a value such as
		// "12a" makes Long.parseLong throw NumberFormatException.
		return ContactsContract.Contacts.openContactPhotoInputStream(cr,
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)));
	}

	/**
	 * Adds the SIP address to the raw contact inserted by the first operation of ops.
	 */
	public static void addSipAddressToContact(Context context, ArrayList<ContentProviderOperation> ops, String sipAddress) {
		// The back reference takes the raw contact id from the result of operation index 0. This
		// entry therefore has to be applied in the same batch as that insert, and it must come
		// after it.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
				.withValue(SipAddress.SIP_ADDRESS, sipAddress)
				.withValue(SipAddress.TYPE, SipAddress.TYPE_OTHER)
				.build());
	}

	public static void addSipAddressToContact(Context context, ArrayList<ContentProviderOperation> ops, String sipAddress, String rawContactID) {
		// Takes an existing raw contact id directly, so unlike the overload above this entry can
		// go in any batch.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValue(Data.RAW_CONTACT_ID, rawContactID)
				.withValue(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
				.withValue(SipAddress.SIP_ADDRESS, sipAddress)
				.withValue(SipAddress.TYPE, SipAddress.TYPE_OTHER)
				.build());
	}

	public static void updateSipAddressForContact(ArrayList<ContentProviderOperation> ops, String oldSipAddress, String newSipAddress, String contactID) {
		// Matches rows by aggregate contact id, SIP address MIME type and the old address. Every
		// matching row changes, even across several raw contacts of that contact, and no row
		// changes, without error, when the old address is absent.
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
				.withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + SipAddress.SIP_ADDRESS + "=?",
						new String[] { contactID, SipAddress.CONTENT_ITEM_TYPE, oldSipAddress })
				.withValue(SipAddress.SIP_ADDRESS, newSipAddress)
				.build());
	}

	public static void deleteSipAddressFromContact(ArrayList<ContentProviderOperation> ops, String oldSipAddress, String contactID) {
		// Uses the same three-part match as the update above, so it deletes every row carrying the
		// old address and silently deletes nothing when there is none.
		ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
				.withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + SipAddress.SIP_ADDRESS + "=?",
						new String[] { contactID, SipAddress.CONTENT_ITEM_TYPE, oldSipAddress })
				.build());
	}
}
