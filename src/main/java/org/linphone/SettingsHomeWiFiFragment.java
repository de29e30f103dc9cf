/*
 * Shows the user's saved home Wi-Fi access points, taken from the activity's BSSID list, in two
 * forms. The first is an SSID/MAC detail block, which can flag the currently connected access
 * point as new after a successful add. The second is a clickable list that opens each entry's
 * detail screen. onCreateView reads the arguments, the list and the connected BSSID, then builds
 * the detail block. onResume reloads the list, rebuilds the clickable rows and then updates the
 * add button from the entries those rows accepted. The activity can push a new list through
 * changeDisplayedHomeWiFi.
 */
package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.domain.BSSID;
import com.pelterel.domain.BSSIDList;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.UIHelper;

public class SettingsHomeWiFiFragment extends Fragment implements
		View.OnClickListener {
	private View view;
	private LayoutInflater mInflater;
	private LinearLayout wifi_list;
	private ImageView btn_image;
	private TextView btn_txt;
	private TextView succ_add;
	private TextView add_home_wifi;
	private Button add_new_wifi;
	/**
	 * Source entries, replaced from the activity in onCreateView and onResume.
	 */
	private BSSIDList list = new BSSIDList();
	/**
	 * Holds only the entries that displayHomeWifiList accepted (non-empty SSID and BSSID), and
	 * initAddBtn uses it to enforce the limit.
	 */
	private BSSIDList confirmList = new BSSIDList();
	/**
	 * True when the screen is opened right after an add succeeded; it turns on the success text
	 * and the "new" flag.
	 */
	boolean addSuc = false;
	/**
	 * BSSID of the access point the device is connected to, or null if WifiManager reports no
	 * connection info.
	 */
	String connectBSSID = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.mInflater = inflater;
		// The two tablet models listed get a separate layout, and every other model uses the phone
		// layout.
		if (UIHelper.getModel().equals(Common.SM_P605)
				|| UIHelper.getModel().equals(Common.SM_T705))
			view = inflater
					.inflate(R.layout.settings_home_wifi_tablet, container,
							false);
		else
			view = inflater.inflate(R.layout.settings_home_wifi, container,
					false);
		wifi_list = (LinearLayout) view.findViewById(R.id.wifi_list);
		add_new_wifi = (Button) view.findViewById(R.id.add_new_wifi_btn);
		succ_add = (TextView)view .findViewById(R.id.succ_add);
		add_home_wifi = (TextView)view .findViewById(R.id.add_home_wifi);
		btn_image = (ImageView) view.findViewById(R.id.btn_image);
		btn_image.setOnClickListener(this);

		btn_txt = (TextView) view.findViewById(R.id.btn_txt);
		btn_txt.setText(com.pelterel.sipsdk.R.string.ok);

		// Without arguments, addSuc keeps its default of false.
		if (getArguments() != null) {
			addSuc = getArguments().getBoolean("addSuc");
		}
		if (LinphoneActivity.isInstanciated()) {
			list = LinphoneActivity.instance().getBssidList();
		}
		WifiManager mWifiManager = (WifiManager)mInflater.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		if(info !=null){
			connectBSSID =  info.getBSSID();
		}

		displayHomeWiFi(mInflater, view,  addSuc);
		return view;

	}

	private void initAddBtn(View view) {
		// At five or more accepted entries, the button is dimmed and its listener removed; below
		// five, it starts the add flow through paySuc.
		if (confirmList != null && confirmList.size() >= 5) {
			add_new_wifi.setBackgroundResource(R.drawable.dimmed_add_wifi);
			add_new_wifi.setOnClickListener(null);
		} else if (confirmList.size() < 5) {
			add_new_wifi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinphoneActivity.instance().paySuc();
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().hideStatusBar();
			LinphoneActivity.instance().selectMenu(
					FragmentsAvailable.HOME_WIFI_SETTING);
			list = LinphoneActivity.instance().getBssidList();
		}
		
		// Order matters: displayHomeWifiList rebuilds confirmList, which initAddBtn then counts.
		displayHomeWifiList();
		initAddBtn(view);
	}

	/**
	 * update home wifi list by bssidlist
	 */
	private void displayHomeWifiList() {
		// Clearing first keeps repeated onResume calls from stacking duplicate rows.
		if (wifi_list != null && wifi_list.getChildCount() != 0)
			wifi_list.removeAllViews();
		final LayoutInflater layoutInflater = (LayoutInflater) LinphoneActivity
				.instance()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list == null)
			return;

		int size = list.size();
		int count = 0;

		// confirmList is rebuilt from scratch, so its size always matches the rows shown in this
		// pass.
		if (confirmList.size() != 0) {
			confirmList.clear();
		}

		for (int i = 0; i < size; i++) {
			final BSSID bssid = list.get(i);

			// skip entries without an SSID or a BSSID
			if (bssid.getAP() == null || bssid.getAP().equals("")
					|| bssid.getBSSID() == null || bssid.getBSSID().equals(""))
				continue;

			// count tracks accepted rows, not list positions, so skipped entries do not affect
			// divider or limit logic.
			count++;
			confirmList.add(bssid);
			final View wifiItem = layoutInflater.inflate(
					R.layout.wifi_location_list_item1, null);

			final RelativeLayout itemBg = (RelativeLayout) wifiItem
					.findViewById(R.id.wifi_item_bg);
			TextView locName = (TextView) wifiItem
					.findViewById(R.id.locNameView);
			locName.setText(bssid.getLocName());

			// Each row captures its own BSSID object and hands it in a Bundle under "BSSID" to the
			// detail screen.
			itemBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("BSSID", bssid);
					LinphoneActivity.instance().displayWifiDetail(bundle);
				}
			});

			View divide1 = wifiItem.findViewById(R.id.divide1);
			// The divider is hidden on the first accepted row, for example with entries [blank, A,
			// B] row A has count 1 and loses its divider while B keeps it.
			if (size == 1) {
				divide1.setVisibility(View.GONE);
			} else if (count == 1) {
				divide1.setVisibility(View.GONE);
			}

			wifi_list.addView(itemBg);
		}
		// Six or more accepted rows hide the add button entirely, while exactly five leaves it
		// visible but dimmed by initAddBtn.
		if(count >= 6){
			add_new_wifi.setVisibility(View.GONE);
		}
	}

	/**
	 * set margin
	 */
	private TextView setMargin() {
		TextView textView = new TextView(LinphoneActivity.instance());
		textView.setHeight(20);
		return textView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		case R.id.btn_image: {
			if (LinphoneActivity.isInstanciated()) {
				LinphoneActivity.instance().backToSettings(v);
			}
			break;
		}
		default:
			break;
		}

	}

	private void displayHomeWiFi(LayoutInflater inflater, View view,
			boolean addSuc ) {
		// The argument is stored in the field, so a later call from changeDisplayedHomeWiFi
		// overrides the value read in onCreateView.
		this.addSuc = addSuc;
		if(addSuc){
			succ_add.setVisibility(View.VISIBLE);
			add_home_wifi.setVisibility(View.GONE);
			if (LinphoneActivity.isInstanciated()) {
				// After a successful add, the core is marked unreachable and LinphoneManager is
				// told of a connectivity change, so network state is re-evaluated.
				LinphoneManager.getLc().setNetworkReachable(false);
				ConnectivityManager cm = (ConnectivityManager) LinphoneActivity
						.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
				LinphoneManager.getInstance().connectivityChanged(cm, false);
			}
		}else{
			succ_add.setVisibility(View.GONE);
			add_home_wifi.setVisibility(View.VISIBLE);
		}

		LinearLayout lay = (LinearLayout) view.findViewById(R.id.controls);
		// The controls block is cleared each time, so repeated calls replace rows rather than
		// append them.
		lay.removeAllViews();

		int size = 0;

		if (list != null) {
			size = list.size();
		}

		boolean isNew = false;
		for (int i = 0; i < size; i++) {
			final BSSID bssid = list.get(i);

			// Unlike the clickable list, only a blank BSSID is skipped here, so an entry with an
			// empty SSID still gets a row.
			if (bssid.getBSSID() == null || bssid.getBSSID().trim().equals(""))
				continue;
			
			View setting = inflater.inflate(
					R.layout.settings_home_wifi_row, null);
			setting.setClickable(false);
			isNew = false;
			// An entry is flagged only when addSuc is set and its BSSID equals the connected one,
			// ignoring case and surrounding spaces, so " aa:bb" matches "AA:BB".
			if (connectBSSID != null && addSuc == true) {
				if (connectBSSID.trim().equalsIgnoreCase(bssid.getBSSID().trim())) {
					isNew = true;
				}
			}

			LinearLayout row = (LinearLayout) setting
					.findViewById(R.id.singe_row);

			// Only the SSID line can carry the new flag; the MAC line always passes false.
			ininViewValue(row, com.pelterel.sipsdk.R.string.ssid_label, bssid.getAP(), isNew);
			ininViewValue(row, com.pelterel.sipsdk.R.string.mac_address_label, bssid.getBSSID(),
					false);

			lay.addView(setting);
		}
	}

	/**
	 * set text to the textview
	 * 
	 * @param lay
	 */
	private void ininViewValue(LinearLayout lay, int itemName, String value,
			boolean isNew) {
		// Each label/value pair is a separate inflated row appended to the given layout, so call
		// order sets display order.
		View view = mInflater.inflate(
				R.layout.settings_home_wifi_row_detal, null);
		TextView name = (TextView) view.findViewById(R.id.item_name);
		name.setText(itemName);
		TextView ivalue = (TextView) view.findViewById(R.id.item_value);
		ivalue.setText(value);
		if (isNew) {
			TextView flag = (TextView) view.findViewById(R.id.new_flag);
			flag.setVisibility(View.VISIBLE);
		}
		lay.addView(view);
	}

	/**
	 * Uses the inflater and view saved by onCreateView, so it must be called only after the view
	 * exists.
	 */
	public void changeDisplayedHomeWiFi(BSSIDList list, boolean addSuc) {
		this.list = list;
		displayHomeWiFi(mInflater, view, addSuc);
	}
}
