/*
 * Static helpers shared by the app's screens: device checks (size class, model string, Wi-Fi
 * state), builders for progress, error, status and upgrade dialogs, default-SharedPreferences
 * access, small string formatting and an app-exit routine. Most custom dialogs follow one pattern:
 * inflate a layout into a Dialog with the RegisteredWifiDialog style, fill in text, hide unused
 * buttons, make the buttons dismiss, and center the window. Methods that return a Dialog or
 * ProgressDialog leave showing it to the caller, while the void ones call show themselves. The
 * class holds no state; isFirstTimeLaunchAppToday reads and writes a timestamp kept by the
 * SmcApplication instance.
 */
package com.pelterel.wificalling.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog.Builder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.search.PlaceJSONParser;
import com.pelterel.wificalling.subscriber.SubscriberActivity;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneActivity;

public class UIHelper {
	/**
	 * Geocoding request template: the host comes from the geocode.url system property when it is
	 * set, and the two %s placeholders take latitude and longitude through String.format.
	 */
	public static final String QUERYADDRESS = System.getProperty("geocode.url", "http://maps.googleapis.com") + "/maps/api/geocode/json?latlng=%s,%s&sensor=true&language=zh_cn";
	/**
	 * Values for the type argument of showCallBoostStatusDialog; any value other than ON_TO_OFF
	 * selects the off-to-on text.
	 */
	public static final int ON_TO_OFF = 0;
	public static final int OFF_TO_ON = 1;
	/**
	 * Index values for getFont; any index other than REPLICALIGHT yields the regular face.
	 */
	public static final int REPLICALIGHT = 0;
	public static final int REPLICAREGULAR = 1;
	public static final int WIFIDISABLE = 0;

	/**
	 * Looks up Configuration.isLayoutSizeAtLeast by reflection and asks whether the screen is at
	 * least the extra-large size class. Below Honeycomb, or if the lookup or call throws, the
	 * exception is printed and the result is false.
	 */
	public static boolean isTablet(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Configuration configuration = ctx.getResources().getConfiguration();
			try {
				Method method = configuration.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				Boolean is = (Boolean) method.invoke(configuration, Configuration.SCREENLAYOUT_SIZE_XLARGE);

				Log.v("tablet check", is + "");
				return is;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Indeterminate, and closable by neither back nor an outside touch, so the caller must both
	 * show it and dismiss it when the work ends.
	 */
	public static ProgressDialog showProgressDialog(Context ctx) {
		ProgressDialog progress = new ProgressDialog(ctx);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.setMessage("Please wait...");

		progress.setCanceledOnTouchOutside(false);

		return progress;
	}

	/**
	 * strId is a string resource id. A btnCount of 0 hides the negative button, and any other
	 * value leaves both visible; each button only dismisses the dialog.
	 */
	public static void showDialog(int strId, int btnCount,
			Activity currentActivity) {

		final AlertDialog allowDialog = new AlertDialog.Builder(currentActivity)
				.create();

		LayoutInflater inflater = (LayoutInflater) currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View linear = inflater.inflate(R.layout.sub_popup_dialog, null);
		allowDialog.setView(linear);

		TextView sub_popup_msg = (TextView) linear
				.findViewById(R.id.sub_popup_msg);
		Button sub_popup_negative_btn = (Button) linear
				.findViewById(R.id.sub_pupup_negative_btn);
		Button sub_popup_positive_btn = (Button) linear
				.findViewById(R.id.sub_pupup_positive_btn);
		if (btnCount == 0) {
			sub_popup_negative_btn.setVisibility(View.GONE);
		}

		sub_popup_msg.setText(strId);
		sub_popup_positive_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allowDialog.dismiss();
			}
		});
		sub_popup_negative_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allowDialog.dismiss();
			}
		});

		allowDialog.show();

	}

	/**
	 * Parses a geocoding JSON response with PlaceJSONParser.parseAddress, copies each result's
	 * "address" value into a one-column MatrixCursor, and returns the first row. If parsing throws
	 * JSONException or yields no rows, it returns "HK" instead.
	 */
	public static String getAddress(String address) {
		MatrixCursor matrixCursor = new MatrixCursor(
				new String[] { "address" });
		PlaceJSONParser placeJsonParser = new PlaceJSONParser();
		List<HashMap<String, String>> additems = null;
		try {
			additems = placeJsonParser
					.parseAddress(new JSONObject(address));
			for (int i = 0; i < additems.size(); i++) {

				matrixCursor.addRow(new String[] { additems.get(i).get(
						"address") });
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String addressString;
		if (matrixCursor.getCount() != 0) {
			matrixCursor.moveToNext();
			addressString = matrixCursor.getString(0);
		} else {
			addressString = "HK";
		}

		return addressString;
	}

	/**
	 * Both branches hide the cancel button and its divider and differ only in the two message
	 * strings. Back and outside touches are disabled, so OK is the only way to close the returned,
	 * not yet shown, dialog.
	 */
	public static Dialog showCallBoostStatusDialog(Activity currentActivity,
			int type) {
		final Dialog dialog = new Dialog(currentActivity,
				R.style.RegisteredWifiDialog);

		LayoutInflater inflater = (LayoutInflater) currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.registered_dialog, null);

		dialog.setContentView(view);
		TextView dialog_title = (TextView) view.findViewById(R.id.dialog_title);
		TextView dialog_message1 = (TextView) view
				.findViewById(R.id.dialog_message1);
		TextView dialog_message2 = (TextView) view
				.findViewById(R.id.dialog_message2);
		TextView dialog_ok_btn = (TextView) view.findViewById(R.id.dialog_ok_btn);
		TextView dialog_cancel_btn = (TextView) view
				.findViewById(R.id.dialog_cancel_btn);
		View btn_divide = view.findViewById(R.id.btn_divide);
		dialog_title.setVisibility(View.GONE);
		if (type == ON_TO_OFF) {
			dialog_cancel_btn.setVisibility(View.GONE);
			btn_divide.setVisibility(View.GONE);
			dialog_message1.setText(R.string.callboost_status_on_to_off_popupmsg1);
			dialog_message2
					.setText(R.string.callboost_status_on_to_off_popupmsg2);
		} else {
			dialog_cancel_btn.setVisibility(View.GONE);
			btn_divide.setVisibility(View.GONE);
			dialog_message1.setText(R.string.callboost_status_off_to_on_popupmsg1);
			dialog_message2.setText(R.string.callboost_status_off_to_on_popupmsg2);
		}

		dialog_ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog_cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		// Centers the dialog window on the screen.
		dialogWindow.setGravity(Gravity.CENTER);

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * Takes a string resource id for the first message line and leaves the second line as the
	 * layout defines it. Only OK is shown, back and outside touches are disabled, and the dialog
	 * is returned without being shown.
	 */
	public static Dialog showConnectRegisteredWifiDialog(Activity currentActivity,
			int connectMsg) {
		final Dialog dialog = new Dialog(currentActivity,
				R.style.RegisteredWifiDialog);

		LayoutInflater inflater = (LayoutInflater) currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.registered_dialog, null);

		dialog.setContentView(view);
		TextView dialog_message1 = (TextView) view
				.findViewById(R.id.dialog_message1);
		TextView dialog_message2 = (TextView) view
				.findViewById(R.id.dialog_message2);
		TextView dialog_ok_btn = (TextView) view.findViewById(R.id.dialog_ok_btn);
		TextView dialog_cancel_btn = (TextView) view
				.findViewById(R.id.dialog_cancel_btn);
		View btn_divide = view.findViewById(R.id.btn_divide);
		dialog_cancel_btn.setVisibility(View.GONE);
		btn_divide.setVisibility(View.GONE);
		dialog_message1.setText(connectMsg);

		dialog_ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		dialogWindow.setGravity(Gravity.CENTER);

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * Same layout and rules as the resource-id overload, but it takes literal text and shows the
	 * dialog immediately instead of returning it.
	 */
	public static void showConnectRegisteredWifiDialog(Activity currentActivity,
			String connectMsg) {
		final Dialog dialog = new Dialog(currentActivity,
				R.style.RegisteredWifiDialog);

		LayoutInflater inflater = (LayoutInflater) currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.registered_dialog, null);

		dialog.setContentView(view);
		TextView dialog_message1 = (TextView) view
				.findViewById(R.id.dialog_message1);
		TextView dialog_message2 = (TextView) view
				.findViewById(R.id.dialog_message2);
		TextView dialog_ok_btn = (TextView) view.findViewById(R.id.dialog_ok_btn);
		TextView dialog_cancel_btn = (TextView) view
				.findViewById(R.id.dialog_cancel_btn);
		View btn_divide = view.findViewById(R.id.btn_divide);
		dialog_cancel_btn.setVisibility(View.GONE);
		btn_divide.setVisibility(View.GONE);
		dialog_message1.setText(connectMsg);

		dialog_ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		dialogWindow.setGravity(Gravity.CENTER);

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * With an Activity context, the build is posted to that activity's UI thread, so callers on
	 * background threads can use it. Any other context builds on the calling thread.
	 */
	public static void showErrorDialog(final String msg, final Context ctx) {
			if (ctx instanceof Activity) {
				((Activity) ctx).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showErrorDialog1(msg, ctx);

					}
				});
			} else {
				showErrorDialog1(msg, ctx);
			}
	}

	/**
	 * Builds and shows the error_dialog layout with literal text. Any exception while building or
	 * showing is logged under the tag DBG and not rethrown, so callers are not told when the
	 * dialog failed to appear.
	 */
	public static void showErrorDialog1(String msg, Context ctx) {
		try {
			final Dialog dialog = new Dialog(ctx, R.style.RegisteredWifiDialog);

			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.error_dialog, null);

			dialog.setContentView(view);
			TextView error_message = (TextView) view
					.findViewById(R.id.error_message);
			TextView error_ok_btn = (TextView) view.findViewById(R.id.error_ok_btn);

			error_message.setText(msg);

			error_ok_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.CENTER);

			dialog.show();
		} catch (Exception e) {
			Log.e("DBG", "showErrorDialog", e);
		}
	}

	/**
	 * Same layout and OK behaviour as showErrorDialog1, but the message is a string resource id,
	 * the dialog is returned unshown, and exceptions propagate to the caller.
	 */
	public static Dialog getErrorDialog(int errorCode, final Context ctx) {

		final Dialog dialog = new Dialog(ctx, R.style.RegisteredWifiDialog);

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.error_dialog, null);

		dialog.setContentView(view);
		TextView error_message = (TextView) view.findViewById(R.id.error_message);
		TextView error_ok_btn = (TextView) view.findViewById(R.id.error_ok_btn);
		error_message.setText(errorCode);

		error_ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);

		return dialog;
	}

	/**
	 * Delegates with exitApp set to false, so OK only dismisses.
	 */
	public static Dialog getErrorDialogWithTitle(int title, int msg,
			final Context ctx) {
		return getErrorDialogWithTitle(title, msg, ctx, false);
	}

	/**
	 * The title view is made visible and filled in here, while the other error_dialog helpers
	 * leave it as the layout defines it. When exitApp is true, OK dismisses the dialog and then
	 * calls exitApp, which finishes the activities and ends the process.
	 */
	public static Dialog getErrorDialogWithTitle(int title, int msg,
			final Context ctx, final boolean exitApp) {

		final Dialog dialog = new Dialog(ctx, R.style.RegisteredWifiDialog);

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.error_dialog, null);

		dialog.setContentView(view);
		TextView error_message = (TextView) view.findViewById(R.id.error_message);
		TextView error_title = (TextView) view.findViewById(R.id.error_title);
		TextView error_ok_btn = (TextView) view.findViewById(R.id.error_ok_btn);
		error_title.setVisibility(View.VISIBLE);
		error_title.setText(title);
		error_message.setText(msg);

		error_ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (exitApp) {
					UIHelper.exitApp();
				}
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);

		return dialog;
	}

	public static void showErrorDialog(int errorCode, final Context ctx) {

		final Dialog dialog = new Dialog(ctx, R.style.RegisteredWifiDialog);

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.error_dialog, null);

		dialog.setContentView(view);
		TextView error_message = (TextView) view.findViewById(R.id.error_message);
		TextView error_ok_btn = (TextView) view.findViewById(R.id.error_ok_btn);
		error_message.setText(errorCode);

		error_ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);

		dialog.show();

	}

	/**
	 * Uses the framework AlertDialog with a fixed "Tips" title and an OK button that dismisses.
	 * The negative button gets an empty label and a null listener.
	 */
	public static void showErrorAlertDialog1(int errorCode, Activity ctx) {
		Log.v("dialog test", "show error dialog use AlertDialog builder");
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Tips");
		builder.setMessage(errorCode);

		builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.setNegativeButton("", null);
		builder.show();

	}

	/**
	 * Same as the int overload but takes literal text, and its negative button is labelled
	 * "Cancel"; with a null listener it just closes the dialog.
	 */
	public static void showErrorAlertDialog1(String errorCode, Activity ctx) {
		Log.v("dialog test", "show error dialog use AlertDialog builder");
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Tips");
		builder.setMessage(errorCode);

		builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();

	}

	/**
	 * Uses the support-library Builder imported as Builder, not the framework one used just above.
	 * It sets no title and adds only an OK button.
	 */
	public static void showErrorAlertDialog(int errorCode, final Activity ctx) {
		Log.v("dialog test", "show error dialog use AlertDialog builder");
		Builder builder = new Builder(ctx);
		builder.setMessage(errorCode);

		builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.show();

	}

	/**
	 * When version equals Common.APP_VER_EXPIRED, the later button and its divider are hidden, so
	 * upgrade is the only choice offered. Upgrade dismisses the dialog and opens the app's store
	 * details page through an ACTION_VIEW intent with a market URI.
	 */
	public static void showUpgradeDialog(int msg, final Context ctx, String version) {

		final Dialog dialog = new Dialog(ctx, R.style.RegisteredWifiDialog);

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.showcheckversion, null);

		dialog.setContentView(view);
		TextView error_message = (TextView) view.findViewById(R.id.error_message);
		TextView upgrade_btn = (TextView) view.findViewById(R.id.upgrade_btn);
		TextView later_btn = (TextView) view.findViewById(R.id.later_btn);

		if (version.equals(Common.APP_VER_EXPIRED)) {
			View btn_divide = view.findViewById(R.id.divide_btn);
			btn_divide.setVisibility(View.GONE);
			later_btn.setVisibility(View.GONE);
		}

		error_message.setText(msg);
		upgrade_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.pelterel.wificalling"));
				ctx.startActivity(i);
			}
		});

		later_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);

		dialog.show();
	}

	/**
	 * Both font assets are loaded from disk on every call even though only one is returned:
	 * REPLICALIGHT gives Replica-Light, and any other index gives Replica-Regular.
	 */
	public static Typeface getFont(int index, Context ctx) {

		Typeface light_tf = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/Replica-Light.otf");
		Typeface medium_tf = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/Replica-Regular.otf");
		if (index == REPLICALIGHT)
			return light_tf;
		else
			return medium_tf;
	}

	/**
	 * Reports whether the Wi-Fi network is actually connected, unlike isWiFiOn, which only reports
	 * whether the Wi-Fi radio is enabled.
	 */
	public static boolean isNetworkWiFiAvailable(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info.isConnected())
			return true;

		return false;

	}

	/**
	 * Uri.fromParts puts the number in the scheme-specific part of a tel URI and appends "#" as
	 * the fragment. ACTION_CALL starts the call without showing the dialer, and
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
	 */
	public static void callForward(Context ctx, String SERVICECENTRALNO) {
		Intent dialer = new Intent(Intent.ACTION_CALL);
		dialer.setData(Uri.fromParts("tel", SERVICECENTRALNO, "#"));
		dialer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(dialer);
	}

	/**
	 * Both a missing key and a stored empty string come back as "0"; for example, an unset key
	 * returns "0" rather than "".
	 */
	public static String readPreference(Context context, String key) {
		String value = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString(key, "");
		if (value.equals(""))
			value = "0";
		return value;
	}

	/**
	 * Passes defaultStr through only when the key is missing; a stored empty string is returned as
	 * it is.
	 */
	public static String readPreference(Context context, String key,
			String defaultStr) {
		return PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString(key, defaultStr);
	}

	public static boolean readBooleanPreference(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getBoolean(key, false);
	}

	/**
	 * commit writes synchronously and blocks until the value is stored, unlike apply.
	 */
	public static void writePreference(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).edit()
				.putString(key, value).commit();
	}

	/**
	 * Strips one pair of surrounding double quotes only when the string is longer than 2
	 * characters and both starts and ends with a quote. For example, "\"abc\"" becomes "abc",
	 * while "\"\"" (length 2), null and the empty string are returned unchanged.
	 */
	public static String removeQuota(String olds) {
		String news;
		if (olds == null || olds.equals("")) {
			return olds;
		} else if (olds.length() > 2
				&& olds.substring(0, 1).equals("\"")
				&& olds.substring((olds.length() - 1), olds.length()).equals(
						"\"")) {
			news = olds.substring(1, olds.length() - 1);
			return news;
		} else {
			return olds;
		}

	}

	/**
	 * Height comes first, then width, joined by "*"; for example, a 1080-wide, 1920-tall portrait
	 * display gives "1920*1080".
	 */
	public static String getResolution(Activity ctx) {
		WindowManager wm = ctx.getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return String.valueOf(metrics.heightPixels) + "*"
				+ String.valueOf(metrics.widthPixels);
	}

	public static String getResolutionWidth(Activity ctx) {
		WindowManager wm = ctx.getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return String.valueOf(metrics.widthPixels);
	}

	/**
	 * Finishes each of the two activities whose static instance exists, then System.exit(0) ends
	 * the process, so no code after this call runs.
	 */
	public static void exitApp() {

		if (SubscriberActivity.isInstanciated()) {
			SubscriberActivity.instance().finish();
		}

		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().finish();
		}

		System.exit(0);

	}

	/**
	 * Returns versionCode, not versionName, as a decimal string. On failure it returns the
	 * exception's message, so callers may receive non-numeric text.
	 */
	public static String getAppVersion(Context ctx) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			String version = packageInfo.versionCode + "";
			Log.v("check version test", "version=" + version);
			return version;
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * Computes today's local midnight and compares it with the stored last-launch time. If the
	 * stored time is earlier, it stores midnight itself, not the current time, and returns true.
	 * For example, with yesterday's midnight stored, the first call today returns true and stores
	 * today's midnight; later calls today find the stored value equal to midnight, not less, and
	 * return false.
	 */
	public static boolean isFirstTimeLaunchAppToday(Context ctx) {
		final SmcApplication smcApplication = (SmcApplication) ctx.getApplicationContext();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long time = calendar.getTimeInMillis();
		if (smcApplication.getLastestTimeLaunchApp() < time) {
			smcApplication.setLastestTimeLaunchApp(time);
			return true;
		}
		return false;
	}

	/**
	 * Reads the language index preference (default 0), maps it to a Locale through
	 * Common.getLocaleByLan, and applies it to the app resources with Common.setDefaultConfig.
	 */
	public static void setFontSizeFixed(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Locale lo = Common.getLocaleByLan(prefs.getInt(ctx.getString(R.string.pref_language_key), 0));
		Common.setDefaultConfig(ctx.getResources(), lo);
	}


	public static boolean isWiFiOn(Context context) {
		final WifiManager wifiManager = (WifiManager) context.getSystemService((Context.WIFI_SERVICE));
		if (wifiManager.isWifiEnabled()) {
			return true;
		} else
			return false;
	}

	/**
	 * Same settings as showProgressDialog, but with an empty title and the message taken from
	 * R.string.processing; it is returned unshown.
	 */
	public static ProgressDialog showProgressDialogOnlyForCliDisplayTask(
			Context context) {
		ProgressDialog progress = new ProgressDialog(context);
		progress.setTitle("");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage(context.getString(R.string.processing));
		return progress;
	}

	/**
	 * matches() requires the whole string to consist of ASCII digits, and the pattern allows zero
	 * digits, so the empty string returns true.
	 */
	public static boolean isNumberic(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * For example, "12345678" becomes "1234 5678"; any other length is returned unchanged, and
	 * null becomes "".
	 */
	public static String getPhoneNumberWithSpace(String number) {
		if (number != null) {
			// 8-digit numbers are split into two groups of four
			if (number.length() == 8) {
				return number.substring(0, 4)
						+ " "
						+ number.substring(4, 8);
			} else {
				return number;
			}
		}

		return "";
	}

	/**
	 * Returns the raw Build.MODEL string, which TabletNumpad compares against Common model
	 * constants to choose its layout.
	 */
	public static String getModel() {

		return android.os.Build.MODEL;

	}
}
