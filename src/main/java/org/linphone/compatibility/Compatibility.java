package org.linphone.compatibility;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Compatibility {

	/**
	 * From Android 8 a service started from the background has to go foreground; the service
	 * itself calls startForeground.
	 */
	public static void startService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
