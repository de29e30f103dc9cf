package org.linphone;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.InputStream;

import org.linphone.core.Address;

/**
 * Helpers shared by the screens.
 */
public final class LinphoneUtils {
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	private LinphoneUtils() {
	}

	public static void dispatchOnUIThread(Runnable r) {
		mHandler.post(r);
	}

	/**
	 * The arguments of the OTT purchase page (OTTPaymentFragment).
	 */
	public static Bundle initOTTBundle(boolean showTitle, String flow, String sipID, int basicSlot, String langFlag) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("showTitle", showTitle);
		bundle.putString("flow", flow);
		bundle.putString("sipID", sipID);
		bundle.putInt("basicSlot", basicSlot);
		bundle.putString("lang", langFlag);
		return bundle;
	}

	public static boolean isSipAddress(String numberOrAddress) {
		return numberOrAddress != null && (numberOrAddress.startsWith("sip:") || numberOrAddress.contains("@"));
	}

	/**
	 * "sip:1234@host" and "1234@host" both give "1234".
	 */
	public static String getUsernameFromAddress(String address) {
		String username = address.startsWith("sip:") ? address.substring(4) : address;
		int at = username.indexOf("@");
		return at >= 0 ? username.substring(0, at) : username;
	}

	/**
	 * Looks the address's number up in the phone's contacts. When found, the address takes the
	 * contact's name and the number's type, and the contact's photo is returned.
	 */
	public static Uri findUriPictureOfContactAndSetDisplayName(Address address, ContentResolver resolver) {
		String number = address.getUsername();
		if (number == null || number.equals("")) return null;
		Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = null;
		try {
			c = resolver.query(lookup, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
			if (c != null && c.moveToFirst()) {
				address.setDisplayName(c.getString(0));
				address.setPhoneType(c.getInt(1));
				String photo = c.getString(2);
				return photo == null ? null : Uri.parse(photo);
			}
		} catch (Exception e) {
			Log.w("LinphoneUtils", "contact lookup failed: " + e.getMessage());
		} finally {
			if (c != null) c.close();
		}
		return null;
	}

	/**
	 * The number of pixels that many density-independent pixels take on this screen.
	 */
	public static int dpToPixels(Resources res, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * Shows the picture at uri (a contact's photo), or notFoundResource when there is none or it
	 * cannot be read.
	 */
	public static void setImagePictureFromUri(Context c, ImageView view, Uri uri, int notFoundResource) {
		Bitmap bm = null;
		if (uri != null) {
			try {
				InputStream is = c.getContentResolver().openInputStream(uri);
				bm = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				Log.w("LinphoneUtils", "no picture at " + uri + ": " + e.getMessage());
			}
		}
		if (bm != null) {
			view.setImageBitmap(bm);
		} else {
			view.setImageResource(notFoundResource);
		}
	}
}
