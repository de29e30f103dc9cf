/*
 * Callbacks the host app supplies to the SIP SDK: looking up contact info for a caller, building
 * an in-call Notification (given any existing one), and receiving an integer Ec calibration
 * result. It also defines constants for the call-log action, the missed-call notification id and
 * its extra key.
 */
package com.pelterel.sipsdk;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public interface SipCallHandler {
	public SipContactInfo getContactInfo(String from, String line, long incallTimestamp, ImageView imageView);
	public Notification createInCallNotification(Context context, String caller, String callerAON, String from, int colorCode, Bitmap image, Notification existingNotif);
	public void sendEcCalibrationResult(int result);
	
	static final public String ACTION_SIPCALL_LOG = "com.pelterel.siplib.calllog";
	static final public int MISSED_CALL_NOTIF_ID = 2010;
	static final public String EXTRA_MISSED_CALL = "missed_call";
}
