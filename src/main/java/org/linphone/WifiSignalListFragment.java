/*
 * Lists nearby Wi-Fi networks in a pull-to-refresh list and connects to the one the user taps,
 * while an error dialog (DisconnectedDialog) stays up until a connection is confirmed.
 * loadWifiList scans through WifiManageClass and posts the results to mHandler, which fills
 * listItem; the inner adapter reads that same list object. Message 10 attaches the adapter and
 * click handling the first time. connectWIFI adds and enables a network and saves its id in
 * addedNetworkId; 8 seconds later mHandler rescans and closes the error dialog once the current
 * network id matches. Each handled message keeps an 18-second reload timer running while the view
 * exists, and onDestroyView stops it.
 */
package org.linphone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.subscriber.WifiManageClass;
import com.pelterel.wificalling.ui.UIHelper;
import com.pelterel.wificalling.ui.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSignalListFragment extends Fragment implements XListView.IXListViewListener {

	
	/**
	 * Created lazily on the first scan result in loadWifiList; null before that, which is how that
	 * method tells the first load (message 10) from later ones (message 11).
	 */
	private WiFiListAdapter listItemAdapter;
	private XListView wifi_list;
	private LinphoneActivity instance;
	public ProgressDialog mProgressDialog;
	private LayoutInflater mInflater;
	private Timer waitWifiTimer;
	private TextView exitBtn;
	public WifiManageClass wifi;
	/**
	 * Network id returned by addNetwork in the last connectWIFI call; messages 1 and 2 compare it
	 * with the currently connected id.
	 */
	public int addedNetworkId;
	private String SSID = "";
	/**
	 * The field is static so the static dimissDialog can reach it. It holds the dialog made by the
	 * most recent initView until onDestroyView.
	 */
	private static Dialog DisconnectedDialog;
	/**
	 * One map per network, with keys such as showName, status, pw, type, isConnected and object.
	 * The adapter holds this same instance, so it is only cleared and refilled, never reassigned,
	 * and each change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String,Object>> listItem = new ArrayList<HashMap<String,Object>>();
	private View view;
	private boolean check_delete = false;
    /**
     * True from the start of loadWifiList until mHandler handles its next message; onRefresh uses
     * it to skip a pull while a load is in flight.
     */
    private boolean limit_action = false;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		instance = LinphoneActivity.instance();
		
		// Two tablet models get the tablet layout, an 800*480 screen gets its own, anything else
		// the default.
		if(UIHelper.getModel().equals(Common.SM_P605)|| (UIHelper.getModel().equals(Common.SM_T705))){
			view = inflater.inflate(R.layout.wifi_signal_list_tablet, container, false);
		}else if(UIHelper.getResolution(instance).equals("800*480")){
			view = inflater.inflate(R.layout.wifi_signal_list_800, container, false);
		}else{
             view = inflater.inflate(R.layout.wifi_signal_list, container, false);
		}
		// Marks the page as shown with "T"; onDestroyView writes "F" back under the same key.
		UIHelper.writePreference(instance, instance.getResources().getString(R.string.wifi_signal_page), "T");
		// Controls are only wired when this fragment is the activity's next target; otherwise the
		// layout is returned without listeners, progress dialog or error dialog.
		if(instance.getNextFragment().equals(FragmentsAvailable.WIFI_SIGNAL_LIST))
			initView();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping the timer first keeps its thread from calling loadWifiList after the view is
		// gone.
		stopLoadWifiTimer();
		if(mProgressDialog!=null && mProgressDialog.isShowing()){mProgressDialog.dismiss();}
		dimissDialog();
		// Cleared after dismissing so the static field no longer holds the dialog, and through it
		// the activity context.
		DisconnectedDialog = null;
		UIHelper.writePreference(LinphoneService.instance(), LinphoneService.instance().getResources().getString(R.string.wifi_signal_page), "F");
	}

	private void initView(){
		((LinearLayout)view.findViewById(R.id.select_wifi_view)).setVisibility(View.VISIBLE);
		exitBtn = (TextView)view.findViewById(R.id.back_to_exit);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.exitApp();
			}
		});
		wifi_list = (XListView)view.findViewById(R.id.wifi_list);
		// Stays hidden until message 10 shows it with the first scan results.
		wifi_list.setVisibility(View.GONE);
		wifi_list.setPullLoadEnable(true);
		wifi_list.setXListViewListener(this);
		// Stays up until mHandler handles message 1, 2 or 10.
		mProgressDialog = UIHelper.showProgressDialog(instance);
		mProgressDialog.show();
		boolean fromDialog = false;
		if(getArguments()!=null){
			// A FROMDIALOG argument of true means the error dialog is created but not shown;
			// missing arguments count as false.
			fromDialog = getArguments().getBoolean("FROMDIALOG" , false	);
		}
        DisconnectedDialog = UIHelper.getErrorDialogWithTitle(R.string.wifi_not_connected_title, R.string.wifi_disconnected_msg, instance, true);
        if(!fromDialog)
        	DisconnectedDialog.show();
		
	}
	
	/**
	 * Static so other code can close the dialog without a fragment instance; does nothing when no
	 * dialog exists or it is already hidden.
	 */
	public static void dimissDialog(){
		if(DisconnectedDialog!=null&&DisconnectedDialog.isShowing()){
			DisconnectedDialog.dismiss();
		}
	}
	
	private void startLoadWifiTimer(){
		Log.v("refresh wifi list test", "waitWifiTimer="+waitWifiTimer);
		// mHandler calls this after every message; the null check keeps those calls from stacking
		// timers.
		if(waitWifiTimer==null){
			waitWifiTimer = new Timer();
			TimerTask task = new TimerTask() {
	            @Override
	            public void run() {
	            	loadWifiList();
	            }
	        };
	        // First run 18 s after start, then every 18 s, on the Timer's background thread, so
	        // the scan runs off the UI thread and results come back through mHandler.
	        waitWifiTimer.schedule(task, 18000, 18000);
		}
	}

	
	private void stopLoadWifiTimer(){
		if(waitWifiTimer!=null){
			waitWifiTimer.cancel();
			waitWifiTimer=null;
		}
	}
	
	public void showConnectWifi(final String wifiname, Context mContext){
		final Dialog dialog = new Dialog(mContext, R.style.RegisteredWifiDialog);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView;
		// A 540-pixel-wide screen gets the pw_dialog_960 layout.
		if(UIHelper.getResolutionWidth(LinphoneActivity.instance()).equals("540")){
			mView = inflater.inflate(R.layout.pw_dialog_960, null);
		}else{
			mView = inflater.inflate(R.layout.pw_dialog, null);
		}
		dialog.setContentView(mView);
		TextView text = (TextView)mView.findViewById(R.id.wifi_name);
		final EditText password = (EditText)mView.findViewById(R.id.password);
		CheckBox showPsw = (CheckBox)mView.findViewById(R.id.show_psw);
		showPsw.setTypeface(UIHelper.getFont(UIHelper.REPLICAREGULAR, instance));
		TextView okBtn = (TextView)mView.findViewById(R.id.ok_button);
		TextView cancelBtn = (TextView)mView.findViewById(R.id.cancel_button);
		text.setText(wifiname);
		showPsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the variation flag changes, switching between plain and masked text;
				// TYPE_CLASS_TEXT stays set in both cases.
				if(isChecked){
					password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}else{
					password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwTxt = password.getText() + "";
				hiddenSoftInputMethod(instance, password);
				// An empty password does nothing: the dialog stays open and no connection is
				// attempted.
				if (!pwTxt.equals("")) {
					mProgressDialog = UIHelper.showProgressDialog(instance);
					mProgressDialog.show();
					connectWIFI(wifi.getAutoConnectWifi(wifiname, pwTxt));
					dialog.dismiss();
				}
			}
		});
		
		Window window = dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}
	
	/**
	 * The view only supplies the window token whose keyboard is hidden.
	 */
	public static void hiddenSoftInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Disables the current network, adds wc, remembers its id, enables it and schedules a list
	 * refresh 8 s later through mHandler. Needs wifi set, which loadWifiList does.
	 */
	public void connectWIFI(WifiConfiguration wc){
		wifi.startScan();
		int disableresult = wifi.disableCurrentNetWord();
		Log.d("WifiPreference", "DisableNetwork returned " + disableresult);
		int netId = wifi.addNetwork(wc);
		this.addedNetworkId = netId;
		boolean result = wifi.enableNetWordLink(netId);
		// Becomes 2 when enableNetWordLink reports success and stays -1 otherwise.
		int state = -1;
		if (result) {
			WifiManager wfManager = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
			state = 2;
		}
		Log.d("WifiPreference", "enableNetwork returned " + result
				+ "  connected status is " + state + "   wc.status is "
				+ wc.status);
		SSID = wc.SSID;
		if ((state == 1) || (state == 0)) {
			// refresh the list after 8 seconds
			final Runnable r = new Runnable() {
				public void run() {
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);

				}
			};

			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0: {

					}
					}
				}
			};
			handler.postDelayed(r, 1000 * 8);
		} else {

			// After 8 s, message 2 is posted to mHandler, which rescans the list and compares the
			// current network id with addedNetworkId.
			final Runnable r = new Runnable() {
				public void run() {
					Message message = new Message();
					message.what = 2;
					mHandler.sendMessage(message);

				}
			};

			// Only delays the runnable, which forwards to mHandler; its own handleMessage does
			// nothing. Built with the no-argument constructor, it binds to the calling thread's
			// looper, so this path must run on a looper thread such as the UI thread of the click
			// handlers.
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0: {

					}
					}
				}
			};
			handler.postDelayed(r, 1000 * 8);
			// A second scan request, so message 2 may read fresher results 8 s later.
			wifi.startScan();
		}
	}

	/**
	 * Created with the fragment, on that thread's looper; list and dialog changes all go through
	 * it.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v("refresh wifi list test", "msg="+msg.what);
			switch (msg.what) {
			case 0:
				dimissDialog();
				break;
			case 1:
				
				ArrayList<HashMap<String,Object>> itemListx = new ArrayList<HashMap<String,Object>>();
				// Reads results without a new startScan; connectWIFI already requested scans.
				List<HashMap<String,Object>> wifi_scan_list = wifi.searchWIFI("");
				for (HashMap<String,Object> map : wifi_scan_list) {
					itemListx.add(map);	      
				}
				listItem.clear();
				for(int i=0;i<itemListx.size();i++){
					listItem.add(itemListx.get(i));
					
				} 
			    listItemAdapter.notifyDataSetChanged();
			    if(mProgressDialog!=null&&mProgressDialog.isShowing()){mProgressDialog.dismiss();}
                WifiManager wm = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wfInfo = wm.getConnectionInfo();
                int currID = wfInfo.getNetworkId();
			    Log.d("WifiPreference", "  netIDD="+addedNetworkId+"  current id="+currID);
			    // getNetworkId returns -1 when nothing is connected. Example: addedNetworkId 5 and
			    // current id 5 closes the dialog; current id -1 or 3 leaves it shown.
			    if(currID!=-1){
                  if(currID == addedNetworkId){
                	dimissDialog();
                  }
			    }
				break;
			// Same steps as message 1; connectWIFI sends this one.
			case 2:
                
                ArrayList<HashMap<String,Object>> itemListz = new ArrayList<HashMap<String,Object>>();
				List<HashMap<String,Object>> wifi_scan_listz = wifi.searchWIFI("");
				for (HashMap<String,Object> map : wifi_scan_listz) {
					itemListz.add(map);	      
				}
				listItem.clear();
				for(int i=0;i<itemListz.size();i++){
					listItem.add(itemListz.get(i));
					
				} 
			    listItemAdapter.notifyDataSetChanged();
				if(mProgressDialog!=null&&mProgressDialog.isShowing()){mProgressDialog.dismiss();}
			    WifiManager wm1 = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
			    WifiInfo wfInfo1 = wm1.getConnectionInfo();
			    int currID1 = wfInfo1.getNetworkId();
			    Log.d("WifiPreference", "  netIDD="+addedNetworkId+"  current id="+currID1);
			    if(currID1!=-1){
                   if(currID1 == addedNetworkId){
				   dimissDialog();
                   }
			    }
				break;
				case 10:
					if(mProgressDialog!=null&&mProgressDialog.isShowing()){mProgressDialog.dismiss();}
					listItemAdapter.notifyDataSetChanged();
					wifi_list.setVisibility(View.VISIBLE);
					wifi_list.setAdapter(listItemAdapter);
					wifi_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							Log.v("refresh wifi list test", "position="+position);
							// The click position is one higher than the listItem index: position 1
							// reads index 0.
							HashMap<String,Object> map = listItem.get(position-1);
							String isEncrypted = (String) map.get("pw");
							WifiConfiguration wcg = (WifiConfiguration) map.get("object");
							String type = (String) map.get("type");
							String ssid = (String) map.get("showName");
							  WifiManager wm = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
							  WifiInfo info = wm.getConnectionInfo();
							  if(info!=null&&info.getSSID().equals("ssid")){
							  }else{
								  // Already on the tapped network (SSIDs equal without quotes and
								  // ids matching), so only the dialog is closed.
								  if(info!=null&&UIHelper.removeQuota(info.getSSID()).equals(UIHelper.removeQuota(ssid))&&wcg.networkId==info.getNetworkId()){
									  dimissDialog();
								  }else if(!isEncrypted.equals("N") && !type.equals("WIFIConfig")){
									  showConnectWifi(ssid, instance);
								  }else{
									  connectWIFI(wcg);
								  }
							  }
						}
					});
				
				break;
			// Later loads only redraw, since listItem was already refilled.
			case 11:
				listItemAdapter.notifyDataSetChanged();
				break;
			}
			// This runs after every message: the pull-to-refresh spinner stops, limit_action is
			// cleared, and the periodic reload timer is restarted if it is not already running and
			// the page is still shown.
			onLoad();
			limit_action = false;
			if(getView()!=null)
				startLoadWifiTimer();
		}
	};
	
	/**
	 * Ends the pull-to-refresh animation after every mHandler message and when a pull is skipped.
	 */
	private void onLoad() {
		wifi_list.stopRefresh();
		wifi_list.setRefreshTime("right now");
	}
	
	@Override
	public void onRefresh() {
		if(check_delete){
			System.out.println("do nothing");
			wifi_list.stopRefresh();
		}else{
			// Runs 2 s later on mHandler's thread. If a load is in flight only the spinner stops;
			// otherwise the timer is stopped and the list loads, and the next mHandler message
			// restarts the timer, so the 18-second period counts from the pull.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					System.out.println("do this");
					Log.v("refresh wifi list test", "limit action="+limit_action);
					if(limit_action)
						onLoad();
					else{
						stopLoadWifiTimer();
						loadWifiList();
					}
				}
			}, 2000);
		}
	}
	
	class WiFiListAdapter extends BaseAdapter { 
		
		private Bitmap bitmapUnknown;
		private int margin;
		private ArrayList<HashMap<String,Object>> wifilist;
		 
		/**
		 * Aliases listItem rather than copying it, so refills show after notifyDataSetChanged.
		 */
		public WiFiListAdapter(){
			wifilist = listItem;
			Log.v("refresh wifi list test", "listItem size="+listItem.size());
		}

		@Override
		public int getCount() {
			return wifilist.size();
		}
	
		@Override
		public Object getItem(int arg0) {
			return wifilist.get(arg0);
		}

		@Override  
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View cView, ViewGroup viewGroup) {
			HashMap<String, Object> wifiMap =(HashMap<String, Object>)getItem(arg0);

			View view = cView;
			if(view == null)
			{
			    view = mInflater.inflate(R.layout.wifi_list_item, viewGroup, false);
			}
			// Rows with no map or an empty showName are returned unfilled; this also keeps
			// charAt(0) below from failing on an empty name.
			if(wifiMap == null||wifiMap.get("showName").toString().equals("")){
					return view;
			}
			String ssids = wifiMap.get("showName").toString();
			int num = Integer.valueOf(wifiMap.get("status").toString());
			String pwon = wifiMap.get("pw").toString();
			String type = wifiMap.get("isConnected").toString();
			TextView wifiText = (TextView) view.findViewById(R.id.wifi_name);
			TextView wifiType = (TextView) view.findViewById(R.id.wifi_type);
			ImageView wifiSignal = (ImageView) view.findViewById(R.id.wifi_signal);
			String ssid = "";
			// Quotes are stripped only when the name starts and ends with one, and then every
			// quote goes: "\"Home\"" shows as Home, while Home stays as is.
			if((String.valueOf(ssids.charAt(0)).equals("\""))&&(String.valueOf(ssids.charAt(ssids.length()-1)).equals("\""))){
				ssid = ssids.replace("\"","");
			}else{
				ssid = ssids;
			}
			// The isConnected value is shown as the row's type text.
			wifiType.setText(type);
			wifiText.setText(ssid);
			// status picks one of five levels, 0 to 4, and pw "Y" the locked icon; any other
			// status leaves the icon as it was.
			switch(num){
			case 0:
				
				if(pwon.equals("Y"))
					wifiSignal.setImageResource(R.drawable.wifilock_zero);
				else
					wifiSignal.setImageResource(R.drawable.wifi_signal_zero);

					break;
			case 1:
				
				if(pwon.equals("Y"))
					wifiSignal.setImageResource(R.drawable.wifilock_one);
				else
					wifiSignal.setImageResource(R.drawable.wifi_signal_one);
				
				break;
			case 2:
				
				if(pwon.equals("Y"))
					wifiSignal.setImageResource(R.drawable.wifilock_two);
				else
					wifiSignal.setImageResource(R.drawable.wifi_signal_two);
				
				break;
			case 3:

				
				if(pwon.equals("Y"))
					wifiSignal.setImageResource(R.drawable.wifilock_three);
				else
					wifiSignal.setImageResource(R.drawable.wifi_signal_three);
				
				
				break;
			case 4:

				
				if(pwon.equals("Y"))
					wifiSignal.setImageResource(R.drawable.wifilock_four);
				else
					wifiSignal.setImageResource(R.drawable.wifi_signal_four);
				
				break;
			
			}

			return view;
		}
		
	
	
	}
	
	/**
	 * Scans on the calling thread (the Timer's, or the UI thread for a pull), then refills the
	 * list on the UI thread: message 10 shows it the first time, 11 refreshes it after.
	 */
	public void loadWifiList(){
		// Set before scanning so a pull arriving meanwhile is skipped by onRefresh.
		limit_action = true;
		// Created on first use; connectWIFI and mHandler rely on it being set.
		if(wifi == null){
			wifi = new WifiManageClass(instance);
		}
		if(!wifi.getWifiStatus()){
			wifi.openWifi();
		}
		wifi.startScan();
		final List<HashMap<String,Object>> scanned = wifi.searchWIFI("");
		// listItem changes only inside this runnable on mHandler's thread, the thread where the
		// adapter reads it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean first = listItemAdapter == null;
				if(first){
					listItemAdapter = new WiFiListAdapter();
				}
				listItem.clear();
				listItem.addAll(scanned);
				mHandler.sendEmptyMessage(first ? 10 : 11);
			}
		});
	}
}
