/*
 * Static helpers and constants shared across the SIP calling app: locale switching, call-history
 * grouping and date labels, runtime-permission and overlay prompts, and service and Wi-Fi checks.
 * Call history flows from initLogsLists through initLogsList, which buckets consecutive CallLog
 * entries, and then initHistoryLogGroup, which resolves one display name per bucket.
 * checkPermissions drives the permission flow: it defers to checkOverlayPermission first, then
 * either requests permissions or shows a dialog that points to the app settings. The shared state
 * is the static mPref, assigned inside checkPermissions and read by the two preference helpers,
 * and alarmDialog, which lets a later check dismiss the dialog an earlier check showed.
 */
package com.pelterel.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelterel.domain.HistoryLogGroup;
import com.pelterel.sipsdk.R;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.location.geofence.utils.GeofenceUtils;
import com.pelterel.wificalling.ui.UIHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.LocationService;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;

public class Common {

    /**
     * The int and string forms hold the same 90 and must be changed together, since callers may
     * use either form.
     */
    public static final int FreshLocationPeriodInt = 90;
    public static final String FreshLocationPeriodStr = "90";
    public static final int FreshLocationPeriodShortInt = 5;

    private static final String TAG = "Common";

	public static final String PORT_RANGE = "10000-19999";

	/**
	 * 12 * 60 * 1000 = 720000 milliseconds, which is twelve minutes.
	 */
	public static final long REGISTER_KEEP_ALIVE_PERIOD = 12 * 60 * 1000;
	public static final String APP_OS = "android";

	/**
	 * In GSM supplementary-service codes, **21*<number># registers unconditional call forwarding,
	 * so this prefix and CONNECTED_KEY_AFTER_FORWARDED frame the target number.
	 */
	public static final String CONNECTED_KEY_PRE_FORWARDED = "**21*";
	public static final String CONNECTED_KEY_AFTER_FORWARDED = "#";
	/**
	 * Dialled as is, this GSM code erases unconditional call forwarding and needs no number.
	 */
	public static final String DISCONNECTED_KEY_PRE_FORWARDED = "##21#";

	public static final boolean PRINT_DEBUG_LOG = false;

	public static final String CONTACT_UPDATE = "CONTACT_UPDATE";
	public static final String CALL_LOG_UPDATE = "CALL_LOG_UPDATE";
	public static final String REGISTER_SIP_FAIL = "REGISTER_SIP_FAIL";
	public static final String REGISTER_STATUS_UPDATE = "REGISTER_STATUS_UPDATE";

	public static String JAVA_LAYER_DEBUG_TAG = "JAVA_LAYER";

	public static boolean JAVA_LAYER_DEBUG = false;
	public static boolean APPLY_LANGUAGE = true;

	public static boolean KEY_TEST_HARDCODE_MAC = false;
	public static String KEY_TEST_HARDCODE_MAC_STRING = "CC:3A:61:00:6E:70";

	public static final boolean SKIP_SUBSCRIBER = false;

	public static final boolean CHN = false;

	public static final boolean DEBUG = false;
	public static final boolean LDEBUG = true;
	public static final boolean ALL_DEBUG = false;

	public static final String LOG_FOLDER_NAME = "smcphone";
	public static final String LOG_TAG = "VoIP_Phone";

	public static final String TEST_SIP_SERVER = "172.23.33.208";

    public static final String TEST_SIP_ACCOUNT = "106";

	public static final boolean PRODUCTION = true;

	public static final String SIP_ACCOUNT_PRE = "";

	public static final String SIP_SERVER = "sip.carrier.example";

	public static final boolean isCheckImei = true;
	public static final String APPID_VALID = "12980";
    public static final String APPID_INVALID = "12979";

	public static final String isFirstLaunchAppKey = "ISFIRSTLAUNCHAPP";

	/**
	 * Format selectors for the flag argument of timestampToLogDateNew.
	 */
	public static final int HHMM = 0;
	public static final int DDMMYY = 1;

	/**
	 * Values returned by getCallStatus; the history grouping treats MISS apart from the other two.
	 */
	public static final int INCOME = 2;
	public static final int MISS = 1;
	public static final int OUTGO = 3;

	public static final String USER_NOT_EXIST_OR_USER_NOT_AUTH = "USER_NOT_EXIST_OR_USER_NOT_AUTH";

	public static final String TCUrlProduction = "https://wap.carrier.example/2/wmc/jsp/voip/voip_purchase_info.jsp?";
	// URL is the same as Production
	public static final String TCUrlTesting = "https://wap.carrier.example/2/wmc/jsp/voip/voip_purchase_info.jsp?";

	public static final String NewUserSubUrlTesting = "https://wap.carrier.example/wmc/jsp/sticker_form.jsp?service_ref=849&gid2=wificallapp&";
	public static final String NewUserSubUrlProduction = "https://wap.carrier.example/wmc/jsp/sticker_form.jsp?service_ref=849&gid2=wificallapp&";

	public static final String OTT_URL_PRODUCTION = "https://wap.carrier.example/2/";
	public static final String OTT_URL_TESTING = "http://203.0.113.74";
	/**
	 * PRODUCTION is a compile-time true, so the first branch is taken and every URL built from
	 * OTT_URL_USED below starts from it.
	 */
	public static final String OTT_URL_USED = PRODUCTION ? "https://wap.carrier.example/2/"
			: OTT_URL_TESTING;
	public static final String OTT_URL = OTT_URL_USED
			+ "/wmc/jsp/voip/voip_purchase.jsp";

	// OTT prefix for error code response
	public static String OTT_USER = "OTT";

	public static final String BackToAppUrl = "/servlet/ottAppEvent?type=BackToApp";
	/**
	 * Full return URL: the chosen base, the BackToApp event path, and a code query parameter.
	 */
	public static final String OTT_PURCHASE_SUC = OTT_URL_USED + BackToAppUrl
			+ "&code=PURCHASE_SUCCESS";

	public static final String OTT_PURCHASE_FAIL = OTT_URL_USED + BackToAppUrl
			+ "&code=PURCHASE_FAIL";

	/**
	 * Same path and code as OTT_PURCHASE_SUC but without the base URL in front.
	 */
	public static final String OTT_PURCHASE_SUC_COMMON = BackToAppUrl
			+ "&code=PURCHASE_SUCCESS";

	public static final String OTT_PURCHASE_FAIL_COMMON = BackToAppUrl
			+ "&code=PURCHASE_FAIL";

	public static String APP_VER_EXPIRED = "532";

	public static final String SETTING_DETAIL_PWD = "smc_1234";

	public static final String LANGUAGE_ENGLISH = "ENG";
	public static final String LANGUAGE_CHINESE_T = "CHT";
	public static final String LANGUAGE_CHINESE_S = "CHS";

	// voicemail code
	public static String VOICE_MAIL_CODE = "138";

	// error response code

	public static String INVALID_PARAM = "501" ;
	public static String INVALID_ACTION = "507" ;
	public static String OTT_ONLY = "516" ;
	public static String UNPAIRED_TWICE = "519" ;
	public static String USER_NOT_EXIST = "502" ;
	public static String USER_NOT_AUTH = "503" ;
	public static String USER_SUSPENDED = "508" ;
	public static String IP_NOT_AUTH = "504" ;
	public static String BSSID_NOT_AUTH = "505" ;
	public static String BSSID_PAIRED = "509" ;
	public static String SMS_TOO_FREQ = "513" ;
	public static String NO_CREDIT = "510" ;
	public static String SYSTEM_ERROR = "506" ;
	public static String BLOCK = "500" ;
	public static String NOT_AUTH = "511" ;
	public static String MESSAGE_OK = "200" ;
	public static String WIFI_NOT_CONNECT = "900" ;

	public static  String ADDRESS_CODE_HK = "995" ;
	public static  String ADDRESS_CODE_KL = "993" ;
	public static  String ADDRESS_CODE_NT = "990" ;

    public static String CALL_999 = "999" ;

	public static final int wifi_connected = 1;
	public static final int wifi_disconnected = 2;

	public static final int thirty_days_cost = 15;


	public static final int monthly_cost = 28;

	/**
	 * Not read or written anywhere in this class.
	 */
	public static int notification_status;

	public static boolean enableCall = false;

	/**
	 * Assigned only in the non-SM-N9200 branch of checkPermissions;
	 * readBooleanPreferenceDefaultValueTrue and writePreference dereference it, so they must not
	 * run before that assignment.
	 */
	private static SharedPreferences mPref;

	public static String Sony_Xperia_X = "F8132";
	public static String Sony_Xperia_X2 = "F5122";
	public static String SM_N9200 = "SM-N9200";
	public static String Sony_Xperia_XA = "F3116";
	public static String SM_N9005 = "SM-N9005";
	public static String SM_P605 = "SM-P605";
	public static String SM_T705 = "SM-T705";
	public static String SONY_Z1 = "C6903";

	/**
	 * The last dialog built by showRequestPermissionsDialog, kept so the next checkPermissions
	 * call can dismiss it before another one is shown.
	 */
	private static Dialog alarmDialog;
	/**
	 * Request code passed to startActivityForResult when opening the overlay-permission settings
	 * screen.
	 */
	private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5655;

	public static boolean DEBUG_SIMULAR_TEST_ACCOUNT = false;

	public static final String HIGH_RESOLUTION = "1280*720";
	public static final String X_HIGH_RESOLUTION = "1920*1080";
	public static final String NORMAL_RESOLUTION = "800*480";

	public static final String HIGH_RESOLUTION_720P = "720";
	public static final String X_HIGH_RESOLUTION_1080P = "1080";

	public static final String NORMAL_RESOLUTION_480P = "480";
	public static final String NORMAL_RESOLUTION_540P = "540";

    /**
     * Request code handed to requestPermissions in checkPermissions; the single-permission codes 0
     * to 5 below stay distinct from it.
     */
    public final static int ALL_PERMISSIONS = 0x06;
    public final static int LOCATION_PERMISSION = 0x0000;
    public final static int STORAGE_PERMISSION = 0x0001;
    public final static int CAMERA_PERMISSION = 0x0002;
    public final static int CONTACT_PERMISSION = 0x0003;
    public final static int PHONE_PERMISSION = 0x0004;
    public final static int MICROPHONE_PERMISSION = 0x0005;

    public static final String CALL_STATUS_IMCOMING = "Incoming";
	public static final String CALL_STATUS_MISSED = "Missed";
	public static final String CALL_STATUS_OUTGOING = "Outgoing";
	public static final String CALL_STATUS_CANCELED = "Cancelled";

    /**
     * Maps 0 to English, 1 to traditional Chinese and 2 to simplified Chinese; any other value
     * keeps the English default set before the switch.
     */
    public static Locale getLocaleByLan(int Language) {

		Locale mLocale = Locale.ENGLISH;

		Log.v("language test", "--------lan==--------" + Language);

		switch (Language) {
			case 0 :
				mLocale = Locale.ENGLISH;
				break;
			case 1 :
				mLocale = Locale.TRADITIONAL_CHINESE;
				break;
			case 2 :
				mLocale = Locale.SIMPLIFIED_CHINESE;
				break;

		}

		Log.v("language test", "--------locale==--------" + mLocale);

		return mLocale;
	}

	/**
	 * Writes the locale into the live Configuration and pushes it back with updateConfiguration,
	 * so resources loaded afterwards resolve in that language.
	 */
	public static void switchLanguage(Resources mResources, Locale locale) {
		Configuration configuration = mResources.getConfiguration();
		DisplayMetrics displayMetrics = mResources.getDisplayMetrics();

		configuration.locale = locale;
		mResources.updateConfiguration(configuration, displayMetrics);
	}

	/**
	 * Sets the locale and a font scale of 1.0 on the Configuration object returned by
	 * getConfiguration; unlike switchLanguage it never calls updateConfiguration.
	 */
	public static void setDefaultConfig(Resources mResources, Locale mLocale) {
		Configuration c = mResources.getConfiguration();
		c.locale = mLocale;
		c.fontScale = (float) 1.0;
	}

	/**
	 * Resolves a resource id by name from another installed package's resources. Returns 0 when
	 * that package is not installed, which matches what getIdentifier itself returns for an
	 * unknown name.
	 */
	public static int getResourceId(Context context, String variableName,
			String resourceName, String packageName) {
		PackageManager pm = context.getPackageManager();

		try {
			Resources resources = pm.getResourcesForApplication(packageName);
			return resources.getIdentifier(variableName, resourceName,
					packageName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * Builds one HistoryLogGroup per bucket produced by initLogsList, skipping buckets whose
	 * address or URI cannot be resolved. Any exception thrown during grouping is printed and
	 * swallowed, so the caller gets the groups built up to that point, possibly an empty list.
	 */
	public static List<HistoryLogGroup> initLogsLists(Context context,List<CallLog> historyLogs) {

		List<HistoryLogGroup> loglists = new ArrayList<>();

		try {
			SparseArray<List<CallLog>> list = initLogsList(context,
					historyLogs);
			// SparseArray iterates keys in ascending order, and keys are slot indexes assigned in
			// input order, so the groups keep the order of historyLogs.
			for (int i = 0; i < list.size(); i++) {
				HistoryLogGroup logs = initHistoryLogGroup(context, list.valueAt(i));
				if (logs != null) {
					loglists.add(logs);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return loglists;
	}

	/**
	 * Buckets consecutive logs that share a display name, a calendar day and a compatible status.
	 * Incoming and outgoing count as compatible with each other; missed matches only missed.
	 * Returns null when WRITE_CONTACTS is not granted. Example: A missed, A missed, B incoming, A
	 * missed on one day gives slots [A,A], [B], [A], because an entry only ever joins the current
	 * slot or opens the next one.
	 */
	private static SparseArray<List<CallLog>> initLogsList(Context context,
			List<CallLog> historyLogs) {

		SparseArray<List<CallLog>> list = null;

		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

			list = new SparseArray<>();

			// Three parallel arrays describe each slot: the name, the day and the status of the
			// last log placed there. One slot per log is the most that can be needed.
			String[] logsCompareName = new String[historyLogs.size()];
			Calendar[] logsCompareCalendar = new Calendar[historyLogs.size()];
			int[] logsCompareStatus = new int[historyLogs.size()];

			int pos = 0;
			for (int i = 0; i < logsCompareName.length; i++) {
				CallLog log = historyLogs.get(i);

				String displayName = getCorrespondentDisplayName(context, log);
				long timestamp = log.getStartDate();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timestamp);

				int status = getCallStatus(log);

				// Slots 0..pos are filled and every slot after pos is null. Scanning from pos
				// therefore stops either at pos, when the log matches the current group, or at pos
				// + 1, which opens a new group. Older groups are never revisited.
				for (int j = pos; j < logsCompareName.length; j++) {
					if (logsCompareName[j] == null
							|| (logsCompareName[j].equals(displayName)
									&& isSameDay(calendar,
											logsCompareCalendar[j]) && (status == logsCompareStatus[j] || (status != MISS && logsCompareStatus[j] != MISS)))) {
						logsCompareName[j] = displayName;
						// The slot keeps the calendar of the newest log, so the next same-day
						// check compares against the latest entry in the group.
						logsCompareCalendar[j] = calendar;
						logsCompareStatus[j] = status;
						pos = j;
						break;
					}
				}

				// get returns a fresh empty list when pos has no entry yet. A size of 1 after
				// adding therefore marks a new bucket, which is stored only then, while an
				// existing bucket is updated in place.
				List<CallLog> logs = list.get(pos, new ArrayList<CallLog>());

				logs.add(log);
				if (logs.size() == 1) {
					list.append(pos, logs);
				}
			}

		}

		return list;
	}

	/**
	 * Builds a group from the first log in the bucket. That log alone decides the address (caller
	 * for incoming, callee otherwise) and the missed flag. Returns null for an empty bucket, a
	 * null first log, a missing address or a missing URI.
	 */
	private static HistoryLogGroup initHistoryLogGroup(Context context, List<CallLog> logs) {
		if (logs == null || logs.size() == 0) {
			return null;
		}

		CallLog log = logs.get(0);
		if (log == null) {
			return null;
		}

		Address addr;
		boolean isMissedCall = false;
		if (log.getDir() == Call.Dir.Incoming) {
			addr = log.getFromAddress();
			isMissedCall = log.getStatus() == Call.Status.Missed;
		} else {
			addr = log.getToAddress();
		}

		if (addr == null) {
			return null;
		}

		// Looks up the contact so that getDisplayName below can return the contact's name instead
		// of the raw address.
		LinphoneUtils.findUriPictureOfContactAndSetDisplayName(addr,
				context.getContentResolver());

		String displayName = addr.getDisplayName();
		String username = addr.asStringUriOnly();
		int phoneType = addr.getPhoneType();

		if (username == null) {
			return null;
		}

		// Without a contact name, the username part of the URI is shown. With a name that is
		// itself a SIP address and the only_display_username_if_unknown flag set, the username
		// part of that name is shown instead.
		if (displayName == null) {
			if (context.getResources().getBoolean(
					R.bool.only_display_username_if_unknown)
					&& LinphoneUtils.isSipAddress(username)) {
				displayName = LinphoneUtils.getUsernameFromAddress(username);
			} else {
				displayName = LinphoneUtils.getUsernameFromAddress(username);
			}
		} else {
			if (context.getResources().getBoolean(
					R.bool.only_display_username_if_unknown)
					&& LinphoneUtils.isSipAddress(addr.getDisplayName())) {
				displayName = LinphoneUtils.getUsernameFromAddress(addr
						.getDisplayName());
			}
		}

        // Reads the stored address code through LinphoneActivity.instance(). A name equal to that
        // code followed by 999 is shown as plain 999. For example, with a stored code of 995, the
        // name 995999 becomes 999.
        String mAddressCodeSP = LinphoneActivity.instance().readPreference(context.getResources()
                .getString(R.string.pref_addresscode_key));
        if (displayName != null && displayName.trim().equals(mAddressCodeSP + Common.CALL_999)){
            displayName = Common.CALL_999;
        }

		return new HistoryLogGroup(username, displayName, phoneType, isMissedCall, logs);
	}

	/**
	 * Compares era, year and day of year, so 31 Dec and 1 Jan of the next year differ even though
	 * they are a day apart. A null on either side gives false.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		return cal1 != null && cal2 != null
				&& cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2
						.get(Calendar.DAY_OF_YEAR);
	}

	public static int getCallStatus(CallLog log) {
		if (log.getDir() == Call.Dir.Incoming) {
			if (log.getStatus() == Call.Status.Missed) {
				return MISS;
			} else {
				return INCOME;
			}
		} else {
			return OUTGO;
		}
	}

	public static String getCorrespondentDisplayName(Context context,
			CallLog log) {
		Address addr;
		if (log.getDir() == Call.Dir.Incoming) {
			addr = log.getFromAddress();
		} else {
			addr = log.getToAddress();
		}

		LinphoneUtils.findUriPictureOfContactAndSetDisplayName(addr,
				context.getContentResolver());

		String displayName = addr.getDisplayName();
		String username = addr.asStringUriOnly();

		if (displayName == null) {
			if (context.getResources().getBoolean(
					R.bool.only_display_username_if_unknown)
					&& LinphoneUtils.isSipAddress(username)) {
				displayName = LinphoneUtils.getUsernameFromAddress(username);
			} else {
				displayName = LinphoneUtils.getUsernameFromAddress(username);
			}
		} else {
			if (context.getResources().getBoolean(
					R.bool.only_display_username_if_unknown)
					&& LinphoneUtils.isSipAddress(displayName)) {
				displayName = LinphoneUtils
						.getUsernameFromAddress(displayName);
			}
		}

		return displayName;
	}

	private static boolean isToday(Calendar cal) {
		return isSameDay(cal, Calendar.getInstance());
	}

	/**
	 * Moving back one DAY_OF_MONTH rolls correctly across month and year boundaries, so 1 March
	 * yields the last day of February.
	 */
	private static boolean isYesterday(Calendar cal) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		return isSameDay(cal, yesterday);
	}

	/**
	 * Today or one of the 6 days before it.
	 */
	private static boolean isLastWeek(Calendar c) {
		Calendar day = Calendar.getInstance();
		// Seven iterations check today and the six days before it, stepping day back by one after
		// each check.
		for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_MONTH, -1)) {
			if (isSameDay(c, day)) return true;
		}
		return false;
	}

	/**
	 * Picks a label by age: today uses the time format, yesterday uses a fixed localized word, the
	 * last seven days use history_date_format3, and anything older uses history_date_format2. The
	 * order matters because isLastWeek also covers today and yesterday.
	 */
	public static String timestampToLogDate(Context context, Calendar cal) {
		Configuration config = context.getResources().getConfiguration();
		SimpleDateFormat mDateFormat;
		if (isToday(cal)) {
			mDateFormat = new SimpleDateFormat(context.getResources()
					.getString(R.string.today_date_format), config.locale);
		} else if (isYesterday(cal)) {
			return context.getString(R.string.yesterday);
		} else if (isLastWeek(cal)) {
			mDateFormat = new SimpleDateFormat(context.getResources()
					.getString(R.string.history_date_format3), config.locale);
		} else {
			mDateFormat = new SimpleDateFormat(context.getResources()
					.getString(R.string.history_date_format2), config.locale);
		}

		return mDateFormat.format(cal.getTime());
	}

    /**
     * With DDMMYY, today and yesterday become localized words and other days use the
     * day-month-year format from the wificalling resources. With HHMM, the time format is used
     * whatever the day.
     */
    public static String timestampToLogDateNew(Context context, Calendar cal,int flag) {
        Configuration config = context.getResources().getConfiguration();
        SimpleDateFormat mDateFormat = null;
        if (flag == DDMMYY) {
            if (isToday(cal)) {
                return context.getString(R.string.today);
            } else if (isYesterday(cal)) {
                return context.getString(R.string.yesterday);
            }else{
		        mDateFormat = new SimpleDateFormat(context.getResources()
                .getString(com.pelterel.wificalling.R.string.history_detail_date_format_dmy), config.locale);
            }
        } else if (flag == HHMM) {
            mDateFormat = new SimpleDateFormat(context.getResources()
                    .getString(R.string.today_date_format), config.locale);
        }

        return mDateFormat.format(cal.getTime());
    }

	/**
	 * Uses the same 10000 to 19999 bounds as PORT_RANGE, inclusive at both ends.
	 */
	public static void setRandomPort() {
		LinphoneManager.getLc().setAudioPortRange(10000, 19999);
	}

	/**
	 * Treats a non-empty subscriber id as a SIM being present. Without READ_PHONE_STATE the method
	 * returns false even when a SIM is inserted, because reading the id needs that permission.
	 */
	public static boolean isHasSim(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// check permission for api >= 23
		if (ActivityCompat.checkSelfPermission(context,
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		String subscriberId = telephonyManager.getSubscriberId();
		if (subscriberId != null && subscriberId.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * From API 23 on, when the app is not exempt from battery optimizations, opens the system
	 * prompt asking for that exemption for this package. A failure to start the activity is
	 * printed and ignored.
	 */
	public static void isIgnoreBatteryOption(Activity context) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){

            try {
                Intent intent = new Intent();
                String packageName = context.getPackageName();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                if (!pm.isIgnoringBatteryOptimizations(packageName)){
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    context.startActivity(intent);
                }
            } catch (Exception mE) {
                mE.printStackTrace();
            }

        }

	}

	/**
	 * Below API 22 nothing is checked. On API 23 and later, a missing overlay permission leaves
	 * the whole check to the overlay dialog, and the runtime permissions are not checked in that
	 * call. Otherwise six runtime permissions are checked and either requested or sent to app
	 * settings through the dialog.
	 */
	public static void checkPermissions(Activity context) {

		Log.v("check permission", "model==" + Build.MODEL);

		// Dismisses a dialog left from an earlier call so that repeated checks never stack two
		// dialogs.
		if (alarmDialog != null && alarmDialog.isShowing()) {
			Log.v("check permission", "dialog is showing");
			alarmDialog.dismiss();
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			return;
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !Settings.canDrawOverlays(context) && !checkOverlayPermission(context)) {
			return;
		}


		List<String> permissionsNeeded = new ArrayList<String>();

		permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissionsNeeded.add(Manifest.permission.CAMERA);
		permissionsNeeded.add(Manifest.permission.READ_CONTACTS);
		permissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
		permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		// SYSTEM_ALERT_WINDOW is in the request list, but none of the granted checks below looks
		// at it.
		permissionsNeeded.add(Manifest.permission.SYSTEM_ALERT_WINDOW);


		int writeResult = ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int cameraResult = ContextCompat.checkSelfPermission(context,
				Manifest.permission.CAMERA);
		int readContactResult = ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_CONTACTS);
		int writeContactResult = ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_CONTACTS);
		int audioResult = ContextCompat.checkSelfPermission(context,
				Manifest.permission.RECORD_AUDIO);
		int phoneResult = ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_PHONE_STATE);
		int locationResult = ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION);

		boolean mWriteStoragePermission = (writeResult == PackageManager.PERMISSION_GRANTED);
		boolean mCameraPermission = (cameraResult == PackageManager.PERMISSION_GRANTED);
		boolean mReadContactPermission = (readContactResult == PackageManager.PERMISSION_GRANTED);
		boolean mWriteContactPermission = (writeContactResult == PackageManager.PERMISSION_GRANTED);
		boolean mAudioPermission = (audioResult == PackageManager.PERMISSION_GRANTED);
		boolean mPhonePermission = (phoneResult == PackageManager.PERMISSION_GRANTED);

		boolean mWriteShowRationale = ActivityCompat
				.shouldShowRequestPermissionRationale(context,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean mCameraShowRationale = ActivityCompat
				.shouldShowRequestPermissionRationale(context,
						Manifest.permission.CAMERA);
		boolean mContactShowRationale = ActivityCompat
				.shouldShowRequestPermissionRationale(context,
						Manifest.permission.READ_CONTACTS);
		boolean mWriteContactShowRationale = ActivityCompat
				.shouldShowRequestPermissionRationale(context,
						Manifest.permission.WRITE_CONTACTS);
		boolean mAudioShowRationale = ActivityCompat
				.shouldShowRequestPermissionRationale(context,
						Manifest.permission.RECORD_AUDIO);
		boolean mPhoneShowRationale = ActivityCompat
				.shouldShowRequestPermissionRationale(context,
						Manifest.permission.READ_PHONE_STATE);

		// On API 22 with model SM-N9200 the permissions are never requested from here. If camera,
		// contacts, microphone or fine location is missing, the settings dialog is shown instead.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.MODEL.equals(SM_N9200)) {

			boolean mLocationPermission = (locationResult == PackageManager.PERMISSION_GRANTED);
			boolean mContact = (readContactResult == PackageManager.PERMISSION_GRANTED);

			Log.v("check permission", "camera=" + mCameraPermission);
			Log.v("check permission", "read contact=" + mReadContactPermission);
			Log.v("check permission", "write contact=" + mWriteContactPermission);
			Log.v("check permission", "microphone=" + mAudioPermission);
			Log.v("check permission", "network=" + mLocationPermission);
			Log.v("check permission", "readcontact=" + mContact);

			if (mCameraPermission && mContact && mReadContactPermission
					&& mWriteContactPermission && mAudioPermission
					&& mLocationPermission) {
				Log.v("permission test","android 5.1.1 all permissions is on!!");
			} else {
				Log.v("permission test","android 5.1.1 some permissions is off and dismiss the tip dialog!!");
				showRequestPermissionsDialog(context);
			}

		} else {

			mPref = PreferenceManager.getDefaultSharedPreferences(context);
			// An absent key reads as true, so the first run always takes the request branch below
			// and then records false.
			boolean isFirstLaunchApp = readBooleanPreferenceDefaultValueTrue(isFirstLaunchAppKey);

			Log.v("check permission", "is first launch app?=" + isFirstLaunchApp);

			if (mWriteStoragePermission && mCameraPermission && mReadContactPermission && mWriteContactPermission && mAudioPermission && mPhonePermission) {
                Log.v("permission test","all permissions is on!!");

			} else {
                // a denied permission without rationale means "never ask again", so point the user to the settings
                if (!isFirstLaunchApp && ((!mWriteStoragePermission && !mWriteShowRationale)
                        || (!mCameraPermission && !mCameraShowRationale)
                        || (!mReadContactPermission && !mContactShowRationale)
                        || (!mWriteContactPermission && !mWriteContactShowRationale)
                        || (!mAudioPermission && !mAudioShowRationale)
                        || (!mPhonePermission && !mPhoneShowRationale))) {

                    Log.v("permission test","some permissions is off and dismiss the tip dialog!!");
                    showRequestPermissionsDialog(context);

                } else {
                    Log.v("permission test","some permissions is off!!");

                    // ALL_PERMISSIONS is the request code the activity receives with the user's
                    // answers.
                    ActivityCompat.requestPermissions(context, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),Common.ALL_PERMISSIONS);

                    // Written only after the system request has been made, so from the next launch
                    // on a permanently denied permission leads to the settings dialog instead.
                    writePreference(isFirstLaunchAppKey, false);
                }
            }
		}

	}

	/**
	 * Builds a non-cancelable dialog with two buttons. OK opens the system settings with request
	 * code 1; Exit quits the app through UIHelper. The dialog is stored in alarmDialog so
	 * checkPermissions can dismiss it later.
	 */
	private static void showRequestPermissionsDialog(final Activity context) {

		alarmDialog = new Dialog(context, com.pelterel.wificalling.R.style.RegisteredWifiDialog);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(com.pelterel.wificalling.R.layout.registered_dialog, null);
		alarmDialog.setContentView(view);
		alarmDialog.setCancelable(false);

		TextView message1 = (TextView) view.findViewById(com.pelterel.wificalling.R.id.dialog_message1);
		TextView oKBtn = (TextView) view.findViewById(com.pelterel.wificalling.R.id.dialog_ok_btn);
		TextView cancelButton = (TextView) view.findViewById(com.pelterel.wificalling.R.id.dialog_cancel_btn);
		cancelButton.setText(R.string.menu_exit);

		message1.setText(com.pelterel.wificalling.R.string.permission_msg);

		oKBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				alarmDialog.dismiss();

				// SM-N9200 gets the general application settings list; other models open this
				// app's own details page.
				if (Build.MODEL.equals(SM_N9200)) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
					context.startActivityForResult(intent, 1);

				} else {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:" + context.getPackageName()));
					context.startActivityForResult(intent, 1);
				}

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alarmDialog.dismiss();
				UIHelper.exitApp();
			}
		});

		Window dialogWindow = alarmDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);

		alarmDialog.show();
	}

	/**
	 * Returns true when the key has never been written; relies on mPref having been set by
	 * checkPermissions.
	 */
	public static boolean readBooleanPreferenceDefaultValueTrue(String key) {
		return mPref.getBoolean(key, true);
	}

	public static void writePreference(String key, boolean value) {
		// commit writes synchronously, so the first-launch flag is on disk before checkPermissions
		// returns.
		mPref.edit().putBoolean(key, value).commit();
	}

	/**
	 * Keeps LocationService in step with the stored geofences: starts it when geofences exist and
	 * it is not running, and stops it when none exist and it is running. The geofence list is read
	 * through LinphoneActivity.instance(), not through the activity passed in.
	 */
	public static void checkLocationService(Activity activity) {

		ArrayList<SimpleGeofence> simpleGeofenceList = GeofenceUtils.getGeofenceList(LinphoneActivity.instance());

		// It is check that if localstorage has geolist or not
		if (simpleGeofenceList != null && simpleGeofenceList.size() != 0) {

			// It is check LocationService status that is running or not
			if (!Common.isServiceRunning(activity,LocationService.class.getName())) {

				Log.v("LocationService","geolist is not null and start location service!!");

				// start Location Service for geofence request function again
				Intent intent = new Intent(activity, LocationService.class);
				activity.startService(intent);
			}
		} else {
			if ((simpleGeofenceList == null || simpleGeofenceList.size() == 0) && Common.isServiceRunning(activity, LocationService.class.getName())) {
				// local storage geolist is null or does not have localstorage geolist but addGeofence function is still running
				// stop service
				Log.v("LocationService","geolist is null and stop location service!!");

				Intent intentES = new Intent("android.intent.action.MAIN").setClass(activity, LocationService.class);
				activity.stopService(intentES);
			}
		}

	}

	/**
	 * Matches the fully qualified class name exactly against each entry from getRunningServices,
	 * asking for up to Integer.MAX_VALUE entries. An empty list means not running.
	 */
	public static boolean isServiceRunning(Context context, String serviceName) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = manager
				.getRunningServices(Integer.MAX_VALUE);

		if (list.size() <= 0)
			return false;
		else {
			boolean isRunning = false;

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).service.getClassName().equals(serviceName)) {
					isRunning = true;

					break;
				}
			}

			return isRunning;
		}

	}

	/**
	 * Reports only the Wi-Fi network's connected state; other network types are ignored.
	 */
	public static boolean isWiFiConnected(Context context) {

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		Log.i("DBG", "Detailed state is " + mWifi.getDetailedState());

		if (mWifi.isConnected()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns true below API 23 or when overlay drawing is already allowed. Otherwise it shows a
	 * dialog and returns false at once, without waiting for an answer. Go to settings opens the
	 * overlay settings screen for this package. Deny, or cancelling with back, finishes the
	 * activity and exits the app.
	 */
	public static boolean checkOverlayPermission(final Activity context) {

		Log.i(TAG, "checkPermission ACTION_MANAGE_OVERLAY_PERMISSION...");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(context)) {
				Log.i(TAG,
						"ACTION_MANAGE_OVERLAY_PERMISSION not granted");
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getResources().getString(com.pelterel.wificalling.R.string.req_overlay_permission));
				builder.setPositiveButton(context.getResources().getString(com.pelterel.wificalling.R.string.goto_settings), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Log.i(TAG,
								"ACTION_MANAGE_OVERLAY_PERMISSION not granted, startactivity with  ACTION_MANAGE_OVERLAY_PERMISSION...");
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
						context.startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
					}
				});
				builder.setNegativeButton(context.getResources().getString(com.pelterel.wificalling.R.string.deny), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Log.i(TAG,
								"ACTION_MANAGE_OVERLAY_PERMISSION not granted, exit...");
						context.finish();
						UIHelper.exitApp();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Log.i(TAG, "ACTION_MANAGE_OVERLAY_PERMISSION not granted, exit...");
						context.finish();
						UIHelper.exitApp();
					}
				});
				alertDialog.show();
				return false;
			} else {
				Log.i(TAG,
						"ACTION_MANAGE_OVERLAY_PERMISSION is already granted...");
			}
		}

		return true;
	}

}
