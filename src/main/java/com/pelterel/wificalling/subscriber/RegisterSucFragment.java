/*
 * Shows the sign-up success page and handles its two buttons. With Wi-Fi available, "Start now"
 * runs a background task that fetches the subscriber's registered access points from the server,
 * rebuilds the stored geofences from them and then asks the subscriber activity to log in. Without
 * Wi-Fi it records the choice and finishes the activity. "Later" records that choice, turns call
 * boost off and exits the app. Most steps go through the SubscriberActivity singleton, and
 * onCreateView calls it without a check, so that activity has to be instantiated while this
 * fragment is built.
 */
package com.pelterel.wificalling.subscriber;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.BSSID;
import com.pelterel.domain.BSSIDList;
import com.pelterel.domain.HttpParam;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.location.geofence.utils.GeofenceUtils;
import com.pelterel.wificalling.ui.SmcApplication;
import com.pelterel.wificalling.ui.UIHelper;

import org.linphone.DialerFragment;

public class RegisterSucFragment extends Fragment implements View.OnClickListener {
	private ImageView arrow_right;
	private RelativeLayout btn_image;
	private RelativeLayout btn_later;
	private LinearLayout ott_msg_view;
	private TextView btn_txt;
	private TextView sub_req_sec_txt;
	private RegisterSucTask mTask;
	public SmcApplication smcAppcontext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Picks the tablet layout by device model first, then the 800*480 layout by screen
		// resolution, else the default layout.
		if (UIHelper.getModel().equals(Common.SM_P605) || UIHelper.getModel().equals(Common.SM_T705)) {
			view = inflater.inflate(R.layout.sub_register_suc_tablet,
					container, false);
		} else {
			String resolution = UIHelper
					.getResolution(SubscriberActivity.instance());
			if (resolution.equals("800*480")) {
				view = inflater.inflate(
						R.layout.sub_register_suc_800_480, container, false);
			} else {
				view = inflater.inflate(R.layout.sub_register_suc,
						container, false);
			}
		}
		sub_req_sec_txt = (TextView) view.findViewById(R.id.sub_req_sec_txt);
		ott_msg_view = (LinearLayout) view.findViewById(R.id.ott_msg_view);

		btn_image = (RelativeLayout) view.findViewById(R.id.btn_image);
		btn_later = (RelativeLayout) view.findViewById(R.id.btn_later);

		btn_image.setOnClickListener(this);
		btn_later.setOnClickListener(this);
		btn_txt = (TextView) view.findViewById(R.id.btn_txt);

		arrow_right = (ImageView) view.findViewById(R.id.arrow_right);
		arrow_right.setVisibility(View.GONE);

		btn_txt.setText(R.string.startnow_btn);

		smcAppcontext = (SmcApplication) SubscriberActivity.instance()
				.getApplication();

		
		// The stored user type must be a decimal integer string or Integer.valueOf throws; a value
		// of 0 reveals the OTT message and swaps the success text.
		int userType = Integer.valueOf(SubscriberActivity.instance()
				.readPreference(getString(R.string.subscriber_usertype)));
		if (userType == 0) {
			ott_msg_view.setVisibility(View.VISIBLE);
			sub_req_sec_txt.setText(R.string.sub_register_suc_ott);
		}

		// Opened by the main screen once Wi-Fi is back: "Start now" at once
		if (savedInstanceState == null && "LOGIN".equals(SubscriberActivity.instance().getIntent().getStringExtra("FROM"))) {
			// Passing btn_image makes onClick take the start-now branch; the savedInstanceState
			// check keeps a recreated fragment from repeating it.
			onClick(btn_image);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		SmcApplication appcontext = (SmcApplication) SubscriberActivity.instance().getApplicationContext();
		switch (id) {
		case R.id.btn_image:
			
			// With Wi-Fi up, the home Wi-Fi geofences are stored and login follows; otherwise the
			// start-now choice is saved and the activity closes, flagged as started while Wi-Fi was
			// disconnected.
			if (UIHelper.isNetworkWiFiAvailable(SubscriberActivity.instance())) {
				
				appcontext.setLinToSub(false);
				if(SubscriberActivity.isInstanciated()){
					mTask = new RegisterSucTask(SubscriberActivity.instance(), "");
					mTask.execute();
				}
			} else {
				Log.v("wifi status test", "wifi is off");
				SubscriberActivity.instance().writePreference(
						R.string.first_time_startnow, "true");
				DialerFragment.dimissFirstDialog();

				appcontext.setStartNowButWifiDisconnected(true);
				appcontext.setLinToSub(false);
				SubscriberActivity.instance().finish();
			}

			break;
		case R.id.btn_later:
			// cancel call boost function when first installation
			SubscriberActivity.instance().writePreference(
					R.string.first_time_later, "true");
			appcontext.setCallBoostStatus(false);
			appcontext.setStartNowButWifiDisconnected(true);
			appcontext.setLinToSub(false);
			UIHelper.exitApp();
			break;
		}

	}

	/**
	 * Fetches the BSSID list off the UI thread and returns the list, null when no MSISDN is
	 * stored, or the caught exception itself; onPostExecute tells these apart by type. A progress
	 * dialog covers the run and is dismissed on completion or cancel.
	 */
	private class RegisterSucTask extends AsyncTask<Object, Void, Object> {
		private static final String TAG = "RegisterHomeWifiTask";
		private static final boolean DEBUG = false;
		private SubscriberActivity mActivity;
		private String action = "";
		private Exception exception = null;

		public RegisterSucTask(SubscriberActivity activity, String action) {
			this.mActivity = activity;
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			mActivity.showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {

				WifiManager wifiManager = (WifiManager) mActivity
						.getSystemService("wifi");
				wifiManager.getConnectionInfo();
				SubscriberHttpApi subHttp = new SubscriberHttpApi(
						"", "");
				BSSIDList bssidList = null;
					// Without a stored MSISDN no request is made and null is returned, so
					// onPostExecute ends with no login and no error dialog.
					String id = mActivity.readPreference(getString(R.string.subscriber_msisdn));
					String token = mActivity.readPreference(getString(R.string.subscriber_token));
					if (id != null && !id.equals("")) {
						HttpParam param = new HttpParam();
						param.setId(id);
						param.setToken(token);
						bssidList = subHttp.subscriberBSSIDList(param);
					}					
					

				return bssidList;

			} catch (Exception e) {
				e.printStackTrace(); // for debugging
				exception = e;
				// The exception is returned as the result so that onPostExecute, which runs on the
				// UI thread, can show the error.
				return e;
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			mActivity.dismissProgressDialog();
			BSSIDList bssidList = null;
			if (result instanceof BSSIDList) {
				bssidList = (BSSIDList) result;
			} else if (result != null) {
				exception = (Exception) result;
			}

			if (bssidList != null) {
				// Old geofences are deleted only when the server returns entries; an empty list
				// keeps them and still goes on to login.
				if (bssidList.size() != 0) {

					 GeofenceUtils.deleteAllGeofences(SubscriberActivity.instance());
					for (int i = 0; i < bssidList.size(); i++) {
						BSSID bssid = bssidList.get(i);
						// Missing coordinates default to 0.0 and a missing radius to 300, so
						// Double.valueOf and Float.valueOf below get parseable text; for example,
						// an entry with an empty radius string gets a radius of 300.0.
						if (bssid.getLocLat() == null
								|| bssid.getLocLat().equals(""))
							bssid.setLocLat("0.0");
						if (bssid.getLocLong() == null
								|| bssid.getLocLong().equals(""))
							bssid.setLocLong("0.0");
						if (bssid.getLocRadius() == null
								|| bssid.getLocRadius().equals(""))
							bssid.setLocRadius("300");
						// Entries without an AP name or a BSSID make no geofence and are skipped,
						// though their location defaults were already filled in.
						if (bssid.getAP() == null || bssid.getAP().equals("") || bssid.getBSSID() == null
								|| bssid.getBSSID().equals("")) {
							continue;
						}

						SimpleGeofence temp = new SimpleGeofence(
								bssid.getCredID(), bssid.getBSSID(),
								bssid.getAP(), bssid.getType(),
								bssid.getLocName(), bssid.getLocAddr(),
								Double.valueOf(bssid.getLocLat()),
								Double.valueOf(bssid.getLocLong()),
								Float.valueOf(bssid.getLocRadius()));
						GeofenceUtils.addLocationGeofence(temp,
								SubscriberActivity.instance());
					}
					GeofenceUtils.logGeofences();

				}
				if (SubscriberActivity.isInstanciated())
					SubscriberActivity.instance().suscriberLogin();

			} else {
				if (exception != null) {
					// The exception message selects a string resource named message_ plus that
					// text. A result of 0 means no such resource, and the dialog falls back to the
					// network unreachable and turn on Wi-Fi texts joined by a period.
					String error = "message_" + exception.getMessage();
					int resId = Common.getResourceId(mActivity, error,
							"string", mActivity.getPackageName());
					if (resId == 0) {
						UIHelper.showErrorDialog(getResources().getString(
								R.string.error_network_unreachable)
								+ "."
								+ getResources().getString(
										R.string.turn_on_wifi),
								mActivity);
					} else {
						UIHelper.showErrorDialog(resId, mActivity);
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			mActivity.dismissProgressDialog();
		}

	}

}
