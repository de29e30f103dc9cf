package com.pelterel.wificalling.subscriber;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The phone's Wi-Fi for the network pickers: state, scan, the rows of the scan list and joining a
 * network.
 */
public class WifiManageClass {
	private Context context;
	private WifiManager wifiManager;

	public WifiManageClass(Context context) {
		this.context = context.getApplicationContext();
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean getWifiStatus() {
		return wifiManager.isWifiEnabled();
	}

	public boolean openWifi() {
		return wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(true);
	}

	public void startScan() {
		wifiManager.startScan();
	}

	/**
	 * One row per network of the last scan whose SSID contains filter ("" gives all), the
	 * strongest when an SSID is seen more than once:
	 * showName - the SSID without quotes;
	 * pw - "Y" when the network asks for a key (WEP, WPA, PSK or EAP), else "N";
	 * status - the signal level 0 to 4;
	 * type - "WIFIConfig" when the phone has the network saved, else "ScanResult";
	 * object - the saved WifiConfiguration, else a new open one for the SSID;
	 * isConnected - the row's subtitle: connected, saved or "".
	 */
	public List<HashMap<String, Object>> searchWIFI(String filter) {
		LinkedHashMap<String, HashMap<String, Object>> rows = new LinkedHashMap<String, HashMap<String, Object>>();
		List<ScanResult> results = wifiManager.getScanResults();
		List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
		WifiInfo info = wifiManager.getConnectionInfo();
		String current = info == null || info.getBSSID() == null ? null : UIHelper.removeQuota(info.getSSID());
		if (results == null) {
			return new ArrayList<HashMap<String, Object>>();
		}
		for (ScanResult result : results) {
			String ssid = result.SSID;
			if (ssid == null || ssid.equals("") || (filter != null && !ssid.contains(filter))) {
				continue;
			}
			int level = WifiManager.calculateSignalLevel(result.level, 5);
			if (rows.containsKey(ssid) && (Integer) rows.get(ssid).get("status") >= level) {
				continue;
			}
			WifiConfiguration config = null;
			if (saved != null) {
				for (WifiConfiguration c : saved) {
					if (ssid.equals(UIHelper.removeQuota(c.SSID))) {
						config = c;
					}
				}
			}
			String caps = result.capabilities == null ? "" : result.capabilities;
			boolean secured = caps.contains("WEP") || caps.contains("WPA") || caps.contains("PSK") || caps.contains("EAP");
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("showName", ssid);
			row.put("pw", secured ? "Y" : "N");
			row.put("status", level);
			row.put("type", config != null ? "WIFIConfig" : "ScanResult");
			row.put("object", config != null ? config : getAutoConnectWifi(ssid, ""));
			row.put("isConnected", ssid.equals(current) ? context.getString(R.string.wifi_status_connected)
					: config != null ? context.getString(R.string.wifi_status_saved) : "");
			rows.put(ssid, row);
		}
		return new ArrayList<HashMap<String, Object>>(rows.values());
	}

	/**
	 * A new configuration for ssid (quotes optional): open when pw is empty, else WPA/WPA2 with pw
	 * as the passphrase.
	 */
	public WifiConfiguration getAutoConnectWifi(String ssid, String pw) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + UIHelper.removeQuota(ssid) + "\"";
		if (pw == null || pw.equals("")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + pw + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	/**
	 * Disables the network the phone is on and returns its id, or -1 when it is on none.
	 */
	public int disableCurrentNetWord() {
		WifiInfo info = wifiManager.getConnectionInfo();
		int netId = info == null ? -1 : info.getNetworkId();
		if (netId != -1) {
			wifiManager.disableNetwork(netId);
		}
		return netId;
	}

	/**
	 * The id of the network: a saved configuration keeps its id, a new one is added; -1 on
	 * failure.
	 */
	public int addNetwork(WifiConfiguration config) {
		if (config.networkId != -1) {
			return config.networkId;
		}
		return wifiManager.addNetwork(config);
	}

	/**
	 * Enables the network and connects to it.
	 */
	public boolean enableNetWordLink(int netId) {
		return wifiManager.enableNetwork(netId, true);
	}
}
