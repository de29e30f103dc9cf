/* Stand-in for the SIP engine library's media Version helper: compares with the running Android API level. */
package org.linphone.mediastream;

import android.os.Build;

public class Version {
	public static boolean sdkAboveOrEqual(int value) {
		return Build.VERSION.SDK_INT >= value;
	}
}
