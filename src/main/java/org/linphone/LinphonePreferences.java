package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.linphone.core.ProxyConfig;

/**
 * Settings of the engine kept in the default preferences.
 */
public class LinphonePreferences {
	private static final String PUSH_REG_ID_KEY = "pref_push_notification_regid_key";
	private static LinphonePreferences instance;
	private Context mContext;

	public static synchronized LinphonePreferences instance() {
		if (instance == null) {
			instance = new LinphonePreferences();
		}
		return instance;
	}

	public void setContext(Context c) {
		mContext = c.getApplicationContext();
	}

	public String getPushNotificationRegistrationID() {
		return mContext == null ? "" : PreferenceManager.getDefaultSharedPreferences(mContext).getString(PUSH_REG_ID_KEY, "");
	}

	/**
	 * The contact parameters that let the SIP server wake the app through the push service.
	 */
	public String getPushContactParameters() {
		String regId = getPushNotificationRegistrationID();
		return regId.equals("") ? null : "pn-type=firebase;pn-tok=" + regId;
	}

	/**
	 * Keeps the push token and hands it to the registered account.
	 */
	public void setPushNotificationRegistrationID(String regId) {
		if (mContext == null) {
			Log.e("LinphonePreferences", "[Push Notification] no context, token dropped");
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().putString(PUSH_REG_ID_KEY, regId).commit();
		if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getDefaultProxyConfig() != null) {
			ProxyConfig cfg = LinphoneManager.getLc().getDefaultProxyConfig();
			cfg.edit();
			cfg.setContactUriParameters(getPushContactParameters());
			cfg.done();
		}
	}
}
