package org.linphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.pelterel.domain.BSSID;
import com.pelterel.domain.BSSIDList;
import com.pelterel.domain.HistoryLogGroup;
import com.pelterel.domain.HttpParam;
import com.pelterel.domain.Subscriber;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.AlarmAlert;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.location.geofence.utils.GeofenceUtils;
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
	private BSSIDList bssidList = new BSSIDList();
	private ContentObserver contactsObserver;
	private CallLogReceiver callLogReceiver;
	private List<HistoryLogGroup> callLogsResort;
	private List<Contact> contactList;
	private boolean loggingIn;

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
		// Contacts changed here or elsewhere: reload them when next asked and tell the screens.
		contactsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				contactList = null;
				sendBroadcast(new Intent(Common.CONTACT_UPDATE));
			}
		};
		getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, contactsObserver);
		callLogReceiver = new CallLogReceiver();
		registerReceiver(callLogReceiver, new IntentFilter(Common.CALL_LOG_UPDATE));

		if (savedInstanceState == null) {
			if (!isSignedUp()) {
				startActivityForResult(new Intent(this, SubscriberActivity.class), SUBSCRIBER_ACTIVITY);
			} else {
				// a login started shows the main screen from its result
				logInOnWiFi();
				if (!loggingIn) showMainScreen();
				if (UIHelper.isFirstTimeLaunchAppToday(this)) {
					new CheckVersionTask().execute();
				}
				showAlarmFromNotification(getIntent());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showAlarmFromNotification(intent);
	}

	/**
	 * Opened from the geofence alert (AlarmSmcReceiver): shows the alarm screen with its text.
	 */
	private void showAlarmFromNotification(Intent intent) {
		if ("Notification".equals(intent.getStringExtra("FROM"))) {
			startActivity(new Intent(this, AlarmAlert.class).putExtra("STATUS", intent.getStringExtra("STATUS"))
					.putExtra("LISTENTER", intent.getStringExtra("LISTENTER")));
		}
	}

	private boolean isSignedUp() {
		return getSharedPreferences(SubscriberActivity.PREFER_NAME, SubscriberActivity.MODE).getBoolean("register", false);
	}

	/**
	 * The dialer when Wi-Fi is connected, else the page that lists the Wi-Fi networks.
	 */
	private void showMainScreen() {
		Common.checkLocationService(this);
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

	/**
	 * Signed up without a SIP account ("Start now" off Wi-Fi, or a restored sign-up): on Wi-Fi,
	 * sign-up logs in as its "Start now" does, then returns here.
	 */
	private void logInOnWiFi() {
		if (!loggingIn && ((SmcApplication) getApplication()).getStartNowButWifiDisconnected() && UIHelper.isNetworkWiFiAvailable(this)) {
			loggingIn = true;
			startActivityForResult(new Intent(this, SubscriberActivity.class).putExtra("FROM", "LOGIN"), SUBSCRIBER_ACTIVITY);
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
			loggingIn = false;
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
		getContentResolver().unregisterContentObserver(contactsObserver);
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
	void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras) {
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
		case SETTINGS:
			newFragment = new SettingsFragment();
			break;
		case HOME_WIFI_SETTING:
			newFragment = new SettingsHomeWiFiFragment();
			break;
		case WIFI_DETAIL:
			newFragment = new WifiDetailFragment();
			break;
		case ADD_HOME_WIFI:
			newFragment = new SettingsAddHomeWiFiFragment();
			break;
		case LANGUAGE_SETTING:
			newFragment = new SettinngsLanguageFragment();
			break;
		case TERMS_CONDITIONS:
			newFragment = new SettingsTermsConditionsFragment();
			break;
		case STORE:
			newFragment = new StoreFragment();
			break;
		case SETTING_WIFI_LIST:
			newFragment = new SettingWiFiListFragment();
			break;
		case CONTACTS:
			newFragment = new ContactsFragment();
			break;
		case CONTACT:
			newFragment = new ContactFragment();
			break;
		case EDIT_CONTACT:
			newFragment = new EditContactFragment();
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
		dialer.setSelected(menuToSelect == FragmentsAvailable.DIALER || menuToSelect == FragmentsAvailable.INCOMING_CALL);
		history.setSelected(menuToSelect == FragmentsAvailable.HISTORY || menuToSelect == FragmentsAvailable.HISTORY_DETAIL);
		contacts.setSelected(menuToSelect == FragmentsAvailable.CONTACTS || menuToSelect == FragmentsAvailable.CONTACT
				|| menuToSelect == FragmentsAvailable.EDIT_CONTACT);
		settings.setSelected(menuToSelect == FragmentsAvailable.SETTINGS
				|| menuToSelect == FragmentsAvailable.HOME_WIFI_SETTING
				|| menuToSelect == FragmentsAvailable.LANGUAGE_SETTING || menuToSelect == FragmentsAvailable.WIFI_DETAIL
				|| menuToSelect == FragmentsAvailable.ADD_HOME_WIFI || menuToSelect == FragmentsAvailable.TERMS_CONDITIONS
				|| menuToSelect == FragmentsAvailable.STORE || menuToSelect == FragmentsAvailable.SETTING_WIFI_LIST);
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
	 * The add wizard replacing the access point of credID, its name and radius filled in.
	 */
	public void displayChangeWifi(String locRadius, String wifiName, String credID, int selection) {
		Bundle extras = new Bundle();
		extras.putString("locRadius", locRadius);
		extras.putString("wifiName", wifiName);
		extras.putString("credID", credID);
		extras.putInt("selection", selection);
		changeCurrentFragment(FragmentsAvailable.ADD_HOME_WIFI, extras);
	}

	public void displayWifiDetail(Bundle extras) {
		changeCurrentFragment(FragmentsAvailable.WIFI_DETAIL, extras);
	}

	/**
	 * The subscriber's access points as bssid_list.php last gave them.
	 */
	public BSSIDList getBssidList() {
		return bssidList;
	}

	/**
	 * Loads the subscriber's access points (a blank radius reads as 300) and makes the stored
	 * geofences the same as them, then shows the home Wi-Fi list; with addSuc the connected one is
	 * flagged new.
	 */
	public void displayHomeWiFi(final boolean addSuc) {
		new ServerTask() {
			@Override
			Object call(SubscriberHttpApi api, HttpParam param) throws Exception {
				return api.subscriberBSSIDList(param);
			}

			@Override
			void done(Object result) {
				bssidList = (BSSIDList) result;
				GeofenceUtils.deleteAllGeofences(LinphoneActivity.this);
				for (BSSID b : bssidList) {
					if (b.getLocRadius() == null || b.getLocRadius().equals("")) b.setLocRadius("300");
					if (b.getAP() != null && !b.getAP().equals("") && b.getBSSID() != null && !b.getBSSID().equals("")) {
						GeofenceUtils.addLocationGeofence(new SimpleGeofence(b.getCredID(), b.getBSSID(), b.getAP(), b.getType(), b.getLocName(),
								b.getLocAddr(), toDouble(b.getLocLat()), toDouble(b.getLocLong()), Float.valueOf(b.getLocRadius())), LinphoneActivity.this);
					}
				}
				Common.checkLocationService(LinphoneActivity.this);
				Bundle extras = new Bundle();
				extras.putBoolean("addSuc", addSuc);
				// the list replaces the one shown, and the pages opened from it
				getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.HOME_WIFI_SETTING.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				changeCurrentFragment(FragmentsAvailable.HOME_WIFI_SETTING, extras);
			}
		}.execute();
	}

	private static double toDouble(String s) {
		return s == null || s.equals("") ? 0 : Double.valueOf(s);
	}

	/**
	 * Asks the server for the subscriber's slots (bssid_pairing_setup), keeps them as sign-up
	 * does, then opens the add wizard.
	 */
	public void paySuc() {
		new ServerTask() {
			@Override
			Object call(SubscriberHttpApi api, HttpParam param) throws Exception {
				return api.subscriberPairingSetup(param);
			}

			@Override
			void done(Object result) {
				Subscriber s = (Subscriber) result;
				mPref.edit().putString(getString(R.string.subscriber_usertype), s.getUsertype())
						.putString(getString(R.string.subscriber_empty_slot), s.getEmpty_slot())
						.putString(getString(R.string.subscriber_basic_slot), s.getBasic_slot())
						.putString(getString(R.string.subscriber_max_credit_reached), s.getMax_credit_reached())
						.putString(getString(R.string.subscriber_plan_type), s.getPlan_type()).commit();
				displayAddHomeWiFi(true, SettingsAddHomeWiFiFragment.PAGE_ADD);
			}
		}.execute();
	}

	/**
	 * Pairs the connected access point with the geofence's name, place and radius (replacing the
	 * one of its credID, if any), then shows the list with it flagged new. Already paired by
	 * someone else (509) and no free slot (510) show the wizard's pages.
	 */
	public void excuteAddHomeWiFi(final SimpleGeofence geofence) {
		final WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo();
		new ServerTask() {
			@Override
			Object call(SubscriberHttpApi api, HttpParam param) throws Exception {
				if (info == null || info.getBSSID() == null) throw new Exception(Common.WIFI_NOT_CONNECT);
				param.setBssid(info.getBSSID().toUpperCase());
				param.setAp(UIHelper.removeQuota(info.getSSID()));
				param.setCredID(geofence.getCredID());
				param.setLocName(geofence.getName());
				param.setLocAddr(geofence.getAddress());
				param.setLocLat(geofence.getLatitude() + "");
				param.setLocLong(geofence.getLongitude() + "");
				param.setLocRadius(geofence.getRadius() + "");
				return api.subscriberPairing(param);
			}

			@Override
			void done(Object result) {
				displayHomeWiFi(true);
			}

			@Override
			boolean refused(String code) {
				int page = code.equals("509") ? SettingsAddHomeWiFiFragment.PAGE_BSSID_PAIRED
						: code.equals("510") ? SettingsAddHomeWiFiFragment.PAGE_FAIL : 0;
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
				if (page == 0 || !(f instanceof SettingsAddHomeWiFiFragment)) return false;
				((SettingsAddHomeWiFiFragment) f).displayAddHomeWiFiFragment(page);
				return true;
			}
		}.execute();
	}

	/**
	 * action "" saves the access point's name and radius, "R" removes it; then the list reloads.
	 */
	public void excuteChangeHomeWiFi(final BSSID bssid, final String action) {
		new ServerTask() {
			@Override
			Object call(SubscriberHttpApi api, HttpParam param) throws Exception {
				param.setCredID(bssid.getCredID());
				if (action.equals("R")) return api.removeWifi(param);
				param.setBssid(bssid.getBSSID());
				param.setAp(bssid.getAP());
				param.setLocName(bssid.getLocName());
				param.setLocAddr(bssid.getLocAddr());
				param.setLocLat(bssid.getLocLat());
				param.setLocLong(bssid.getLocLong());
				param.setLocRadius(bssid.getLocRadius());
				return api.subscriberPairing(param);
			}

			@Override
			void done(Object result) {
				displayHomeWiFi(false);
			}
		}.execute();
	}

	/**
	 * A subscriber server request off the UI thread behind a progress dialog. A refusal shows its
	 * message_<code> text unless refused(code) takes it.
	 */
	private abstract class ServerTask extends AsyncTask<Void, Void, Object> {
		private ProgressDialog progress;

		abstract Object call(SubscriberHttpApi api, HttpParam param) throws Exception;

		abstract void done(Object result);

		boolean refused(String code) {
			return false;
		}

		@Override
		protected void onPreExecute() {
			progress = UIHelper.showProgressDialog(LinphoneActivity.this);
			progress.show();
		}

		@Override
		protected Object doInBackground(Void... params) {
			HttpParam param = new HttpParam();
			param.setId(readPreference(getString(R.string.subscriber_msisdn)));
			param.setToken(readPreference(getString(R.string.subscriber_token)));
			try {
				return call(new SubscriberHttpApi("", ""), param);
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			progress.dismiss();
			if (result instanceof Exception) {
				String code = String.valueOf(((Exception) result).getMessage());
				Log.w(TAG, "subscriber server: " + code);
				if (refused(code)) return;
				int messageID = Common.getResourceId(LinphoneActivity.this, "message_" + code, "string", getPackageName());
				if (messageID == 0) {
					UIHelper.showErrorDialog(getString(R.string.error_network_unreachable) + ".", LinphoneActivity.this);
				} else {
					UIHelper.showErrorDialog(messageID, LinphoneActivity.this);
				}
			} else if (result != null) {
				done(result);
			}
		}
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

	/**
	 * The app lists all the phone's contacts, not only those with a SIP address.
	 */
	public boolean isLinphoneContactsPrefered() {
		return false;
	}

	public void addContact(String name, String sipUri, boolean fromHistory) {
		Bundle extras = new Bundle();
		extras.putString("NewSipAdress", sipUri);
		extras.putBoolean("fromHistory", fromHistory);
		changeCurrentFragment(FragmentsAvailable.EDIT_CONTACT, extras);
	}

	public void editContact(Contact contact, String sipUri) {
		Bundle extras = new Bundle();
		extras.putSerializable("Contact", contact);
		extras.putString("NewSipAdress", sipUri);
		changeCurrentFragment(FragmentsAvailable.EDIT_CONTACT, extras);
	}

	public void displayContact(Contact contact, boolean chatOnly, String search) {
		Bundle extras = new Bundle();
		extras.putSerializable("Contact", contact);
		extras.putBoolean("ChatAddressOnly", chatOnly);
		extras.putString("SearchStr", search);
		changeCurrentFragment(FragmentsAvailable.CONTACT, extras);
	}

	public void removeContactFromLists(Contact contact) {
		if (contactList == null) return;
		for (int i = contactList.size() - 1; i >= 0; i--) {
			if (contactList.get(i).getID().equals(contact.getID())) contactList.remove(i);
		}
	}

	public void displayContacts(boolean chatOnly) {
		Bundle extras = new Bundle();
		extras.putBoolean("ChatAddressOnly", chatOnly);
		changeCurrentFragment(FragmentsAvailable.CONTACTS, extras);
	}

	/**
	 * The contacts list, showing the given search (or all contacts for null).
	 */
	public void backToContacts(String search) {
		Bundle extras = new Bundle();
		extras.putString("SearchStr", search);
		changeCurrentFragment(FragmentsAvailable.CONTACTS, extras);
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
	 * Wi-Fi is connected (logging in if no account yet).
	 */
	private class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LinphoneManager.isInstanciated()) {
				LinphoneManager.getInstance().connectivityChanged((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE),
						intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
			}
			if (UIHelper.isNetworkWiFiAvailable(LinphoneActivity.this)) {
				logInOnWiFi();
				if (!loggingIn && currentFragment == FragmentsAvailable.WIFI_SIGNAL_LIST) showMainScreen();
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
