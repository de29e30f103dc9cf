/*
 * Guides a subscriber through registering the Wi-Fi access point they are connected to, together
 * with a named home location drawn as a circle on a map, and then submits both to the server. The
 * static field register_wifi_status holds the current step: a click on the main button passes it
 * to setViewShow, which shows the next screen and advances the status, while displayFragment steps
 * back one screen. When no Wi-Fi is connected, loadWifiList fills a list of scanned networks, and
 * picking one connects through WifiManageClass; delayed messages to mHandler then refresh the list
 * and check whether the new network became current. The location comes from an address lookup on a
 * background thread whose result reaches the static handler, or from a loader-based place search;
 * both store it in the static geofence and redraw it on the static map. RegisterHomeWifiTask sends
 * the SSID, BSSID and geofence data, and in the low-plan flow CheckEmptySlotTask must report a
 * free slot before the normal steps begin.
 */
package com.pelterel.wificalling.subscriber;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelterel.common.Common;
import com.pelterel.common.http.HttpUtil;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.HttpParam;
import com.pelterel.domain.Subscriber;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.content.ContentProviderUtils;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.location.geofence.utils.GeofenceUtils;
import com.pelterel.wificalling.location.littlefluffylocationlibrary.LocationInfo;
import com.pelterel.wificalling.location.search.AddressDetail;
import com.pelterel.wificalling.location.search.PlaceProvider;
import com.pelterel.wificalling.ui.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click, loader and Play services listener; the location and connection callbacks
 * further down have empty bodies, so the LocationClient built in setupMap triggers no behaviour
 * here.
 */
public class RegisterHomeWifiFragment extends Fragment implements OnClickListener, LocationListener,
	LoaderCallbacks<Cursor>, ConnectionCallbacks, OnConnectionFailedListener {
	/**
	 * Step values held in register_wifi_status; SELECT_WIFI is -1 so it cannot collide with the
	 * non-negative plan and flow values.
	 */
	public final static int WIFI_SETUP = 0;
	public final static int WIFI_VALUE = 1;
	public final static int WIFI_LOCATION_SETUP = 2;
	public final static int WIFI_LOCATION_MAP = 3;
	public final static int STORE_FLOW = 4;
	public final static int HIGH_PLAN = 5;
	public final static int LOW_PLAN = 6;
	public final static int SELECT_WIFI = -1;
	/**
	 * Static, so the step is shared by every instance of this fragment and survives re-creation;
	 * onCreateView overwrites it from the "selection" argument only when arguments are present.
	 */
	public static int register_wifi_status = WIFI_SETUP;
	private LinearLayout wifi_location_setup_view;
	private LinearLayout near_btn, mid_btn, far_btn;
	private String result = "";
	private TextView near_title, mid_title, far_title;
	private TextView near_value, mid_value, far_value;
	/**
	 * The hosting activity, fetched in onCreateView before initView runs, because nearly every
	 * view step and dialog calls through it.
	 */
	public static SubscriberActivity instance;
	private TextView reg_wifi_ssid_value;
	private TextView reg_wifi_address_value;
	private LinearLayout sub_low_plan;
	private LinearLayout wifi_value_view, select_wifi_view;
	private ListView wifi_list;
	private TextView sub_store_txt,sub_req_txt;
	public static RegisterHomeWifiTask mTask;
	private Button later_btn;
	private RelativeLayout btn_image;
	private ImageView arrow_right;
	private TextView btn_txt;
	/**
	 * Geofence and map circle radius in metres, set to 300, 500 or 800 by the radius buttons; 300
	 * matches the button that starts highlighted as near.
	 */
	public static int radius = 300;
	/**
	 * Shared by reference with WiFiListAdapter, so every refresh clears and refills this same list
	 * and then calls notifyDataSetChanged; assigning a new list would leave the adapter showing
	 * the old one.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private WiFiListAdapter listItemAdapter;
	private LayoutInflater mInflater;
	public WifiManageClass wifi;
	public ProgressDialog mProgressDialog;
	/**
	 * Filled by showWifiValue from the current connection; ssid has its quotes removed and
	 * mac_address is the BSSID in upper case.
	 */
	public static String mac_address;
	public static String ssid;
	public static String locName;
	/**
	 * Static so RegisterHomeWifiTask can read the typed location name through the class name while
	 * it builds its request.
	 */
	private static EditText location_name;
	private String SSID = "";
	/**
	 * Network id returned by addNetwork in connectWIFI; mHandler compares it with the id of the
	 * current connection to decide whether the connection succeeded.
	 */
	public int netID;
	/**
	 * Raw response of the address lookup, written by the background thread in
	 * getAddressFromLatlong and parsed by the static handler after the thread's message arrives.
	 */
	public static String addressStr = "";
	// Define an object that holds accuracy and frequency parameters
	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;
	/**
	 * Static so that the static handler and drawLocationOnMap can reach the map that setupMap
	 * obtains.
	 */
	private static GoogleMap map;
	private ContentProviderUtils mProvider;

	RegisterHomeWifiFragment context;
	// Stores the current request type
	private GeofenceUtils.REQUEST_TYPE mRequestType;

	// geofence for location
	public static SimpleGeofence geofence;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity has to be fetched first, because initView calls setBackBtn and fonts on it
		// straight away.
		instance = SubscriberActivity.instance();
		mInflater = inflater;
		View view = inflater.inflate(R.layout.sub_register_home_wifi, container, false);
		if (getArguments() != null) {
			register_wifi_status = getArguments().getInt("selection", WIFI_SETUP);
		}
		initView(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The network list is reloaded on resume only while the selection view is visible, so
		// returning from other screens does not trigger a scan.
		if (select_wifi_view.getVisibility() == View.VISIBLE) {
			loadWifiList();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The nested map fragment is removed by hand when the view goes away, and any exception
		// from the child manager is only printed.
		try {
			SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
			if (mapFragment != null) {
				Log.v("mapFragment remove", "mapFragment is not null.remove it");
				getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView(View v) {
		btn_image = (RelativeLayout) v.findViewById(R.id.btn_image);
		btn_image.setOnClickListener(this);

		btn_txt = (TextView) v.findViewById(R.id.btn_txt);
		arrow_right = (ImageView) v.findViewById(R.id.arrow_right);
		btn_txt.setText(R.string.register);

		sub_store_txt = (TextView) v.findViewById(R.id.sub_store_txt);
		sub_req_txt = (TextView) v.findViewById(R.id.sub_req_txt);
		sub_low_plan = (LinearLayout) v.findViewById(R.id.sub_low_plan);

		select_wifi_view = (LinearLayout) v.findViewById(R.id.select_wifi_view);
		wifi_list = (ListView) v.findViewById(R.id.wifi_list);
		later_btn = (Button) v.findViewById(R.id.later_btn);
		later_btn.setTypeface(UIHelper.getFont(UIHelper.REPLICALIGHT, instance));

		wifi_value_view = (LinearLayout) v.findViewById(R.id.wifi_value_view);
		reg_wifi_ssid_value = (TextView) v.findViewById(R.id.reg_wifi_ssid_value);
		reg_wifi_address_value = (TextView) v.findViewById(R.id.reg_wifi_address_value);

		wifi_location_setup_view = (LinearLayout) v.findViewById(R.id.wifi_location_setup_view);
		initRadiusView(v);
		location_name = (EditText) v.findViewById(R.id.location_name);

		// STORE_FLOW replaces the button listener with one that finishes registration directly, so
		// clicks skip setViewShow; the status set below is then used only by displayFragment.
		if (register_wifi_status == STORE_FLOW) {
			instance.setBackBtn(View.GONE);
			sub_store_txt.setText(R.string.sub_req_sub_at_store);
			sub_store_txt.setVisibility(View.VISIBLE);
			btn_txt.setText(R.string.next);
			arrow_right.setVisibility(View.VISIBLE);
			btn_image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					instance.registerSucceed();
				}
			});
			SubscriberActivity.instance().setSubTabLevel(1);

			// Check if wifi is exists
			if (UIHelper.isNetworkWiFiAvailable(instance)) {
				register_wifi_status = WIFI_SETUP;
			} else {
				register_wifi_status = SELECT_WIFI;
			}
		} else if (register_wifi_status == HIGH_PLAN) {
			instance.setBackBtn(View.GONE);
			SubscriberActivity.instance().setSubTabLevel(1);
			btn_txt.setText(R.string.next);
			arrow_right.setVisibility(View.VISIBLE);
			sub_req_txt.setVisibility(View.VISIBLE);
			register_wifi_status = STORE_FLOW;
		} else if (register_wifi_status == LOW_PLAN) {
			instance.setBackBtn(View.GONE);
			SubscriberActivity.instance().setSubTabLevel(1);
			btn_image.setOnClickListener(checkEmptySlotListener);
			btn_txt.setText(R.string.next);
			arrow_right.setVisibility(View.VISIBLE);
			sub_low_plan.setVisibility(View.VISIBLE);
			register_wifi_status = STORE_FLOW;
		} else {
			instance.setBackBtn(View.VISIBLE);
			btn_image.setVisibility(View.GONE);
			arrow_right.setVisibility(View.GONE);
			SubscriberActivity.instance().setSubTabLevel(1);
			// Check if wifi is exists
			if (UIHelper.isNetworkWiFiAvailable(instance)) {
				// showWifiValue
				showWifiValue();
				register_wifi_status = WIFI_VALUE;
			} else {
				select_wifi_view.setVisibility(View.VISIBLE);
				loadWifiList();
				register_wifi_status = WIFI_SETUP;
			}
		}
	}

	private void initRadiusView(View v) {
		near_btn = (LinearLayout) v.findViewById(R.id.three_h);
		mid_btn = (LinearLayout) v.findViewById(R.id.five_h);
		far_btn = (LinearLayout) v.findViewById(R.id.eight_h);

		near_title = (TextView) v.findViewById(R.id.near_title);
		mid_title = (TextView) v.findViewById(R.id.mid_title);
		far_title = (TextView) v.findViewById(R.id.far_title);

		near_value = (TextView) v.findViewById(R.id.near_value);
		mid_value = (TextView) v.findViewById(R.id.mid_value);
		far_value = (TextView) v.findViewById(R.id.far_value);

		// Each radius button sets the shared radius, highlights itself and dims the other two, and
		// redraws only once a geofence exists. For example, choosing mid sets radius to 500 and
		// drawLocationOnMap zooms to 14.5.
		near_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				radius = 300;
				near_btn.setBackgroundResource(R.drawable.btn_thmerters_on);
				mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_off);
				far_btn.setBackgroundResource(R.drawable.btn_ehmerters_off);
				near_title.setTextColor(Color.BLACK);
				near_value.setTextColor(Color.BLACK);
				mid_title.setTextColor(Color.WHITE);
				mid_value.setTextColor(Color.WHITE);
				far_title.setTextColor(Color.WHITE);
				far_value.setTextColor(Color.WHITE);
				
				if(geofence != null){
					geofence.setRadius(radius);
					drawLocationOnMap(map, geofence);
				}
			}
		});

		mid_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				radius = 500;
				near_btn.setBackgroundResource(R.drawable.btn_thmerters_off);
				mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_on);
				far_btn.setBackgroundResource(R.drawable.btn_ehmerters_off);
				near_title.setTextColor(Color.WHITE);
				near_value.setTextColor(Color.WHITE);
				mid_title.setTextColor(Color.BLACK);
				mid_value.setTextColor(Color.BLACK);
				far_title.setTextColor(Color.WHITE);
				far_value.setTextColor(Color.WHITE);
				
				if(geofence != null){
					geofence.setRadius(radius);
					drawLocationOnMap(map, geofence);
				}
			}
		});

		far_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				radius = 800;
				near_btn.setBackgroundResource(R.drawable.btn_thmerters_off);
				mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_off);
				far_btn.setBackgroundResource(R.drawable.btn_ehmerters_on);
				near_title.setTextColor(Color.WHITE);
				near_value.setTextColor(Color.WHITE);
				mid_title.setTextColor(Color.WHITE);
				mid_value.setTextColor(Color.WHITE);
				far_title.setTextColor(Color.BLACK);
				far_value.setTextColor(Color.BLACK);
				
				if(geofence != null){
					geofence.setRadius(radius);
					drawLocationOnMap(map, geofence);
				}
			}
		});

	}

	/**
	 * Steps back one screen based on the current status and sets the status the forward path
	 * should resume from.
	 */
	public void displayFragment() {
		// Display different fragment depending on different status
		switch (register_wifi_status) {
		case WIFI_SETUP:
			select_wifi_view.setVisibility(View.GONE);
			instance.setBackBtn(View.GONE);
			sub_store_txt.setText(R.string.sub_req_sub_at_store);
			sub_store_txt.setVisibility(View.VISIBLE);
			btn_txt.setText(R.string.next);
			btn_image.setVisibility(View.VISIBLE);
			SubscriberActivity.instance().setSubTabLevel(1);

			// Check if wifi is exists
			if (UIHelper.isNetworkWiFiAvailable(instance)) {
				register_wifi_status = WIFI_SETUP;
			} else {
				register_wifi_status = SELECT_WIFI;
			}
			break;
		// Both branches end with the status at WIFI_SETUP, because the assignment after the
		// if/else overwrites the WIFI_SETUP or SELECT_WIFI chosen in the inner check.
		case WIFI_VALUE:
			wifi_value_view.setVisibility(View.GONE);
			// Check if wifi is exists
			if (UIHelper.isNetworkWiFiAvailable(instance)) {
				select_wifi_view.setVisibility(View.GONE);
				instance.setBackBtn(View.GONE);
				sub_store_txt.setText(R.string.sub_req_sub_at_store);
				sub_store_txt.setVisibility(View.VISIBLE);
				btn_txt.setText(R.string.next);
				arrow_right.setVisibility(View.VISIBLE);
				later_btn.setVisibility(View.GONE);
				btn_image.setVisibility(View.VISIBLE);
				SubscriberActivity.instance().setSubTabLevel(1);

				// Check if wifi is exists
				if (UIHelper.isNetworkWiFiAvailable(instance)) {
					register_wifi_status = WIFI_SETUP;
				} else {
					register_wifi_status = SELECT_WIFI;
				}
			} else {
				btn_image.setVisibility(View.GONE);
				later_btn.setVisibility(View.GONE);
				sub_store_txt.setVisibility(View.GONE);
				instance.setBackBtn(View.VISIBLE);
				SubscriberActivity.instance().setSubTabLevel(1);
				select_wifi_view.setVisibility(View.VISIBLE);
				loadWifiList();
			}

			register_wifi_status = WIFI_SETUP;
			break;
		// Going back from either location screen shows the Wi-Fi values again and sets WIFI_VALUE,
		// so the next click reopens the location setup.
		case WIFI_LOCATION_SETUP:
			// back from location setup
			instance.setBackBtn(View.VISIBLE);
			wifi_value_view.setVisibility(View.VISIBLE);
			wifi_location_setup_view.setVisibility(View.GONE);
			register_wifi_status = WIFI_VALUE;
			break;
		case WIFI_LOCATION_MAP:
			// back from location map
			instance.setBackBtn(View.VISIBLE);
			wifi_value_view.setVisibility(View.VISIBLE);
			later_btn.setVisibility(View.VISIBLE);
			btn_txt.setText(R.string.reg_now);
			arrow_right.setVisibility(View.GONE);
			wifi_location_setup_view.setVisibility(View.GONE);
			register_wifi_status = WIFI_VALUE;
			break;
		}
	}

	/**
	 * Needs the child SupportMapFragment with id map; if it is absent, the getMap call throws,
	 * which is why every caller wraps setupMap in try/catch.
	 */
	private void setupMap() {
		// Get a reference to the Location Update Fragment
		SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		// Get a GoogleMap instance
		map = fragment.getMap();
		Log.v("map test", "map is " + map);
		map.setIndoorEnabled(true);
		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
		// Use balanced power accuracy
		mLocationRequest.setInterval(300000L);
		// Interval 300000 ms is five minutes between updates, and the fastest interval of 1000 ms
		// caps delivery at one update per second.
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setFastestInterval(1000L);
		// Create a new location client, using the enclosing class to
		// handle callbacks.
		mLocationClient = new LocationClient(instance, this, this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks are ignored unless the activity instance exists, because setViewShow reaches it
		// through static accessors.
		if (SubscriberActivity.isInstanciated()) {
			if (id == R.id.btn_image || id == R.id.register_wifi_btn) {
				setViewShow(register_wifi_status);
			}
		}
	}

	/**
	 * Forward navigation: performs the action for the given step and usually advances
	 * register_wifi_status, so repeated clicks on the same button walk through the steps.
	 */
	public void setViewShow(int state) {
		switch (state) {
		case WIFI_SETUP:
			// showWifiValue
			showWifiValue();
			break;
		// Pre-fills the location name with the quote-stripped SSID so that showLocations, which
		// rejects an empty name, can start the address lookup at once; the status then becomes
		// WIFI_LOCATION_MAP so the next click submits.
		case WIFI_VALUE:
			// Show the location setup, named after the current SSID
			instance.setBackBtn(View.VISIBLE);
			wifi_value_view.setVisibility(View.GONE);
			wifi_location_setup_view.setVisibility(View.VISIBLE);
			later_btn.setVisibility(View.GONE);
			btn_txt.setText(R.string.ok);
			arrow_right.setVisibility(View.GONE);
			WifiManager Wifi = (WifiManager) instance.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
			if (Wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				WifiInfo wifiInfo = Wifi.getConnectionInfo();
				location_name.setText(UIHelper.removeQuota(wifiInfo.getSSID()));
			}
			try {
				setupMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showLocations();
			register_wifi_status = WIFI_LOCATION_MAP;
			break;
		case WIFI_LOCATION_SETUP:
			instance.setBackBtn(View.VISIBLE);
			try {
				setupMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showLocations();
			break;
		// The final click sends the registration; this case leaves the status unchanged, and on
		// success the task moves the flow on through the activity.
		case WIFI_LOCATION_MAP:
			// Submit the registration to server
			mTask = new RegisterHomeWifiTask(instance, null);
			mTask.execute();
			break;
		case STORE_FLOW:
			// Show the store subscription message
			sub_req_txt.setVisibility(View.GONE);
			sub_low_plan.setVisibility(View.GONE);
			sub_store_txt.setText(R.string.sub_req_sub_at_store);
			sub_store_txt.setVisibility(View.VISIBLE);
			btn_txt.setText(R.string.next);
			arrow_right.setVisibility(View.VISIBLE);
			SubscriberActivity.instance().setSubTabLevel(1);

			// Check if wifi is exists
			if (UIHelper.isNetworkWiFiAvailable(instance)) {
				register_wifi_status = WIFI_SETUP;
			} else {
				register_wifi_status = SELECT_WIFI;
			}
			break;
		// The plan values are consumed by initView, so no click action is attached to them.
		case HIGH_PLAN:
			break;
		case LOW_PLAN:
			break;
		// Shows the network picker and resets the status to WIFI_SETUP so that a later click shows
		// the values of the chosen network.
		case SELECT_WIFI:
			SubscriberActivity.instance().setSubTabLevel(1);
			instance.setBackBtn(View.VISIBLE);
			select_wifi_view.setVisibility(View.VISIBLE);
			sub_store_txt.setVisibility(View.GONE);
			btn_image.setVisibility(View.GONE);
			loadWifiList();

			register_wifi_status = WIFI_SETUP;
			break;
		}
	}

	private void loadWifiList() {
		WifiManager Wifi = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = Wifi.getConnectionInfo();
		// The list is built while Wi-Fi is on, associated or not. With Wi-Fi off only an error is
		// shown and the list is not built.
		if (Wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			// A fresh helper and adapter are built on each call; the adapter still reads the
			// shared listItem.
			wifi = new WifiManageClass(instance);
			listItemAdapter = new WiFiListAdapter();
			wifi_list.setAdapter(listItemAdapter);
			wifi_list.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HashMap<String, Object> item = listItem.get(position);

					String pwd = (String) item.get("pw");
					WifiConfiguration configuration = (WifiConfiguration) item.get("object");
					String type = (String) item.get("type");
					String ssid = (String) item.get("showName");

					WifiManager wifiManager = (WifiManager) instance.getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
					WifiInfo info = wifiManager.getConnectionInfo();

					// Rows whose raw SSID equals the current connection's do nothing. Otherwise, a
					// row whose quote-stripped SSID and network id match the current connection
					// just shows the values; an open network ("N") or a saved configuration
					// connects directly; and a secured unsaved network asks for a password.
					if (info == null || !info.getSSID().equals(ssid)) {
						if (info != null
								&& (UIHelper.removeQuota(info.getSSID()).equals(UIHelper.removeQuota(ssid)))
								&& (configuration.networkId == info.getNetworkId())) {
							// showWifiValue
							showWifiValue();
						} else if (pwd.equals("N") || type.equals("WIFIConfig")) {
							// connect to wifi
							connectWIFI(configuration);
						} else if (!pwd.equals("N") && !type.equals("WIFIConfig")) {
							// show connect dialog
							showConnectWifi(ssid, instance);
						}
					}
				}
			});

			// If the helper reports Wi-Fi off, it tries to turn it on before scanning and shows an
			// error when that fails. In both branches the list is refilled right after a scan is
			// requested, using the empty filter.
			if (!wifi.getWifiStatus()) {
				if (wifi.openWifi()) {
					wifi.startScan();
					listItem.clear();
					List<HashMap<String, Object>> wifilist = wifi.searchWIFI("");
					for (HashMap<String, Object> map : wifilist) {
						listItem.add(map);
					}
					listItemAdapter.notifyDataSetChanged();
				} else {
					UIHelper.showErrorDialog("Can't open WIFI .", instance);
				}
			} else {
				wifi.startScan();

				listItem.clear();
				List<HashMap<String, Object>> wifilist = wifi.searchWIFI("");
				for (HashMap<String, Object> map : wifilist) {
					listItem.add(map);
				}
				listItemAdapter.notifyDataSetChanged();
			}

		} else {
			// Show message
			UIHelper.showErrorDialog(R.string.sub_req_wifi_disable_msg, instance);
		}
	}

	/**
	 * Password prompt for a secured network; OK does nothing while the field is empty, and
	 * otherwise builds a configuration from the name and password and connects.
	 */
	public void showConnectWifi(final String wifiname, Context context) {
		final Dialog dialog = new Dialog(context, R.style.RegisteredWifiDialog);// 创建自定义样式dialog
		LayoutInflater inflater = (LayoutInflater) (context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.pw_dialog, null);
		dialog.setContentView(dialogView);
		final TextView wifi_name = (TextView) dialogView.findViewById(R.id.wifi_name);
		final EditText password = (EditText) dialogView.findViewById(R.id.password);
		final CheckBox show_psw = (CheckBox) dialogView.findViewById(R.id.show_psw);
		TextView ok_button = (TextView) dialogView.findViewById(R.id.ok_button);
		TextView cancel_button = (TextView) dialogView.findViewById(R.id.cancel_button);
		wifi_name.setText(wifiname);
		show_psw.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked switches the field to a visible-password input type; unchecked restores
				// masked text input.
				if (isChecked) {
					// 如果选中，显示密码
					password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					// 否则隐藏密码
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		cancel_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ok_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = "" + password.getText();
				if (!pwd.equals("")) {
					// Do connect
					WifiConfiguration configuration = wifi.getAutoConnectWifi(wifiname, pwd);
					connectWIFI(configuration);
					dialog.dismiss();
				}
			}
		});
		Window dialogWindow = dialog.getWindow();

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Placed at the top centre, with y = 324 as the offset from the top edge.
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		lp.y = 324;
		dialog.show();
	}

	/**
	 * Adds and enables the configuration and then reads back its saved status by network id. After
	 * 8000 ms a message goes to the field mHandler, which refreshes the list, closes the progress
	 * dialog and checks whether the new network is current.
	 */
	public void connectWIFI(WifiConfiguration configuration) {
		mProgressDialog = UIHelper.showProgressDialog(instance);
		mProgressDialog.show();
		int netId = -1;
		wifi.startScan();

		Log.d("WifiPreference", "DisableNetwork returned " + wifi.disableCurrentNetWord());
		netID = wifi.addNetwork(configuration);
		netId = netID;
		boolean connResult = wifi.enableNetWordLink(netID);
		int connectStatus = -1;
		// Status stays -1 when enabling fails or no saved configuration has the new id, which
		// routes to the failure branch below.
		if (connResult) {
			// Make sure WifiService is started before doing wifi operations
			WifiManager wifi = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> configlist = wifi.getConfiguredNetworks();
			// Find the added network by its id, not by list position
			if (configlist != null) {
				for (WifiConfiguration newConfig : configlist) {
					if (newConfig.networkId == netId) {
						connectStatus = newConfig.status;
						break;
					}
				}
			}
		}
		Log.d("WifiPreference", "enableNetwork returned " + connResult + "  connected status is "
				+ connectStatus);
		SSID = configuration.SSID;

		// Inside these Runnables, mHandler resolves to the field, because the local Handler is
		// declared after them; the local handlers, whose switch is empty, only schedule the
		// delayed task.
		if (connectStatus == WifiConfiguration.Status.CURRENT || connectStatus == WifiConfiguration.Status.DISABLED) {
			Runnable task = new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			};
			Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					}
				}
			};
			mHandler.postDelayed(task, 8000);
		} else {
			Runnable task = new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			};
			Handler mHandl = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					}
				}
			};
			mHandl.postDelayed(task, 8000);
			wifi.startScan();
		}
	}

	/**
	 * Cases 1 and 2 do the same work: rebuild the list, dismiss any progress dialog, and show the
	 * values screen when the current network id is not -1 and equals netID.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				listItem.clear();
				List<HashMap<String, Object>> wifilist = wifi.searchWIFI("");
				for (HashMap<String, Object> map : wifilist) {
					listItem.add(map);
				}
				listItemAdapter.notifyDataSetChanged();
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();

				// connect success
				WifiManager wifiManager = (WifiManager) instance.getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
				WifiInfo info = wifiManager.getConnectionInfo();
				int cnnID = info.getNetworkId();
				Log.d("WifiPreference", "  netIDD=" + netID + "  current id=" + cnnID);
				if (cnnID != -1 && cnnID == netID) {
					// showWifiValue
					showWifiValue();
				}
				break;
			case 2:
				// connect fail
				listItem.clear();
				List<HashMap<String, Object>> wifilist2 = wifi.searchWIFI("");
				for (HashMap<String, Object> map : wifilist2) {
					listItem.add(map);
				}
				listItemAdapter.notifyDataSetChanged();
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();

				// check whether the network got connected anyway
				WifiManager wifiManager2 = (WifiManager) instance.getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
				WifiInfo info2 = wifiManager2.getConnectionInfo();
				int cnnID2 = info2.getNetworkId();
				Log.d("WifiPreference", "  netIDD=" + netID + "  current id=" + cnnID2);
				if (cnnID2 != -1 && cnnID2 == netID) {
					// showWifiValue
					showWifiValue();
				}
				break;
			}
		}
	};

	/**
	 * Post the geofence to Google Maps
	 * 
	 * @param map
	 *            A Google Maps object
	 * @param simFence
	 *            The geofence to draw
	 */
	private static void drawLocationOnMap(GoogleMap map, SimpleGeofence simFence) {
		// Redraws from scratch: clears old overlays, then adds one marker and one circle centred
		// on the geofence with its radius. Zoom follows the radius: 300 gives 15, 500 gives 14.5,
		// and any other value, such as 800, gives 14.
		map.clear();
		CircleOptions circleOptions = new CircleOptions().center(new LatLng(simFence.getLatitude(), simFence
				.getLongitude())).radius(simFence.getRadius())
				.strokeWidth(5.0f)
				.fillColor(843535615);

		LatLng mark = new LatLng(simFence.getLatitude(), simFence.getLongitude());
		MarkerOptions mMarkerOptions = new MarkerOptions().position(mark)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.maps));

		if (simFence.getRadius() == 300.0f) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(mark, 15));
		} else if (simFence.getRadius() == 500.0f) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(mark, 14.5f));
		} else {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(mark, 14));
		}
		map.addMarker(mMarkerOptions);
		Circle geofence = map.addCircle(circleOptions);
		Log.i("***> geofence", geofence.getId());
	}

	/**
	 * An empty name shows an error and no lookup starts; otherwise the name becomes locName for
	 * the geofence, and the last known coordinates from LocationInfo are resolved to an address.
	 */
	private void showLocations() {

		String name = "" + location_name.getText();
		if (name.equals("")) {
			UIHelper.showErrorDialog(R.string.sub_req_location_name_null, instance);
		} else {
			locName = name;
			LocationInfo mLocationHandler = new LocationInfo(instance);
			float latitude = mLocationHandler.lastLat;
			float longtitude = mLocationHandler.lastLong;
			getAddressFromLatlong(latitude, longtitude);
		}
	}

	/*
	 * Get the address using the geocoder
	 */
	public static void getAddressFromLatlong(final float lat, final float lon) {
		LatLng latLng = new LatLng(lat, lon);
		final String url = String
				.format(UIHelper.QUERYADDRESS,
					lat, lon);

		new Thread() {
			public void run() {
				addressStr = HttpUtil.getString(url, 1);
				Message msg = new Message();
				msg.what = 1;
				Bundle bundle = new Bundle();
				bundle.putFloat("lat", lat);
				bundle.putFloat("lng", lon);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * Turns a finished lookup into the static geofence. A new fragment is created only to call
	 * setGeofenceData, which works because geofence, locName and radius are static; exceptions
	 * such as a missing map are printed.
	 */
	public static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				float lat = msg.getData().getFloat("lat");
				float lng = msg.getData().getFloat("lng");
				String address = UIHelper.getAddress(addressStr);
				RegisterHomeWifiFragment frag = new RegisterHomeWifiFragment();
				frag.setGeofenceData(lat, lng, address);

				try {
					drawLocationOnMap(map, geofence);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	};

	/**
	 * Builds the shared geofence from the current static radius and locName; the expiration of
	 * 43200000 ms is 12 hours.
	 */
	public void setGeofenceData(float lat, float lng, String address) {
		
		geofence = new SimpleGeofence();
		geofence.setExpirationDuration(43200000L);
		geofence.setLatitude(Double.valueOf(lat));
		geofence.setLongitude(Double.valueOf(lng));
		geofence.setAddress(address);
		geofence.setName(RegisterHomeWifiFragment.locName);
		geofence.setRadius(Float.valueOf(radius));
		// enter and exit transitions
		geofence.setTransitionType(3);
	}

	/**
	 * Requires Wi-Fi to be enabled and a non-null BSSID, that is, associated with an access point;
	 * otherwise only an error shows. On success the SSID and BSSID are displayed, the later button
	 * finishes registration, and the status becomes WIFI_VALUE.
	 */
	private void showWifiValue() {
		// Get the SSID
		WifiManager Wifi = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = Wifi.getConnectionInfo();
		if (Wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED && wifiInfo.getBSSID() != null) {
			// goto wifi value fragment
			later_btn.setVisibility(View.VISIBLE);
			later_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					instance.registerSucceed();
				}
			});
			SubscriberActivity.instance().setSubTabLevel(1);
			select_wifi_view.setVisibility(View.GONE);
			sub_store_txt.setVisibility(View.GONE);
			btn_image.setVisibility(View.VISIBLE);
			instance.setBackBtn(View.VISIBLE);
			// Get the SSID
			ssid = UIHelper.removeQuota(wifiInfo.getSSID());
			mac_address = wifiInfo.getBSSID().toUpperCase();
			reg_wifi_ssid_value.setText(ssid);
			reg_wifi_address_value.setText(mac_address);
			wifi_value_view.setVisibility(View.VISIBLE);
			btn_txt.setText(R.string.reg_now);
			arrow_right.setVisibility(View.GONE);
			register_wifi_status = WIFI_VALUE;
		} else {
			// Show message
			UIHelper.showErrorDialog(R.string.sub_req_wifi_disable_msg, instance);
		}
	}

	/**
	 * Asks for a place to search; empty input shows an error and keeps the dialog open, and other
	 * input starts doSearch and closes the dialog.
	 */
	protected void showInputLocationDialog() {

		final Dialog dialog = new Dialog(instance, R.style.RegisteredWifiDialog);// 创建自定义样式dialog
		LayoutInflater inflater = (LayoutInflater) (instance).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.input_location_dialog, null);
		dialog.setContentView(dialogView);

		final EditText input_value = (EditText) dialogView.findViewById(R.id.input_value);

		TextView cancel_button = (TextView) dialogView.findViewById(R.id.cancel_button);
		TextView ok_button = (TextView) dialogView.findViewById(R.id.inputh_location_ok_btn);
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String inputValueStr = "" + input_value.getText();

				if (!inputValueStr.equals("")) {
					// do Search
					doSearch(inputValueStr);
					dialog.dismiss();
				} else {
					UIHelper.showErrorDialog(R.string.sub_req_input_location_error, instance);
				}

			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Loader id 0 selects the search URI in onCreateLoader; restartLoader replaces any earlier
	 * query's results, and showSearchLocationsResult dismisses the progress dialog shown here.
	 */
	private void doSearch(String query) {
		mProgressDialog = UIHelper.showProgressDialog(instance);
		mProgressDialog.show();
		Log.v("load finish", "doSearch");
		Bundle data = new Bundle();
		data.putString("query", query);

		instance.getSupportLoaderManager().restartLoader(0, data, this);
	}

	/**
	 * Reads cursor columns 0 to 2 as address, latitude and longitude strings. Only the first row
	 * is used to rebuild the geofence, so an empty or null cursor leaves the geofence and map
	 * unchanged.
	 */
	private void showSearchLocationsResult(Cursor c) {
		List<AddressDetail> addressDetailList = new ArrayList<AddressDetail>();
		if (c != null) {
			while (c.moveToNext()) {
				MarkerOptions options = new MarkerOptions();
				LatLng point = new LatLng(Double.parseDouble(c.getString(1)), Double.parseDouble(c.getString(2)));
				options.position(point);
				options.title(c.getString(0));
				AddressDetail details = new AddressDetail();
				details.setAddress(c.getString(0));
				details.setPosition("" + point);
				details.setLat(Float.parseFloat(c.getString(1)));
				details.setLon(Float.parseFloat(c.getString(2)));
				addressDetailList.add(details);
			}
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if (addressDetailList.size() != 0) {
			AddressDetail addrs = addressDetailList.get(0);
			setGeofenceData(addrs.getLat(), addrs.getLon(), addrs.getAddress());
			
			drawLocationOnMap(map, geofence);
		}
	}

	/**
	 * The query travels as the single selection argument; id 0 searches, id 1 asks for details,
	 * and any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		if (loaderID == 0) {
			return new CursorLoader(instance, PlaceProvider.SEARCH_URI, null, null,
					new String[] { args.getString("query") }, null);
		} else if (loaderID == 1) {
			return new CursorLoader(instance, PlaceProvider.DETAILS_URI, null, null,
					new String[] { args.getString("query") }, null);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor c) {
		showSearchLocationsResult(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	/*
	 * Callback called when connected to GCore. Implementation of {@link GooglePlayServicesClient.ConnectionCallbacks}.
	 */
	@Override
	public void onConnected(Bundle arg0) {
	}

	/*
	 * Callback called when disconnected from GCore. Implementation of {@link GooglePlayServicesClient.ConnectionCallbacks}.
	 */
	@Override
	public void onDisconnected() {
	}

	/*
	 * Implementation of {@link GooglePlayServicesClient.OnConnectionFailedListener}.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onLocationChanged(Location arg0) {

	}

	/**
	 * Renders rows from the shared listItem, whose maps hold showName, status, pw, isConnected,
	 * type and object.
	 */
	class WiFiListAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> wifilist;
		private int margin;
		private Bitmap bitmapUnknown;

		public WiFiListAdapter() {
			wifilist = listItem;
		}

		public int getCount() {
			return wifilist.size();
		}

		public Object getItem(int item) {
			return wifilist.get(item);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
			// Recycled rows are reused; a row whose item is null or has an empty showName is left
			// as it was and not refilled.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.wifi_list_item, parent, false);
			}

			if (item != null && !item.get("showName").toString().equals("")) {
				String showName = item.get("showName").toString();
				int status = Integer.valueOf(item.get("status").toString()).intValue();
				String pw = item.get("pw").toString();
				String isConnected = item.get("isConnected").toString();

				TextView wifi_name = (TextView) convertView.findViewById(R.id.wifi_name);
				TextView wifi_type = (TextView) convertView.findViewById(R.id.wifi_type);
				ImageView wifi_signal = (ImageView) convertView.findViewById(R.id.wifi_signal);

				String ssid = showName;
				String firstChar = String.valueOf(ssid.charAt(0));
				String lastChar = String.valueOf(ssid.charAt(ssid.length() - 1));
				// Quotes are removed only when the name both starts and ends with one, for example
				// "\"Home\"" becomes Home; replace then removes every quote in the name.
				if (firstChar.equals("\"") && lastChar.equals("\"")) {
					ssid = ssid.replace("\"", "");
				}
				wifi_name.setText(ssid);
				wifi_type.setText(isConnected);
				// Status 0 to 4 picks the signal icon, with the lock variant when pw is "Y"; any
				// other status leaves the icon unchanged.
				switch (status) {
				case 0:
					if (pw.equals("Y")) {
						wifi_signal.setImageResource(R.drawable.wifilock_zero);
					} else {
						wifi_signal.setImageResource(R.drawable.wifi_signal_zero);
					}
					break;
				case 1:
					if (pw.equals("Y")) {
						wifi_signal.setImageResource(R.drawable.wifilock_one);
					} else {
						wifi_signal.setImageResource(R.drawable.wifi_signal_one);
					}
					break;
				case 2:
					if (pw.equals("Y")) {
						wifi_signal.setImageResource(R.drawable.wifilock_two);
					} else {
						wifi_signal.setImageResource(R.drawable.wifi_signal_two);
					}
					break;
				case 3:
					if (pw.equals("Y")) {
						wifi_signal.setImageResource(R.drawable.wifilock_three);
					} else {
						wifi_signal.setImageResource(R.drawable.wifi_signal_three);
					}
					break;
				case 4:
					if (pw.equals("Y")) {
						wifi_signal.setImageResource(R.drawable.wifilock_four);
					} else {
						wifi_signal.setImageResource(R.drawable.wifi_signal_four);
					}
					break;
				}
			}

			return convertView;
		}
	}

	/**
	 * Submits the Wi-Fi and location registration while the activity shows a progress dialog;
	 * results and failures both come back as the returned Object.
	 */
	private class RegisterHomeWifiTask extends AsyncTask<Object, Void, Object> {
		private static final String TAG = "RegisterHomeWifiTask";
		private static final boolean DEBUG = false;

		private SubscriberActivity mActivity;
		private Exception exception = null;
		private String action = "";

		public RegisterHomeWifiTask(SubscriberActivity activity, String action) {
			this.mActivity = activity;
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			mActivity.showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... args) {
			try {
				WifiManager Wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
				WifiInfo wifiInfo = Wifi.getConnectionInfo();
				// Not being associated with an access point is reported as an exception object,
				// not thrown, so onPostExecute shows its mapped message.
				if (wifiInfo == null || wifiInfo.getBSSID() == null) {
					exception = new Exception(Common.WIFI_NOT_CONNECT);
					return exception;
				}
				SubscriberHttpApi api = new SubscriberHttpApi("", "");
				final String msisdn = mActivity.readPreference(getString(R.string.subscriber_msisdn));
				final String token = mActivity.readPreference(getString(R.string.subscriber_token));
				Subscriber subscriberResult = null;
				// With no stored msisdn nothing is sent and null is returned, so onPostExecute
				// only closes the progress dialog.
				if (msisdn != null && !msisdn.equals("")) {
					HttpParam param = new HttpParam();
					param.setId(msisdn);
					if (Common.DEBUG_SIMULAR_TEST_ACCOUNT) {
						param.setBssid(Common.KEY_TEST_HARDCODE_MAC_STRING);
					} else {
						param.setBssid(wifiInfo.getBSSID().toUpperCase());
					}
					param.setToken(token);
					param.setAp(UIHelper.removeQuota(wifiInfo.getSSID()));
					param.setLocName(RegisterHomeWifiFragment.location_name.getText() + "");

					// Relies on the static geofence having been built; if it is null, the
					// exception is caught below and reported like a network error.
					param.setLocAddr(geofence.getAddress());
					param.setLocLat(geofence.getLatitude() + "");
					param.setLocLong(geofence.getLongitude() + "");
					param.setLocRadius(radius + "");
					subscriberResult = api.subscriberPairing(param);
				}
				return subscriberResult;
			} catch (Exception e) {
				e.printStackTrace();
				exception = e;
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object obj) {
			mActivity.dismissProgressDialog();
			Subscriber result = null;

			// A Subscriber means success and any other non-null object is the failure exception;
			// on success the expiry date and forwarded number are stored before registration
			// completes.
			if (obj instanceof Subscriber) {
				result = (Subscriber) obj;
			} else if (obj != null) {
				exception = (Exception) obj;
			}

			if (result != null) {
				instance.updateSubscriberItem(R.string.subscriber_expiredate, result.getExpiredate());
				instance.updateSubscriberItem(R.string.subscriber_forwarded_msisdn, result.getForwarded_msisdn());
				
				// Registration done
				instance.registerSucceed();
			} else if (exception != null) {
				// The error text is found by resource name: an exception message such as abc looks
				// up string message_abc, and a missing resource (id 0) falls back to the
				// network-unreachable message.
				String errorCode = "message_" + exception.getMessage();
				int resId = Common.getResourceId(mActivity, errorCode, "string", mActivity.getPackageName());
				if (resId == 0) {
					UIHelper.showErrorDialog(R.string.error_network_unreachable, instance);
				} else {
					UIHelper.showErrorDialog(resId, instance);
				}
			}
		}

		@Override
		protected void onCancelled() {
			mActivity.dismissProgressDialog();
		}
	}

	/**
	 * Used only in the LOW_PLAN flow; each click starts a new slot check.
	 */
	private View.OnClickListener checkEmptySlotListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new CheckEmptySlotTask(instance).execute();
		}
	};

	/**
	 * Asks the server for the subscriber's pairing setup and uses its empty-slot count to decide
	 * whether the low-plan user may continue into Wi-Fi registration.
	 */
	private class CheckEmptySlotTask extends AsyncTask<Object, Void, Object> {
		private static final String TAG = "RegisterHomeWifiTask";
		private static final boolean DEBUG = false;

		private SubscriberActivity mActivity;
		private Exception exception = null;

		public CheckEmptySlotTask(SubscriberActivity activity) {
			this.mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			mActivity.showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... args) {
			try {
				SubscriberHttpApi api = new SubscriberHttpApi("", "");
				final String msisdn = mActivity.readPreference(getString(R.string.subscriber_msisdn));
				final String token = mActivity.readPreference(getString(R.string.subscriber_token));
				Subscriber subscriberResult = null;
				if (msisdn != null && !msisdn.equals("")) {
					HttpParam param = new HttpParam();
					param.setId(msisdn);
					param.setToken(token);
					subscriberResult = api.subscriberPairingSetup(param);
				}
				return subscriberResult;
			} catch (Exception e) {
				Log.d(TAG, "exception=" + e.getMessage());
				e.printStackTrace();
				exception = e;
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object obj) {
			mActivity.dismissProgressDialog();
			Subscriber result = null;

			if (obj instanceof Subscriber) {
				result = (Subscriber) obj;
			} else if (obj != null) {
				exception = (Exception) obj;
			}

			if (result != null) {
				if (SubscriberActivity.isInstanciated()) {
					SubscriberActivity.instance().updateSubscriber(result);

					// Handle slot number and go to next page
					int slot = Integer.valueOf(result.getEmpty_slot());
					if (slot > 0) {
						sub_req_txt.setVisibility(View.GONE);
						sub_low_plan.setVisibility(View.GONE);
						sub_store_txt.setText(R.string.sub_req_sub_at_store);
						sub_store_txt.setVisibility(View.VISIBLE);
						btn_txt.setText(R.string.next);
						SubscriberActivity.instance().setSubTabLevel(1);

						// Check if wifi is exists
						if (UIHelper.isNetworkWiFiAvailable(instance)) {
							register_wifi_status = WIFI_SETUP;
						} else {
							register_wifi_status = SELECT_WIFI;
						}
						// Giving the button back to this fragment sends the next click through
						// setViewShow with the status chosen just above.
						btn_image.setOnClickListener(RegisterHomeWifiFragment.this);
					}
				}
			} else if (exception != null) {
				String errorCode = "message_" + exception.getMessage();
				int resId = Common.getResourceId(mActivity, errorCode, "string", mActivity.getPackageName());
				if (resId == 0) {
					// A trailing period is added to the network-unreachable text here, unlike in
					// RegisterHomeWifiTask.
					UIHelper.showErrorDialog(getResources().getString(R.string.error_network_unreachable) + ".",
						mActivity);
				} else {
					UIHelper.showErrorDialog(resId, mActivity);
				}
			}
		}

		@Override
		protected void onCancelled() {
			mActivity.dismissProgressDialog();
		}
	}
}
