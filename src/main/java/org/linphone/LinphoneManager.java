/*
 * Creates and owns a single SIP engine, loads the account saved by sign-up into it, and relays its
 * registration and call events to the rest of the app through package-local broadcasts.
 * createAndStart must run before getInstance or getLc, which throw until then; destroy clears the
 * instance so it can be created again. The manager listens to its own engine, and while a default
 * account exists a timer repeatedly tells the subscriber server the phone is still on Wi-Fi and
 * then refreshes the registration.
 */
package org.linphone;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.pelterel.common.Common;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.HttpParam;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.utils.FileUtils;
import com.pelterel.wificalling.ui.UIHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Owns the SIP engine: creates it with the app's settings, loads the saved account into it and
 * reports its registration to the rest of the app.
 */
public class LinphoneManager extends CoreListenerStub {
	private static final String TAG = "LinphoneManager";
	/**
	 * Set only by createAndStart and cleared only by destroy; every static accessor is
	 * synchronized on the class so these reads and writes do not interleave.
	 */
	private static LinphoneManager instance;

	private final Context mServiceContext;
	private final SharedPreferences mPref;
	private Core mLc;
	private Timer mKeepAliveTimer;
	private CallLogStorage mCallLogStorage;

	private LinphoneManager(Context c) {
		mServiceContext = c;
		mPref = PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static synchronized LinphoneManager createAndStart(Context c) {
		if (instance != null) {
			// A second call without destroy in between throws instead of creating a second engine.
			throw new RuntimeException("Linphone Manager is already initialized");
		}
		instance = new LinphoneManager(c);
		instance.startLibLinphone();
		return instance;
	}

	private void startLibLinphone() {
		String basePath = mServiceContext.getFilesDir().getAbsolutePath();
		// The engine reads and writes its settings in a config file under the app's private files
		// directory, so they persist between runs.
		mLc = Factory.instance().createCore(basePath + "/.linphonerc", null, mServiceContext);
		mLc.addListener(this);
		mLc.start();
		Common.setRandomPort();
		initFromConf();
		mCallLogStorage = new CallLogStorage(mServiceContext);
		// With no default account (initFromConf found no username and the config file holds none),
		// no keep-alive timer is started.
		if (mLc.getDefaultProxyConfig() != null) {
			startKeepAliveTimer();
		}
	}

	public static synchronized void destroy() {
		if (instance == null) return;
		// The timer is stopped before the engine so no new keep-alive run starts against a stopped
		// engine.
		instance.stopKeepAliveTimer();
		instance.mLc.removeListener(instance);
		instance.mLc.stop();
		instance.mCallLogStorage.close();
		instance = null;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance != null) return instance;
		throw new RuntimeException("Linphone Manager should be created before accessed");
	}

	public static synchronized Core getLc() {
		return getInstance().mLc;
	}

	public static synchronized Core getLcIfManagerNotDestroyedOrNull() {
		// The null-returning variant of getLc, for callers that may run after destroy.
		return instance == null ? null : instance.mLc;
	}

	public CallLogStorage getCallLogStorage() {
		return mCallLogStorage;
	}

	private String getPref(int key, String def) {
		return mPref.getString(mServiceContext.getString(key), def);
	}

	/**
	 * Puts the SIP account that sign-up saved (SubscriberActivity.saveCreatedAccount) into the
	 * engine, which then registers it.
	 */
	public void initFromConf() {
		String username = getPref(R.string.pref_username_key, "");
		// An empty username means sign-up has not saved an account; any proxy configs already in
		// the engine are left unchanged.
		if (username.equals("")) {
			Log.i(TAG, "no SIP account saved yet");
			return;
		}
		String domain = getPref(R.string.pref_domain_key, "");
		String proxy = getPref(R.string.pref_proxy_key, domain);
		// Only a stored value equal to the TCP key gives "tcp"; a missing or any other value gives
		// "tls". For username u and domain d with no proxy set, the identity is sip:u@d and the
		// server <sip:d;transport=tls>.
		String transport = getPref(R.string.pref_transport_key, mServiceContext.getString(R.string.pref_transport_tls_key))
				.equals(mServiceContext.getString(R.string.pref_transport_tcp_key)) ? "tcp" : "tls";

		// Clearing first makes a repeated call replace the account instead of adding a second one.
		mLc.clearProxyConfig();
		mLc.clearAllAuthInfo();
		AuthInfo auth = Factory.instance().createAuthInfo(username, null, getPref(R.string.pref_passwd_key, ""), null, null, domain);
		mLc.addAuthInfo(auth);

		ProxyConfig cfg = mLc.createProxyConfig();
		cfg.setIdentityAddress(Factory.instance().createAddress("sip:" + username + "@" + domain));
		cfg.setServerAddr("<sip:" + proxy + ";transport=" + transport + ">");
		if (mPref.getBoolean(mServiceContext.getString(R.string.pref_enable_outbound_proxy_key), false)) {
			// With the outbound proxy option on, requests are routed through the server address.
			cfg.setRoute(cfg.getServerAddr());
		}
		// Integer.parseInt throws NumberFormatException if the stored expiry is not numeric.
		cfg.setExpires(Integer.parseInt(getPref(R.string.pref_expire_key, mServiceContext.getString(R.string.pref_expire_default))));
		if (mPref.getBoolean(mServiceContext.getString(R.string.pref_push_notification_key), false)) {
			cfg.enablePushNotification(true);
			cfg.setContactUriParameters(LinphonePreferences.instance().getPushContactParameters());
		}
		cfg.enableRegister(true);
		mLc.addProxyConfig(cfg);
		mLc.setDefaultProxyConfig(cfg);
	}

	@Override
	public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState state, String message) {
		Log.i(TAG, "registration " + state + " " + message);
		// Events of accounts other than the default are ignored, except when there is no default
		// account at all.
		if (cfg != lc.getDefaultProxyConfig() && lc.getDefaultProxyConfig() != null) return;
		// 只有註冊成功才可以打電話
		Common.enableCall = state == RegistrationState.Ok;
		// LinphoneActivity's RegistrationReceiver updates its status bar from this broadcast;
		// setPackage keeps it inside the app.
		mServiceContext.sendBroadcast(new Intent(Common.REGISTER_STATUS_UPDATE).setPackage(mServiceContext.getPackageName()));
		if (state == RegistrationState.Failed) {
			mServiceContext.sendBroadcast(new Intent(Common.REGISTER_SIP_FAIL).setPackage(mServiceContext.getPackageName()));
		}
	}

	/**
	 * Opens the ringing screen for a call coming in and the call screen for a call going out or
	 * answered; an ended call's log is stored and the history told.
	 */
	@Override
	public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
		Log.i(TAG, "call " + state + " " + message);
		if (state == Call.State.IncomingReceived) {
			mServiceContext.startActivity(new Intent(mServiceContext, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if ((state == Call.State.OutgoingInit || state == Call.State.Connected) && !InCallActivity.isInstanciated()) {
			mServiceContext.startActivity(new Intent(mServiceContext, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (state == Call.State.End) {
			mCallLogStorage.updateCallLog(call, state);
			// LinphoneActivity's CallLogReceiver rebuilds the call history list from this
			// broadcast.
			mServiceContext.sendBroadcast(new Intent(Common.CALL_LOG_UPDATE).setPackage(mServiceContext.getPackageName()));
		}
	}

	/**
	 * The key's tone, unless the phone's settings turn dial pad tones off.
	 */
	public void playDtmf(ContentResolver r, char dtmf) {
		// The default of 1 means tones play when the phone has no such setting.
		if (Settings.System.getInt(r, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 0) return;
		mLc.playDtmf(dtmf, -1);
	}

	/**
	 * Tells the subscriber server the app is still on this Wi-Fi, then refreshes the SIP
	 * registration. Runs on its own thread.
	 */
	public void keepAliveRegister() {
		new Thread(new Runnable() {
			public void run() {
				WifiManager wifiMgr = (WifiManager) mServiceContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiMgr.getConnectionInfo();
				HttpParam param = new HttpParam();
				param.setId(getPref(R.string.subscriber_msisdn, ""));
				param.setToken(getPref(R.string.subscriber_token, ""));
				// When not connected the BSSID and AP are sent as empty strings.
				param.setBssid(info == null || info.getBSSID() == null ? "" : info.getBSSID().toUpperCase());
				param.setAp(info == null ? "" : UIHelper.removeQuota(info.getSSID()));
				param.setSippwts(getPref(R.string.pref_sip_timestamp_key, ""));
				param.setNwStatus(Common.isWiFiConnected(mServiceContext));
				try {
					new SubscriberHttpApi("", "").keepAliveRegister(param);
					FileUtils.writeFileWithTime("KeepAlive.txt", "KeepAlive ok " + param.getBssid());
					// Registration is refreshed on the UI thread only after the server accepted
					// the keep-alive; the isInstanciated check covers a destroy that happened
					// meanwhile. A failure skips the refresh and is only written to the file.
					LinphoneUtils.dispatchOnUIThread(new Runnable() {
						public void run() {
							if (isInstanciated()) mLc.refreshRegisters();
						}
					});
				} catch (Exception e) {
					FileUtils.writeFileWithTime("KeepAlive.txt", "KeepAlive failed " + e.getMessage());
				}
			}
		}).start();
	}

	public void startKeepAliveTimer() {
		// Stopping first keeps a repeated call from leaving two timers running.
		stopKeepAliveTimer();
		mKeepAliveTimer = new Timer("KeepAlive");
		// The first run starts immediately; each run starts its own thread, so slow requests can
		// overlap.
		mKeepAliveTimer.schedule(new TimerTask() {
			public void run() {
				keepAliveRegister();
			}
		}, 0, Common.REGISTER_KEEP_ALIVE_PERIOD);
	}

	private void stopKeepAliveTimer() {
		if (mKeepAliveTimer != null) {
			mKeepAliveTimer.cancel();
			mKeepAliveTimer = null;
		}
	}

	/**
	 * The engine is reachable only while a network is connected.
	 */
	public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
		NetworkInfo eventInfo = cm.getActiveNetworkInfo();
		// No connectivity per the broadcast, no active network, or an unconnected one all make the
		// engine unreachable.
		if (noConnectivity || eventInfo == null || !eventInfo.isConnected()) {
			mLc.setNetworkReachable(false);
		} else {
			mLc.setNetworkReachable(true);
		}
	}
}
