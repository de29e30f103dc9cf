/*
 * Walks the user through registering a home WiFi network together with a geofence around its
 * location. onCreateView reads the starting page from the arguments, and
 * displayAddHomeWiFiFragment switches the visible panels and the action button's listener for each
 * PAGE_ constant, so each tap moves on by calling that method again. The WiFi steps scan and list
 * networks, connect to the chosen one and check the result after a delay through mHandler. The
 * location steps read a stored or current position, reverse-geocode it on a background thread and
 * build a SimpleGeofence, which drawLocationOnMap shows at the chosen radius. Static fields carry
 * geofence, radius, map and locName between instance code and the static handler, and
 * registerListener finally hands the geofence to LinphoneActivity.
 */
package org.linphone;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelterel.common.Common;
import com.pelterel.common.http.HttpUtil;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.location.littlefluffylocationlibrary.LocationInfo;
import com.pelterel.wificalling.location.search.AddressDetail;
import com.pelterel.wificalling.location.search.PlaceProvider;
import com.pelterel.wificalling.subscriber.WifiManageClass;
import com.pelterel.wificalling.ui.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the loader callbacks used by the place search in doSearch, and the Play Services
 * connection callbacks that the LocationClient built in setupMap needs.
 */
public class SettingsAddHomeWiFiFragment extends Fragment implements LoaderCallbacks<Cursor>,
ConnectionCallbacks, OnConnectionFailedListener{
    
    /**
     * Its text becomes the geofence name twice: in showLocations through locName, and again in
     * registerListener, so edits made after the map is shown still reach the registered geofence.
     */
    private static EditText location_name;//set by wifi name,but user can edit it 
    private View view;
    /**
     * Taken once in onCreateView; every dialog, system service and loader call in this class goes
     * through it, so none of them may run before onCreateView.
     */
    public LinphoneActivity instance;
    private RelativeLayout back,btn_image;
    private TextView text_add_home_wifi, btn_txt,wifi_ssid,wifi_macaddress,sub_req_wifi_des
            ,near_title,mid_title,far_title,near_value,mid_value,far_value;
    private ImageView arrow_right;
    private LinearLayout select_wifi_view,wifi_location_setup_view,wifi_value_view,
        location_setup_view,near_btn,mid_btn,far_btn;
    private LayoutInflater mInflater;
    /**
     * Shared by doSearch and connectWIFI; it is dismissed by showSearchLocationsResult or by
     * mHandler, whichever result arrives.
     */
    public ProgressDialog mProgressDialog;
    private ListView wifi_list;
    /**
     * Created in loadWifiList; connectWIFI and the password dialog use it, so they depend on the
     * list page having been loaded first.
     */
    public WifiManageClass wifi;
    private WiFiListAdapter listItemAdapter;
    private String ssid,mac_address;
    /**
     * Set by setupMap and read by the static drawLocationOnMap, so a map must be obtained before
     * any geofence is drawn.
     */
    private static GoogleMap map;
    /**
     * Static, so a radius chosen in one instance stays for the next one unless the arguments
     * supply locRadius or a radius button is pressed.
     */
    public static float radius = 300;
    /**
     * Stays null until setGeofenceData runs after a reverse-geocode or search result; the radius
     * buttons and registerListener check for null before touching it.
     */
    public static  SimpleGeofence geofence = null;
    /**
     * Copied from location_name in showLocations and read by setGeofenceData, which the static
     * handler calls on a fresh instance that has no views of its own.
     */
    public static  String locName;
    /**
     * showOrHiddenLocationView compares these numerically: 1 to 4 and 8 show only the message
     * text, while 5, 6, 7 and 9 show the WiFi and location panel, so renumbering them changes
     * which panel appears.
     */
    public static final int PAGE_ADD = 1;
    public static final int PAGE_CHARGE = 2;
    public static final int PAGE_FAIL = 3;
    public static final int PAGE_BSSID_PAIRED = 4;
    public static final int PAGE_WIFI_VALUE = 5;
    public static final int PAGE_LOCATION_SETUP = 6;
    public static final int PAGE_LOCATION_SHOW_MAP = 7;
    public static final int PAGE_SUB_AT_STORE = 8;
    public static final int PAGE_SELECT_WIFI = 9;
    
    /**
     * Stays 0 when no arguments are given; 0 matches no page, so displayAddHomeWiFiFragment
     * changes nothing and only the message text is shown.
     */
    private int selection = 0;
    
    /**
     * Empty for a new registration; registerListener copies it into the geofence before handing it
     * on.
     */
    private String credID = "";//received from resume location
    /**
     * Bundle.getString without a default returns null when wifiName is absent, which is why
     * showWifiValue checks for both null and empty.
     */
    private String wifi_ori_name = "";
    
    /**
     * The adapter keeps a reference to this same list, so every refresh clears it and adds into it
     * in place, then calls notifyDataSetChanged; assigning a new list would leave the adapter
     * showing the old one.
     */
    private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    /**
     * Created lazily in getCurrentLocation and reused, so onDestroyView can unregister it with a
     * single removeUpdates call.
     */
    private LocationListener locationListener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = LinphoneActivity.instance();
        mInflater = inflater; 
        
        // Two device models reported by UIHelper.getModel get a tablet layout; both layouts must
        // define every id that initView and initRadiusView look up.
        if(UIHelper.getModel().equals(Common.SM_P605)||UIHelper.getModel().equals(Common.SM_T705)){
            view = inflater.inflate(R.layout.settings_add_home_wifi_tablet,container,false);   
        }else{
            view = inflater.inflate(R.layout.settings_add_home_wifi, container, false);	            
        }
        // Must run before any page is displayed, because the display methods write straight into
        // the views found here.
        initView(view);
        Log.v("resume location check", "arguments=="+getArguments());
        // The arguments are read before the page is displayed because showWifiValue reads
        // wifi_ori_name and setRadiusView reads radius.
        if (getArguments() != null){
            selection = getArguments().getInt("selection");
            
            credID = getArguments().getString("credID","");
            
            Log.v("resume location check", "credID=="+credID);
            
            wifi_ori_name = getArguments().getString("wifiName");
            
            // Only a non-empty locRadius replaces radius; Float.parseFloat throws
            // NumberFormatException on non-numeric text. For "500" radius becomes 500.0f and
            // setRadiusView then highlights the middle button.
            if (getArguments().getString("locRadius") != null && !getArguments().getString("locRadius").equals(""))
            {
                radius = Float.parseFloat(getArguments().getString("locRadius"));//get that from resume location
            }
        }

        Log.i("SettingsAddHomeWiFiFragment", "selection=" + selection);
        
        // When WiFi is already available the list page is skipped and the connected network's
        // values are shown directly.
        if(selection==PAGE_SELECT_WIFI){
            if(UIHelper.isNetworkWiFiAvailable(instance))
               displayAddHomeWiFiFragment(PAGE_WIFI_VALUE);
            else
               displayAddHomeWiFiFragment(selection);  
        }else{
            displayAddHomeWiFiFragment(selection);
        }
        // Runs after the page is set up because radius may have come from the arguments or from an
        // earlier instance through the static field.
        setRadiusView();///set radius UI
        return view;
    }
    
	/**
	 * Looks up the views shared by all pages; back starts visible and later pages hide it or give
	 * it a listener.
	 */
	private void initView(View v){
	    back = (RelativeLayout) v.findViewById(R.id.back_to_settings);
		back.setVisibility(View.VISIBLE);
		text_add_home_wifi = (TextView) v.findViewById(R.id.text_add_home_wifi);
		btn_txt = (TextView) v.findViewById(R.id.btn_txt);
		arrow_right = (ImageView) v.findViewById(R.id.arrow_right);
		btn_image = (RelativeLayout) v.findViewById(R.id.btn_image);
		select_wifi_view = (LinearLayout) v.findViewById(R.id.select_wifi_view);
		wifi_list = (ListView) v.findViewById(R.id.wifi_list);
		wifi_location_setup_view = (LinearLayout) v.findViewById(R.id.setting_wifi_location_setup_view);
		sub_req_wifi_des = (TextView) v.findViewById(R.id.sub_req_wifi_des);
		wifi_value_view = (LinearLayout) v.findViewById(R.id.wifi_value_view);
		wifi_ssid = (TextView) v.findViewById(R.id.reg_wifi_ssid_value);
		wifi_macaddress = (TextView) v.findViewById(R.id.reg_wifi_address_value);
		location_setup_view = (LinearLayout) v.findViewById(R.id.wifi_location_setup_view);
		initRadiusView(v);		
		location_name = (EditText) v.findViewById(R.id.location_name);
	}
	
	/**
	 * The three buttons set fixed radii of 300, 500 and 800; drawLocationOnMap passes the value to
	 * CircleOptions, whose radius is in metres.
	 */
	private void initRadiusView(View v){
	    near_btn = (LinearLayout) v.findViewById(R.id.three_h);
        mid_btn = (LinearLayout) v.findViewById(R.id.five_h);
        far_btn = (LinearLayout) v.findViewById(R.id.eight_h);
        near_title = (TextView) v.findViewById(R.id.near_title);
        mid_title = (TextView) v.findViewById(R.id.mid_title);
        far_title = (TextView) v.findViewById(R.id.far_title);
        near_value = (TextView) v.findViewById(R.id.near_value);
        mid_value = (TextView) v.findViewById(R.id.mid_value);
        far_value = (TextView) v.findViewById(R.id.far_value);
        
        // When no geofence exists yet, only the stored radius changes and setGeofenceData picks it
        // up later; otherwise the existing geofence is resized and redrawn at once.
        near_btn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				radius =300;
				setRadiusView();
				if (geofence!=null)
				{
				    geofence.setRadius(SettingsAddHomeWiFiFragment.radius);
	                SettingsAddHomeWiFiFragment.drawLocationOnMap();
				}
			}
		});
        
        mid_btn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				radius = 500;
				setRadiusView();	
				if (geofence!=null)
                {
                    geofence.setRadius(SettingsAddHomeWiFiFragment.radius);
                    SettingsAddHomeWiFiFragment.drawLocationOnMap();
                }
			}
		});
        
        far_btn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				radius = 800;
				setRadiusView();	
				if (geofence!=null)
                {
                    geofence.setRadius(SettingsAddHomeWiFiFragment.radius);
                    SettingsAddHomeWiFiFragment.drawLocationOnMap();
                }
			}
		});
	}
	
	/**
	 * The cast truncates, so 300.0f matches 300 and 300.7f does too; a value such as 400 matches
	 * no case and leaves the buttons as they were.
	 */
	private void setRadiusView(){
	    switch ((int)radius) {
        case 300:
            near_btn.setBackgroundResource(R.drawable.btn_thmerters_on); 
            mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_off); 
            far_btn.setBackgroundResource(R.drawable.btn_ehmerters_off); 
            near_title.setTextColor(Color.BLACK);
            near_value.setTextColor(Color.BLACK);
            mid_title.setTextColor(Color.WHITE);
            mid_value.setTextColor(Color.WHITE);
            far_title.setTextColor(Color.WHITE); 
            far_value.setTextColor(Color.WHITE);
            break;
        case 500:
            near_btn.setBackgroundResource(R.drawable.btn_thmerters_off); 
            mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_on); 
            far_btn.setBackgroundResource(R.drawable.btn_ehmerters_off);
            near_title.setTextColor(Color.WHITE);
            near_value.setTextColor(Color.WHITE);
            mid_title.setTextColor(Color.BLACK);
            mid_value.setTextColor(Color.BLACK);
            far_title.setTextColor(Color.WHITE); 
            far_value.setTextColor(Color.WHITE);
            break;
        case 800:
            near_btn.setBackgroundResource(R.drawable.btn_thmerters_off); 
            mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_off); 
            far_btn.setBackgroundResource(R.drawable.btn_ehmerters_on); 
            near_title.setTextColor(Color.WHITE);
            near_value.setTextColor(Color.WHITE);
            mid_title.setTextColor(Color.WHITE);
            mid_value.setTextColor(Color.WHITE);
            far_title.setTextColor(Color.BLACK); 
            far_value.setTextColor(Color.BLACK);
            break;          
        default:
            break;
        }
	}
	
	/**
	 * Asks for a place name; an empty entry shows an error and leaves the dialog open, otherwise
	 * the search starts and the dialog closes.
	 */
	protected void showInputLocationDialog() {
	    final Dialog dialog = new Dialog(instance,R.style.RegisteredWifiDialog);
        LayoutInflater layoutInflater = (LayoutInflater) instance.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
        View v = layoutInflater.inflate(R.layout.input_location_dialog, null);
        dialog.setContentView(v);
        
        final EditText input_value = (EditText)v.findViewById(R.id.input_value);
        TextView cancelButton = (TextView)v.findViewById(R.id.cancel_button);
        TextView okButton = (TextView)v.findViewById(R.id.inputh_location_ok_btn);
	    cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();               
            }         
        });
	    
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending an empty string turns the Editable into a String for the comparison.
                final String string = input_value.getText()+"";
                if (!string.equals("")) {
                    doSearch(string);
                    dialog.dismiss();
                }else{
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
	 * restartLoader with id 0 makes onCreateLoader build a SEARCH_URI loader, and it replaces any
	 * earlier search under that id so a new query always runs. The results arrive in
	 * onLoadFinished, which dismisses the progress dialog.
	 */
	private void doSearch(String location) {
        mProgressDialog = UIHelper.showProgressDialog(instance);
        mProgressDialog.show();
        Bundle query = new Bundle();
        query.putString("query", location);
        instance.getSupportLoaderManager().restartLoader(0, query, this);
    }
        
	
    /**
     * Each case sets the message, button text and button listener, and showOrHiddenLocationView
     * then chooses the panel. Views that a case does not touch keep the state left by the previous
     * page.
     */
    public void displayAddHomeWiFiFragment(int selection) {        
        switch (selection) {
            case PAGE_ADD:
                back.setVisibility(View.GONE);
                text_add_home_wifi.setText(com.pelterel.sipsdk.R.string.settings_add_home_wifi);
                btn_txt.setText(com.pelterel.sipsdk.R.string.register);                
                arrow_right.setVisibility(View.GONE);
                btn_image.setOnClickListener(showWifiListListener);
                break;
            case PAGE_CHARGE:
                back.setVisibility(View.GONE);
                String charge_msg = getResources().getString(com.pelterel.sipsdk.R.string.settings_add_home_wifi_charge);
                // Every "*" in the resource text is replaced by the digits 28 before it is shown.
                text_add_home_wifi.setText(charge_msg.replace("*", "28"));
                btn_txt.setText(com.pelterel.sipsdk.R.string.ok);                
                arrow_right.setVisibility(View.GONE);
                btn_image.setOnClickListener(chargeListener);
                break;
            case PAGE_FAIL:
                back.setVisibility(View.GONE);
                text_add_home_wifi.setText(com.pelterel.sipsdk.R.string.settings_add_home_wifi_fail);
                btn_txt.setText(com.pelterel.sipsdk.R.string.ok);                
                arrow_right.setVisibility(View.GONE);
                btn_image.setOnClickListener(failListener);
                break; 
            // Reuses failListener, so OK on this page also returns to settings.
            case PAGE_BSSID_PAIRED:
                back.setVisibility(View.GONE);
                text_add_home_wifi.setText(com.pelterel.sipsdk.R.string.settings_add_home_wifi_bssid_paired);
                btn_txt.setText(com.pelterel.sipsdk.R.string.ok);                
                arrow_right.setVisibility(View.GONE);
                arrow_right.setVisibility(View.GONE);
                btn_image.setOnClickListener(failListener);
                break;
            case PAGE_SUB_AT_STORE:
                back.setVisibility(View.GONE);
                text_add_home_wifi.setText(R.string.sub_req_sub_at_store);
                btn_txt.setText(com.pelterel.sipsdk.R.string.next);                
                arrow_right.setVisibility(View.VISIBLE);
                btn_image.setOnClickListener(showRegisterSetupListener);
                break;  
            // showWifiValue sets the button text, back listener and action listener itself.
            case PAGE_WIFI_VALUE:
                btn_image.setVisibility(View.VISIBLE);
                showWifiValue();                
                break;
            // The action button is hidden on this page; moving on happens through list item taps,
            // which call connectWIFI or open the value page directly.
            case PAGE_SELECT_WIFI: 
                text_add_home_wifi.setVisibility(View.GONE);
                select_wifi_view.setVisibility(View.VISIBLE);
                wifi_value_view.setVisibility(View.GONE); 
                btn_txt.setText(com.pelterel.sipsdk.R.string.next);   
                arrow_right.setVisibility(View.VISIBLE);
                btn_image.setOnClickListener(showWifiListener);  
                btn_image.setVisibility(View.GONE);
                
                back.setVisibility(View.VISIBLE);  
                back.setOnClickListener(backToSettingsListener);         
                loadWifiList();                
                break;            
            // setupMap runs before showLocations because the asynchronous location result ends in
            // drawLocationOnMap, which needs map; back returns through showWifiListener to the
            // value page.
            case PAGE_LOCATION_SETUP: 
                btn_txt.setText(R.string.confirm);
                arrow_right.setVisibility(View.GONE);
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(showWifiListener);
                setupMap();
                showLocations(); 
                btn_image.setOnClickListener(registerListener);  
                break;
            // Same map steps as the setup page, but back is left as set by the previous page and
            // the button reads Next.
            case PAGE_LOCATION_SHOW_MAP: 
                setupMap();
                showLocations(); 
                btn_txt.setText(com.pelterel.sipsdk.R.string.next);  
                arrow_right.setVisibility(View.VISIBLE);
                btn_image.setOnClickListener(registerListener);  
                break;
            default:
                break;
        }
        // Runs for every page, including ones with no case above.
        showOrHiddenLocationView(selection);        
    }
    
    /**
     * Creates a new WifiManageClass and adapter on each call, so onResume can call it again to
     * rebuild the list.
     */
    private void loadWifiList(){
        WifiManager wifiMgr = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();   
        wifi = new WifiManageClass(instance);
        listItemAdapter = new WiFiListAdapter();
        wifi_list.setAdapter(listItemAdapter);
        wifi_list.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
                // Each row map carries "pw" ("N" for an open network), "object" with the
                // WifiConfiguration, "type" and "showName".
                HashMap<String, Object> it = listItem.get(position);
                String isEncrypted = (String) it.get("pw");
                WifiConfiguration wcIt = (WifiConfiguration) it.get("object");
                String eapMode = (String) it.get("type");
                String ssidShowinMsg = (String) it.get("showName");
                WifiManager wifiMgr = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo(); 
                if (wifiInfo == null || !wifiInfo.getSSID().equals("ssid")){ 
                    // If the tapped network is already the connected one, matched by SSID after
                    // UIHelper.removeQuota on both sides and by network id, no connection is made
                    // and the value page opens directly.
                    if (wifiInfo != null && UIHelper.removeQuota(wifiInfo.getSSID()).equals(UIHelper.removeQuota(ssidShowinMsg)) && wcIt.networkId == wifiInfo.getNetworkId())
                    {
                        displayAddHomeWiFiFragment(PAGE_WIFI_VALUE);
                    }
                    else if(isEncrypted.equals("N")||eapMode.equals("WIFIConfig")){
                        connectWIFI(wcIt); 
                    }else{
                        showConnectWifi(ssidShowinMsg,instance);                        
                    }
                }
            }
        });
        // With WiFi off it first tries to turn it on; if that fails an error is shown and the list
        // is left as it was.
        if (!wifi.getWifiStatus())
        {
            if (wifi.openWifi())
            {
                wifi.startScan();
                listItem.clear();
                List<HashMap<String, Object>> wifilist = wifi.searchWIFI("");
                for (HashMap<String, Object> hashMap : wifilist) {             
                    listItem.add(hashMap);
                }
                listItemAdapter.notifyDataSetChanged();
            }
            else
            {
                UIHelper.showErrorDialog("Can't open WIFI .", instance);
            }
        }
        else
        {   wifi.startScan();
            listItem.clear();
            List<HashMap<String, Object>> wifilist = wifi.searchWIFI("");
            for (HashMap<String, Object> hashMap : wifilist) {             
                listItem.add(hashMap);
            }
            listItemAdapter.notifyDataSetChanged();
        }       

    }  
    
    /**
     * Asks for the password of the network named wifiSSID and connects with a configuration built
     * from it.
     */
    public void showConnectWifi(final String wifiSSID, Context context) {
        final Dialog dialog = new Dialog(context,R.style.RegisteredWifiDialog);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
        View v = layoutInflater.inflate(R.layout.pw_dialog, null);
        dialog.setContentView(v);
        
        TextView tvWifiSSID = (TextView)v.findViewById(R.id.wifi_name);
        final EditText wifiPW = (EditText)v.findViewById(R.id.password);
        CheckBox showPSW = (CheckBox)v.findViewById(R.id.show_psw);
        TextView okButton = (TextView)v.findViewById(R.id.ok_button);
        TextView cancelButton = (TextView)v.findViewById(R.id.cancel_button);
        
        tvWifiSSID.setText(wifiSSID);
        // Toggling the input type shows the password as plain text or masks it.
        showPSW.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                	wifiPW.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }else{
                    wifiPW.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }         
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();                
            }
            
        });
        
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String string = wifiPW.getText()+"";
                // An empty password is ignored and the dialog stays open.
                if (!string.equals("")) {
                    WifiConfiguration wc = wifi.getAutoConnectWifi(wifiSSID, string);
                    connectWIFI(wc);
                    dialog.dismiss();
                 }
            }
        });
        
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Top gravity combined with lp.y places the dialog 324 pixels below the top of the window.
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.y = 324;
        dialog.show();
    }  
    
    /**
     * Set from addNetwork in connectWIFI; 8 seconds later mHandler compares it with the connected
     * network id to confirm that the new network is the one in use.
     */
    public int addedNetworkId;
    /**
     * Disables the current network, adds the configuration and enables it; whether the connection
     * succeeded is judged later by mHandler, not here.
     */
    public void connectWIFI(WifiConfiguration wc) {
        mProgressDialog = UIHelper.showProgressDialog(instance);
        mProgressDialog.show();
        
        wifi.startScan();
        
        Log.d("WifiPreference",
                "DisableNetwork returned " + wifi.disableCurrentNetWord());
        int netID = wifi.addNetwork(wc);
        addedNetworkId = netID;
        boolean bRet = wifi.enableNetWordLink(netID);
        
        // Set to 2 when enableNetWordLink succeeds and -1 when it fails; it decides which message
        // code the delayed check sends.
        int connectedStatus = 0;        
        if (bRet) {
          WifiManager wifiMgr = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
          connectedStatus = 2;
        } else {
          connectedStatus = -1;
        }
        
        Log.d("WifiPreference",
            "enableNetwork returned " + bRet + "  connected status is "+connectedStatus+"   wc.status is "+wc.status);
        // Remembers the configuration's SSID in the SSID field.
        SSID = wc.SSID;
        if ((connectedStatus == 1) || (connectedStatus == 0)) {
            // After 8 seconds, message 1 tells mHandler to refresh the list and compare the
            // current network id with addedNetworkId.
            Runnable runnable = new Runnable() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    mHandler.sendMessage(message);
                }
            };
            // This Handler only schedules the runnable; its own handleMessage does nothing. It is
            // bound to the calling thread's looper, so the runnable runs there 8000 ms later.
            Handler temHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    default:
                    }
                }
            };
            temHandler.postDelayed(runnable, 8000);
        } else {
            // After 8 seconds, message 2 tells mHandler to refresh the list and compare the
            // current network id with addedNetworkId. The delay gives the connection time to come up.
            Runnable runnable = new Runnable() {
                public void run() {
                    Message message = new Message();
                    message.what = 2;
                    mHandler.sendMessage(message);
                }
            };
            Handler temHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    default:
                        break;
                    }
                }
            };
            temHandler.postDelayed(runnable, 8000);
            // A second scan is started after the check is scheduled, before the delayed refresh
            // reads the list.
            wifi.startScan();
        }  
    }
    
    private String SSID = "";
    /**
     * Runs the delayed check after connectWIFI. It refreshes the scan list, closes the progress
     * dialog and moves to PAGE_WIFI_VALUE only when the connected network id equals addedNetworkId and
     * WiFi is enabled. A network id of -1 means no network is connected, and then nothing else
     * happens.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
          switch (msg.what) {
            case 1:
                // The list is refreshed and the progress dialog closed before the id check, so
                // even an unconfirmed connection ends with an updated list and no spinner.
                listItem.clear();
                List<HashMap<String, Object>> wifilist = wifi
                        .searchWIFI("");
                for (HashMap<String, Object> hashMap : wifilist) {
                    listItem.add(hashMap);
                }
                listItemAdapter.notifyDataSetChanged();
                
                if (mProgressDialog != null
                        && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                
                WifiManager wifiMgr = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
                int intCurrentID = wifiMgr.getConnectionInfo().getNetworkId();
                Log.d("WifiPreference", "  netIDD="+addedNetworkId+"  current id="+intCurrentID);
                if (intCurrentID != -1) {
                    if (intCurrentID == addedNetworkId) {
                        if(wifiMgr.getWifiState()==WifiManager.WIFI_STATE_ENABLED){
                            displayAddHomeWiFiFragment(PAGE_WIFI_VALUE);
                        }else{
                            UIHelper.showErrorDialog(R.string.sub_req_wifi_disable_msg, instance);
                        }                        
                    } 
                }
                break;
            case 2:
                listItem.clear();
                List<HashMap<String, Object>> wifilist2 = wifi
                        .searchWIFI("");
                for (HashMap<String, Object> hashMap : wifilist2) {
                    listItem.add(hashMap);
                }
                listItemAdapter.notifyDataSetChanged();
                
                if (mProgressDialog != null
                        && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                
                WifiManager wifiMgr2 = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
                int intCurrentID2 = wifiMgr2.getConnectionInfo().getNetworkId();
                Log.d("WifiPreference", "  netIDD="+addedNetworkId+"  current id="+intCurrentID2);
                if (intCurrentID2 != -1) {
                    if (intCurrentID2 == addedNetworkId) {
                        // Same outcome as case 1 with the order reversed: a disabled WiFi shows
                        // the error and returns before the page change.
                        if(wifiMgr2.getWifiState()!=WifiManager.WIFI_STATE_ENABLED){
                            UIHelper.showErrorDialog(R.string.sub_req_wifi_disable_msg, instance);
                            return;
                        }
                        displayAddHomeWiFiFragment(PAGE_WIFI_VALUE);
                    } 
                }
                break;
          }
        }
      };      

    /**
     * Does nothing until an asynchronous result has created geofence. The name is read from the
     * field at tap time, so renames made on the map page are kept.
     */
    private OnClickListener registerListener = new OnClickListener(){
        @Override
        public void onClick(View v) {			
        	if(LinphoneActivity.isInstanciated() && geofence != null)
        	{
        		geofence.setCredID(credID);
        		geofence.setName(location_name.getText()+"");
                LinphoneActivity.instance().excuteAddHomeWiFi(geofence);
                
            }
        }
    }; 
    
    /**
     * Next on the store page leads to the register page.
     */
    private OnClickListener showRegisterSetupListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            displayAddHomeWiFiFragment(PAGE_ADD);
        }
    };
        
    /**
     * Serves as the SELECT_WIFI button listener and as back on the location setup page; it opens
     * the value page only when the WiFi state is enabled.
     */
    private OnClickListener showWifiListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            WifiManager wifiMgr = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
            if(wifiMgr.getWifiState()==WifiManager.WIFI_STATE_ENABLED){
                displayAddHomeWiFiFragment(PAGE_WIFI_VALUE);
            }else{
                UIHelper.showErrorDialog(R.string.sub_req_wifi_disable_msg, instance);
            }
        }
    };
    
    private OnClickListener backToSettingsListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            LinphoneActivity.instance().backToSettings(v);
        }
    };
    
    /**
     * Register button on PAGE_ADD; the list page opens only when UIHelper reports WiFi as
     * available.
     */
    private OnClickListener showWifiListListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            if(UIHelper.isNetworkWiFiAvailable(instance)){
                displayAddHomeWiFiFragment(PAGE_SELECT_WIFI);
            }else{
                UIHelper.showErrorDialog(R.string.sub_req_wifi_disable_msg, instance);
            }
        }
    };
    
    /**
     * Confirm on the value page moves to the location setup page.
     */
    private OnClickListener showLocationListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            displayAddHomeWiFiFragment(PAGE_LOCATION_SETUP);
        }
    };  
    
    /**
     * Rejects a blank location name before showing the map page.
     */
    private OnClickListener showMapListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            String location ="" + location_name.getText();
            if (location.equals("")){
                UIHelper.showErrorDialog(R.string.sub_req_location_name_null, instance);
            }
            else{
                displayAddHomeWiFiFragment(PAGE_LOCATION_SHOW_MAP);
            }
            
        }
    };     

    /**
     * OK on the charge page returns to the register page.
     */
    private OnClickListener chargeListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            displayAddHomeWiFiFragment(PAGE_ADD);
        }
    };

    /**
     * Goes back to settings only while the activity exists.
     */
    private OnClickListener failListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
        	if(LinphoneActivity.isInstanciated())
        		LinphoneActivity.instance().backToSettings(v);
        }
    };
    
    /**
     * Returns to the register page.
     */
    private OnClickListener backToWifiListListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            displayAddHomeWiFiFragment(PAGE_ADD);
        }
    };
    
    /**
     * Example: page 6 is above PAGE_BSSID_PAIRED and is not PAGE_SUB_AT_STORE, so the panel shows
     * with the map setup view; page 8 falls to the else branch and shows only the message text.
     */
    private void showOrHiddenLocationView(int selection){
        if(selection>PAGE_BSSID_PAIRED &&selection != PAGE_SUB_AT_STORE){
            text_add_home_wifi.setVisibility(View.GONE);
            wifi_location_setup_view.setVisibility(View.VISIBLE);            
            switch (selection) {
            // For the value page the inner panels are arranged by showWifiValue instead.
            case PAGE_WIFI_VALUE:
                break;
            case PAGE_LOCATION_SETUP:
                wifi_value_view.setVisibility(View.GONE);
            	location_setup_view.setVisibility(View.VISIBLE);
                break;
            case PAGE_LOCATION_SHOW_MAP:
            	wifi_value_view.setVisibility(View.GONE);
            	location_setup_view.setVisibility(View.GONE);
            	break;
            default:
                break;
            }
        }else{
            text_add_home_wifi.setVisibility(View.VISIBLE);
            wifi_location_setup_view.setVisibility(View.GONE);
        }
    }
    
    /**
     * Needs WiFi available and a non-null BSSID; otherwise only an error dialog appears and no
     * view changes.
     */
    private void showWifiValue(){
        WifiManager  wifiManager = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo;
        wifiInfo = wifiManager.getConnectionInfo();
        if(UIHelper.isNetworkWiFiAvailable(instance)&&wifiInfo!=null&&wifiInfo.getBSSID()!=null){
            ssid = UIHelper.removeQuota(wifiInfo.getSSID());            
            // The BSSID is uppercased both for display and in mac_address.
            mac_address = wifiInfo.getBSSID().toUpperCase();
            wifi_ssid.setText(ssid);
            wifi_macaddress.setText(mac_address);            
            Log.v("resume location check", "wifi name="+wifi_ori_name);//default value is "" when not from resume location
            // A name passed in from a resumed location wins over the SSID as the default location
            // name.
            if (wifi_ori_name != null && !wifi_ori_name.equals(""))
            {
                location_name.setText(wifi_ori_name);
                                
            }else{
				location_name.setText(ssid);
            }
            btn_txt.setText(R.string.confirm);
            back.setVisibility(View.VISIBLE);
            // This branch already required UIHelper.isNetworkWiFiAvailable, so the check normally
            // picks backToSettingsListener.
            if(UIHelper.isNetworkWiFiAvailable(instance))
                back.setOnClickListener(backToSettingsListener);
            else
                back.setOnClickListener(showWifiListListener);
            arrow_right.setVisibility(View.GONE);
            btn_image.setOnClickListener(showLocationListener);
            wifi_value_view.setVisibility(View.VISIBLE);
            select_wifi_view.setVisibility(View.GONE);
            location_setup_view.setVisibility(View.GONE);
        }else{
            UIHelper.showErrorDialog(R.string.sub_req_wifi_disable_msg, instance);
        }
    } 

    /**
     * Takes the GoogleMap from the child SupportMapFragment with id map; the request values are 5
     * * 60 * 1000 = 300000 ms, that is 5 minutes, with a fastest interval of 1000 ms.
     */
    private void setupMap(){
    	map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
                .getMap();
        map.setIndoorEnabled(true);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(5 * 60 * 1000);     
        locationRequest.setPriority(
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setFastestInterval(1000);
        
        LocationClient mLocationClient = new LocationClient(
                instance,
                this,
                this);    
    }
    
    private void showLocations()
    {
    	// Saved before the lookup because setGeofenceData reads locName only when the address
    	// response arrives.
    	locName = location_name.getText()+"";
    	
    	LocationInfo locInfo = new LocationInfo(instance);
    	Log.v("location test bug", "location:"+locInfo.lastLat+","+locInfo.lastLong);
    	// no usable stored location, fall back to the network provider
    	if(locInfo.lastLat == locInfo.lastLong && (locInfo.lastLat+"").equals("-2147.4836")){
    	    Log.v("location test bug", "location error!");
    	    // getCurrentLocation is called once per coordinate, so each call registers for updates
    	    // and reads the last known network location again.
    	    getAddressFromLatlong(getCurrentLocation()[0], getCurrentLocation()[1]);
    	}else{
    	    getAddressFromLatlong(locInfo.lastLat, locInfo.lastLong);
    	}
    }
    
    /**
     * Returns {latitude, longitude} as floats, or {0, 0} when the network provider has no last
     * known location. The doubles pass through their string form into floats, keeping about 7
     * significant digits.
     */
    private float[] getCurrentLocation(){
        LocationManager locationManager = (LocationManager) instance.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener == null) locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
              if (location != null) {
                Log.e("Map", "Location changed : Lat: "
                    + location.getLatitude() + " Lng: "
                    + location.getLongitude());
              }
            }
    
            @Override
            public void onProviderDisabled(String s) {
    
            }
    
            @Override
            public void onProviderEnabled(String s) {}
    
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
    
            }
          };

          Criteria criteria = new Criteria();
          criteria.setCostAllowed(false);
          criteria.setAccuracy(Criteria.ACCURACY_COARSE);
          String provider = locationManager.getBestProvider(criteria, true);
          // Updates are requested from the network provider every 1000 ms with no minimum
          // distance; the listener only logs them, and onDestroyView removes it.
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
          Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          double latitude = 0;
          double longitude = 0;
        if (location != null) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        }
        float[] latlng = new float[2];
        // For example 0.0 becomes "0.0" and then 0.0f.
        latlng[0] = Float.valueOf(latitude+"");
        latlng[1] = Float.valueOf(longitude+"");
        
        Log.v("location test bug", "get current location:"+latitude+","+longitude);
        return latlng;
    }
    
    /**
     * Static so the static handler can run without a fragment. The HTTP call runs on a new thread
     * because Android rejects network access on the main thread, and the response is posted to
     * handler as message 1 with the coordinates.
     */
    public static void getAddressFromLatlong(final float lat, final float lng) {
        LatLng latlng = new LatLng(lat, lng);
        // The lat and lng floats are formatted into the UIHelper.QUERYADDRESS template.
        final String url = String
                .format(UIHelper.QUERYADDRESS,
                        lat, lng);
        new Thread(){
            @Override
            public void run() {
                String response = HttpUtil.getString(url,1);
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putFloat("lat", lat);
                bundle.putFloat("lng", lng);
                bundle.putString("result", response);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }.start();
    }
    
    /**
     * Handles only message 1. setGeofenceData is an instance method but touches only static
     * fields, so a new, view-less fragment is enough to call it before the static
     * drawLocationOnMap runs.
     */
    public static Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what==1){
                float lat = msg.getData().getFloat("lat");
                float lng = msg.getData().getFloat("lng");
                String result = msg.getData().getString("result");
                SettingsAddHomeWiFiFragment saf = new SettingsAddHomeWiFiFragment();
                // UIHelper.getAddress extracts the address text from the raw response passed in
                // the bundle.
                saf.setGeofenceData(lat, lng, UIHelper.getAddress(result));
                drawLocationOnMap();
                
            }
        }
       
    };
    
    /**
     * Replaces any earlier geofence entirely. The expiry is 12 * 60 * 60 * 1000 = 43,200,000 ms,
     * that is 12 hours, and the OR-ed transition flags make it react to both entering and leaving
     * the area.
     */
    public void setGeofenceData(float lat, float lng, String address){
        geofence = new SimpleGeofence();
        geofence.setExpirationDuration(12 * 60 * 60 * 1000L);
        geofence.setLatitude(Double.valueOf(lat));
        geofence.setLongitude(Double.valueOf(lng));
        geofence.setAddress(address);
        geofence.setName(locName);        
        Log.v("resume location check", "radius=="+radius);
        geofence.setRadius(radius);
        geofence.setTransitionType(Geofence.GEOFENCE_TRANSITION_ENTER|
        		Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    /**
     * Clearing the map first leaves a single marker and circle. Each radius sets its own zoom and
     * colour: 300 gives zoom 15 with the default stroke, 500 gives 14.5 in blue, and 800 or any
     * other value gives 14 with an RGB 192,0,0 stroke.
     */
    private static void drawLocationOnMap(){        
        map.clear();
        LatLng lat = new LatLng(geofence.getLatitude(), geofence.getLongitude());
        MarkerOptions mo = new MarkerOptions();
        mo.position(lat);
        
        CircleOptions co ;
                
        // Exact float comparison, so only values set to exactly 300 or 500 take those branches.
        if (geofence.getRadius()==300)
        {   
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lat, 15));
            co = new CircleOptions()
            .center(new LatLng(geofence.getLatitude(), geofence.getLongitude()))
            .radius(geofence.getRadius())
            .strokeWidth(5);
        }   
        else
        {
            if (geofence.getRadius()==500)
            {          
                
                co = new CircleOptions()
                .center(new LatLng(geofence.getLatitude(), geofence.getLongitude()))
                .radius(geofence.getRadius())
                .strokeWidth(5)
                .strokeColor(Color.BLUE);
                
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lat, (float) 14.5));
            }
            else
            {
                
                co = new CircleOptions()
                .center(new LatLng(geofence.getLatitude(), geofence.getLongitude()))
                .radius(geofence.getRadius())
                .strokeWidth(5)
                .strokeColor(Color.rgb(192,0, 0));
                
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lat, 14));
            }
            
        }    
        
        
        map.addMarker(mo);

        // The id of the added circle is only logged.
        Circle circle = map.addCircle(co);
        Log.i("***> geofence", circle.getId());
    }
    
    /**
     * Reads column 0 as the address and columns 1 and 2 as latitude and longitude strings;
     * Double.parseDouble throws on non-numeric text. Only the first row becomes the geofence.
     */
    private void showSearchLocationsResult(Cursor c) {
        List<AddressDetail> lstAddress = new ArrayList<AddressDetail>();
        if (c != null) {
            while (c.moveToNext()) {
                 MarkerOptions mo = new MarkerOptions();
                 LatLng latLng = new LatLng(Double.parseDouble(c.getString(1)),Double.parseDouble(c.getString(2)));
                 mo.position(latLng);
                 mo.title(c.getString(0));
                 
                 AddressDetail ad = new AddressDetail();
                 ad.setAddress(c.getString(0));
                 ad.setPosition(latLng+"");
                 ad.setLat(Float.parseFloat(c.getString(1)));
                 ad.setLon(Float.parseFloat(c.getString(2)));
                 lstAddress.add(ad);
            }
        }
        if (mProgressDialog != null
                && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        
        // With a null or empty cursor the progress dialog still closes, but the geofence and map
        // stay as they were.
        if(lstAddress.size()!=0){
            AddressDetail ad = lstAddress.get(0);
            setGeofenceData(ad.getLat(), ad.getLon(), ad.getAddress());
            drawLocationOnMap();
        }
        
    }

    /**
     * Id 0 builds a search query loader and id 1 a details loader, each with the "query" text as
     * its only selection argument; any other id yields null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int searchLoader, Bundle data) {
        if (searchLoader == 0 ) {
            return new CursorLoader(instance,
                    PlaceProvider.SEARCH_URI,
                    null,
                    null,
                    new String[]{data.getString("query")},
                    null);
        }
        else if (searchLoader == 1 ){
            return new CursorLoader(instance,
                    PlaceProvider.DETAILS_URI,
                    null,
                    null,
                    new String[]{data.getString("query")},
                    null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cursors from both loader ids go to the same handler.
        showSearchLocationsResult(data);        
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        
    }
      
    @Override
    public void onResume() {
        super.onResume();  
        LinphoneActivity.instance().hideStatusBar();
        // The list is rebuilt only while the list page is showing, so changes made while paused
        // appear.
        if(select_wifi_view.getVisibility() == View.VISIBLE){
            loadWifiList();
        }
        
    } 
    
    /**
     * Removes the location updates and the map fragment when the view goes away. Any exception
     * from the commit is printed and not rethrown.
     */
    @Override
    public void onDestroyView() {    
        super.onDestroyView(); 
        // The listener exists only if getCurrentLocation ran during this view's life.
        if (locationListener != null)
            ((LocationManager) instance.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager()
        .findFragmentById(R.id.map);
        if (f != null) 
            try {
                getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }

    }
    
    /**
     * The connection callbacks the interfaces require; they take no action.
     */
    @Override
    public void onConnected(Bundle bundle) {}

    @Override
    public void onDisconnected() {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    /**
     * Binds each row map in listItem to a name, a status text and a signal icon.
     */
    class WiFiListAdapter extends BaseAdapter {
        /**
         * Holds the same list object as listItem, so refilling listItem and calling
         * notifyDataSetChanged updates the rows.
         */
        private ArrayList<HashMap<String, Object>> wifilist = listItem;
        private Bitmap bitmapUnknown;
        private int margin;

        public WiFiListAdapter() {}
        
        @Override
        public int getCount() {
            return wifilist.size();
        }

        @Override
        public Object getItem(int position) {
            return wifilist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> mcurrent = (HashMap<String, Object>) getItem(position);
            if (convertView == null) {
              convertView = mInflater.inflate(R.layout.wifi_list_item, parent,
                  false);
            }
    
            String wifiText = "";
    
    
            if (mcurrent != null) {
                wifiText = mcurrent.get("showName").toString();
                
                // A row with an empty name is returned without binding any of its fields.
                if (wifiText.equals(""))
                    return convertView;
                
                // "status" must hold an integer string; Integer.valueOf throws
                // NumberFormatException otherwise.
                int level = Integer.valueOf(mcurrent.get("status").toString());
                String encryptionType = mcurrent.get("pw").toString();
                String liststatus=mcurrent.get("isConnected").toString();
                
                TextView wifi_name = (TextView) convertView.findViewById(R.id.wifi_name);
                TextView wifi_type = (TextView) convertView.findViewById(R.id.wifi_type);
                ImageView wifi_signal = (ImageView)   convertView.findViewById(R.id.wifi_signal);
                
                // Runs only when both ends are quotes, and then removes every quote: "\"Home\""
                // becomes Home. charAt(0) cannot fail here because empty names returned earlier.
                if(String.valueOf(wifiText.charAt(0)).equals("\"")&&String.valueOf(wifiText.charAt(wifiText.length()-1)).equals("\"")){
                    wifiText = wifiText.replace("\"","");
                }
                wifi_type.setText(liststatus);
                wifi_name.setText(wifiText);
                // Levels 0 to 4 choose a signal icon, the lock variant when "pw" is "Y"; any other
                // level keeps the image already in the row.
                switch (level) {
                case 1: //one grid
                    if(encryptionType.equals("Y")){
                        wifi_signal.setImageResource(R.drawable.wifilock_one);
                    }else{
                        wifi_signal.setImageResource(R.drawable.wifi_signal_one);
                    }
                    
                    break;
                case 2://two grid
                    if(encryptionType.equals("Y")){
                        wifi_signal.setImageResource(R.drawable.wifilock_two);
                    }else{
                        wifi_signal.setImageResource(R.drawable.wifi_signal_two);
                    }
                    
                    break;
                case 3://three grid
                    if(encryptionType.equals("Y")){
                        wifi_signal.setImageResource(R.drawable.wifilock_three);
                    }else{
                        wifi_signal.setImageResource(R.drawable.wifi_signal_three);
                    }
                    
                    break;
                case 4:
                    if(encryptionType.equals("Y")){
                        wifi_signal.setImageResource(R.drawable.wifilock_four);
                    }else{
                        wifi_signal.setImageResource(R.drawable.wifi_signal_four);
                    }
                    
                    break;
                case 0: //zero grid
                    if(encryptionType.equals("Y")){
                        wifi_signal.setImageResource(R.drawable.wifilock_zero);
                    }else{
                        wifi_signal.setImageResource(R.drawable.wifi_signal_zero);
                    }
                    break;
                default:
                    break;
                }
            }
            return convertView;
        }
    }


}
