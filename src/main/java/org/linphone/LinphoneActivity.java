package org.linphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.HistoryLogGroup;
import com.pelterel.domain.HttpParam;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.subscriber.SubscriberActivity;
import com.pelterel.wificalling.ui.SmcApplication;
import com.pelterel.wificalling.ui.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * The main screen: a fragment container with the menu to the dialer, history, contacts and
 * settings. Sends a subscriber who has not signed up yet to SubscriberActivity first.
 */
public class LinphoneActivity extends FragmentActivity implements OnClickListener {
	private static final String TAG = "LinphoneActivity";
	private static final int SUBSCRIBER_ACTIVITY = 101;
	private static LinphoneActivity instance;

	private SharedPreferences mPref;
	private FragmentsAvailable currentFragment, nextFragment = FragmentsAvailable.UNKNOW;
	private TextView statusBar, dialer, history, contacts, settings;
	private RegistrationReceiver registrationReceiver;
	private NetworkReceiver networkReceiver;
	private CallLogReceiver callLogReceiver;
	private List<HistoryLogGroup> callLogsResort;
	private List<Contact> contactList;

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LinphoneActivity instance() {
		if (instance != null) return instance;
		throw new RuntimeException("LinphoneActivity not instantiated yet");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		if (!LinphoneService.isReady()) {
			Compatibility.startService(this, new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		}
		applyLanguage(mPref.getInt(getString(R.string.pref_language_key), 0));
		setContentView(R.layout.main);

		statusBar = (TextView) findViewById(R.id.status);
		dialer = (TextView) findViewById(R.id.dialer);
		history = (TextView) findViewById(R.id.history);
		contacts = (TextView) findViewById(R.id.contacts);
		settings = (TextView) findViewById(R.id.settings);
		dialer.setOnClickListener(this);
		history.setOnClickListener(this);
		contacts.setOnClickListener(this);
		settings.setOnClickListener(this);

		registrationReceiver = new RegistrationReceiver();
		registerReceiver(registrationReceiver, new IntentFilter(Common.REGISTER_STATUS_UPDATE));
		networkReceiver = new NetworkReceiver();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		callLogReceiver = new CallLogReceiver();
		registerReceiver(callLogReceiver, new IntentFilter(Common.CALL_LOG_UPDATE));

		if (savedInstanceState == null) {
			if (!isSignedUp()) {
				startActivityForResult(new Intent(this, SubscriberActivity.class), SUBSCRIBER_ACTIVITY);
			} else {
				showMainScreen();
				if (UIHelper.isFirstTimeLaunchAppToday(this)) {
					new CheckVersionTask().execute();
				}
			}
		}
	}

	private boolean isSignedUp() {
		return getSharedPreferences(SubscriberActivity.PREFER_NAME, SubscriberActivity.MODE).getBoolean("register", false);
	}

	/**
	 * The dialer when Wi-Fi is connected, else the page that lists the Wi-Fi networks.
	 */
	private void showMainScreen() {
		if (UIHelper.isNetworkWiFiAvailable(this)) {
			changeCurrentFragment(FragmentsAvailable.DIALER, null);
			// The call-forwarding instructions are shown once, over the dialer
			if (((SmcApplication) getApplication()).getFirstCallForward()) {
				changeCurrentFragment(FragmentsAvailable.INCOMING_CALL, null);
			}
		} else {
			changeCurrentFragment(FragmentsAvailable.WIFI_SIGNAL_LIST, null);
			final WifiSignalListFragment page = (WifiSignalListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
			// once its view is built
			statusBar.post(new Runnable() {
				public void run() {
					page.loadWifiList();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.checkPermissions(this);
		updateStatusBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SUBSCRIBER_ACTIVITY) {
			// Start now without Wi-Fi ends sign-up without RESULT_OK, but signed up
			if (resultCode == Activity.RESULT_OK || isSignedUp()) {
				showMainScreen();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(registrationReceiver);
		unregisterReceiver(networkReceiver);
		unregisterReceiver(callLogReceiver);
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialer) {
			changeCurrentFragment(FragmentsAvailable.DIALER, null);
		} else if (id == R.id.history) {
			changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		} else if (id == R.id.contacts) {
			changeCurrentFragment(FragmentsAvailable.CONTACTS, null);
		} else if (id == R.id.settings) {
			changeCurrentFragment(FragmentsAvailable.SETTINGS, null);
		}
	}

	/**
	 * Shows the fragment of the given screen in the container. nextFragment tells the new
	 * fragment which screen it is shown as while it builds its view.
	 */
	private void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras) {
		Fragment newFragment = null;
		switch (newFragmentType) {
		case DIALER:
			newFragment = new DialerFragment();
			break;
		case WIFI_SIGNAL_LIST:
			newFragment = new WifiSignalListFragment();
			break;
		case HISTORY:
			newFragment = new HistoryGroupFragment();
			break;
		case HISTORY_DETAIL:
			newFragment = new HistoryDetailFragment();
			break;
		case INCOMING_CALL:
			newFragment = new IncomingCallFragment();
			break;
		default:
			break;
		}
		if (newFragment == null) return;
		if (extras != null) newFragment.setArguments(extras);
		nextFragment = newFragmentType;
		// A menu screen starts a new back stack; the pages opened from it go back to it.
		boolean isMenu = newFragmentType == FragmentsAvailable.DIALER || newFragmentType == FragmentsAvailable.HISTORY
				|| newFragmentType == FragmentsAvailable.CONTACTS || newFragmentType == FragmentsAvailable.SETTINGS
				|| newFragmentType == FragmentsAvailable.WIFI_SIGNAL_LIST;
		FragmentManager fm = getSupportFragmentManager();
		if (isMenu) {
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragmentContainer, newFragment, newFragmentType.toString());
		if (!isMenu) {
			transaction.addToBackStack(newFragmentType.toString());
		}
		transaction.commitAllowingStateLoss();
		fm.executePendingTransactions();
		currentFragment = newFragmentType;
		selectMenu(newFragmentType);
	}

	public FragmentsAvailable getNextFragment() {
		return nextFragment;
	}

	/**
	 * Marks the menu entry of the screen shown.
	 */
	public void selectMenu(FragmentsAvailable menuToSelect) {
		dialer.setSelected(menuToSelect == FragmentsAvailable.DIALER);
		history.setSelected(menuToSelect == FragmentsAvailable.HISTORY || menuToSelect == FragmentsAvailable.HISTORY_DETAIL);
		contacts.setSelected(menuToSelect == FragmentsAvailable.CONTACTS);
		settings.setSelected(menuToSelect == FragmentsAvailable.SETTINGS
				|| menuToSelect == FragmentsAvailable.HOME_WIFI_SETTING
				|| menuToSelect == FragmentsAvailable.LANGUAGE_SETTING);
		if (menuToSelect == FragmentsAvailable.DIALER) {
			statusBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The registration state bar shows on the dialer only.
	 */
	public void hideStatusBar() {
		statusBar.setVisibility(View.GONE);
	}

	private void updateStatusBar() {
		ProxyConfig cfg = LinphoneManager.isInstanciated() ? LinphoneManager.getLc().getDefaultProxyConfig() : null;
		RegistrationState state = cfg == null ? RegistrationState.None : cfg.getState();
		statusBar.setText(state == RegistrationState.Ok ? R.string.status_connected
				: state == RegistrationState.Progress ? R.string.status_in_progress : R.string.status_not_connected);
		statusBar.setSelected(state == RegistrationState.Ok);
	}

	public String readPreference(String key) {
		String result = mPref.getString(key, "");
		if (result.equals("")) result = "0";
		return result;
	}

	public int readIntPreference(String key) {
		return mPref.getInt(key, 0);
	}

	/**
	 * Stores the language and switches the whole app to it.
	 */
	public void saveLanguageSetting(int language) {
		mPref.edit().putInt(getString(R.string.pref_language_key), language).commit();
		applyLanguage(language);
		if (dialer != null) {
			dialer.setText(R.string.menu_dialer);
			history.setText(R.string.menu_history);
			contacts.setText(R.string.menu_contacts);
			settings.setText(R.string.menu_settings);
			updateStatusBar();
		}
	}

	private void applyLanguage(int language) {
		Locale locale = Common.getLocaleByLan(language);
		Common.switchLanguage(getResources(), locale);
		Common.switchLanguage(getApplicationContext().getResources(), locale);
	}

	/**
	 * The access point's name as sent to the subscriber server: without the quotes Android puts
	 * around an SSID, and with the characters that the server's XML cannot hold replaced by "_".
	 */
	public static String replaceSpecialCharacter(String ap) {
		if (ap == null) return null;
		return UIHelper.removeQuota(ap).replaceAll("[&<>\"']", "_");
	}

	/**
	 * Shows the dialer with the address and calls it. The name and photo are not used.
	 */
	public void setAddresGoToDialerAndCall(String uri, String name, Uri photo) {
		changeCurrentFragment(FragmentsAvailable.DIALER, null);
		((DialerFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).setAddressAndCall(uri);
	}

	/**
	 * The call history as HistoryGroupFragment lists it: the groups of the engine's logs, newest
	 * first, each day's groups under a date title row, with their display fields set. Built again
	 * after the logs changed.
	 */
	public synchronized List<HistoryLogGroup> getAllCallLogsResort() {
		if (callLogsResort == null) {
			List<HistoryLogGroup> groups = Common.initLogsLists(this, Arrays.asList(LinphoneManager.getLc().getCallLogs()));
			callLogsResort = new ArrayList<HistoryLogGroup>();
			String day = "";
			for (HistoryLogGroup group : groups) {
				CallLog log = group.getLogs().get(0);
				Address address = log.getDir() == Call.Dir.Incoming ? log.getFromAddress() : log.getToAddress();
				Uri photo = LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address, getContentResolver());
				group.setDisplayNameDisplay(group.getDisplayname());
				group.setPhoneTypeDisplay(group.getPhoneType(this));
				group.setDateTimeDisplay(group.getDatetimeNew(this, Common.HHMM));
				group.setImageUriDisplay(photo == null ? null : photo.toString());
				String date = group.getDatetimeNew(this, Common.DDMMYY);
				if (!date.equals(day)) {
					callLogsResort.add(new HistoryLogGroup(group.getLogs(), HistoryLogGroup.DATETITLE));
					day = date;
				}
				callLogsResort.add(group);
			}
		}
		return callLogsResort;
	}

	/**
	 * Drops the call history list and builds it again on a thread.
	 */
	public void prepareCallLogsInBackground() {
		synchronized (this) {
			callLogsResort = null;
		}
		new Thread(new Runnable() {
			public void run() {
				getAllCallLogsResort();
			}
		}).start();
	}

	/**
	 * The page listing the calls of one history group.
	 */
	public void displayHistoryDetail(String sipUri, List<CallLog> logs) {
		String[] callIds = new String[logs.size()];
		for (int i = 0; i < callIds.length; i++) {
			callIds[i] = logs.get(i).getCallId();
		}
		Bundle extras = new Bundle();
		extras.putString("SipUri", sipUri);
		extras.putStringArray("CallIds", callIds);
		changeCurrentFragment(FragmentsAvailable.HISTORY_DETAIL, extras);
	}

	public void backToSettings(View v) {
		changeCurrentFragment(FragmentsAvailable.SETTINGS, null);
	}

	public void displayAddHomeWiFi(boolean showTitle, int selection) {
		Bundle extras = new Bundle();
		extras.putBoolean("showTitle", showTitle);
		extras.putInt("selection", selection);
		changeCurrentFragment(FragmentsAvailable.ADD_HOME_WIFI, extras);
	}

	/**
	 * The phone's contacts that have a display name.
	 */
	public Cursor getAllContactsCursor() {
		return getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");
	}

	/**
	 * The contacts with their numbers, by name (Chinese names by their pinyin); loaded again
	 * after the contacts changed.
	 */
	public List<Contact> getAllContacts() {
		if (contactList == null) {
			contactList = new ArrayList<Contact>();
			Cursor c = getAllContactsCursor();
			if (c != null) {
				while (c.moveToNext()) {
					Contact contact = new Contact(c.getString(0), c.getString(1));
					contact.refresh(getContentResolver());
					contactList.add(contact);
				}
				c.close();
			}
			Collections.sort(contactList, new Comparator<Contact>() {
				@Override
				public int compare(Contact a, Contact b) {
					return a.getPyname().compareToIgnoreCase(b.getPyname());
				}
			});
		}
		return contactList;
	}

	private class RegistrationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatusBar();
		}
	}

	/**
	 * A call ended: the call history is built again.
	 */
	private class CallLogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			prepareCallLogsInBackground();
		}
	}

	/**
	 * Tells the engine whether it can reach the network, and leaves the Wi-Fi list page once
	 * Wi-Fi is connected.
	 */
	private class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LinphoneManager.isInstanciated()) {
				LinphoneManager.getInstance().connectivityChanged((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE),
						intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
			}
			if (currentFragment == FragmentsAvailable.WIFI_SIGNAL_LIST && UIHelper.isNetworkWiFiAvailable(LinphoneActivity.this)) {
				showMainScreen();
			}
		}
	}

	/**
	 * Once a day: asks the subscriber server whether this version may still be used; 532 means
	 * it must be upgraded.
	 */
	private class CheckVersionTask extends AsyncTask<Void, Void, Exception> {
		@Override
		protected Exception doInBackground(Void... params) {
			HttpParam param = new HttpParam();
			param.setId(readPreference(getString(R.string.subscriber_msisdn)));
			param.setToken(readPreference(getString(R.string.subscriber_token)));
			param.setVersion(UIHelper.getAppVersion(LinphoneActivity.this));
			try {
				new SubscriberHttpApi("", "").subscriberCheckVersion(param);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception e) {
			if (e == null) return;
			Log.w(TAG, "check version: " + e.getMessage());
			if (Common.APP_VER_EXPIRED.equals(e.getMessage()) && !isFinishing()) {
				UIHelper.showUpgradeDialog(R.string.message_532, LinphoneActivity.this, Common.APP_VER_EXPIRED);
			}
		}
	}
}
