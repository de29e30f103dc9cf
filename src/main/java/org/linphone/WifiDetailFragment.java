/*
 * Displays and edits one saved Wi-Fi entry, a BSSID read from the fragment arguments under the key
 * "BSSID". It picks a tablet or phone layout by device model, fills the name, SSID and MAC fields,
 * and lets the user choose one of three radius values. The chosen radius lives in a field shared
 * by the three radius click handlers and the done handler. The done handler writes the name and
 * radius back into the BSSID and passes it to LinphoneActivity.excuteChangeHomeWiFi with an empty
 * flag, while the remove button passes "R".
 */
package org.linphone;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.domain.BSSID;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.UIHelper;

public class WifiDetailFragment extends Fragment {
    private LayoutInflater mInflater;
    private View view;
    private BSSID bssid;

    private EditText locName;

    private TextView ssid;
    private TextView macaddress;

    private TextView done_btn;

    /**
     * Selected radius. initView sets it from the stored value and each radius button overwrites
     * it; it stays 0 if no entry was passed and no button is pressed.
     */
    private float radius;

    private Button change_new_wifi_btn;
    private Button remove_wifi_btn;

    // for loc radius UI
    private LinearLayout near_btn;
    private LinearLayout mid_btn;
    private LinearLayout far_btn;
    private TextView near_value;
    private TextView mid_value;
    private TextView far_value;
    private TextView near_title;
    private TextView mid_title;
    private TextView far_title;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        // Only these two model constants select the tablet layout; every other model gets the
        // phone layout.
        if (UIHelper.getModel().equals(Common.SM_P605) || UIHelper.getModel().equals(Common.SM_T705)) {
            view = inflater.inflate(R.layout.wifi_detail_tablet, container, false);
        } else{
            view = inflater.inflate(R.layout.wifi_detail, container, false);
        }
        // Without arguments bssid stays null, the fields keep their layout contents, and the click
        // handlers below still reference the null bssid.
        if (getArguments() != null) {
            bssid = (BSSID) getArguments().getSerializable("BSSID");
        }
        initView();
        return view;
    }

    private void initView(){
        this.locName      = view.findViewById(R.id.locName_view);
        this.ssid         = view.findViewById(R.id.detail_ssid);
        this.macaddress   = view.findViewById(R.id.detail_macaddress);

        this.done_btn     = view.findViewById(R.id.wifi_detail_change_done);
        this.change_new_wifi_btn = view.findViewById(R.id.change_new_wifi_btn);
        this.remove_wifi_btn = view.findViewById(R.id.remove_wifi_btn);
        this.remove_wifi_btn.setTypeface(UIHelper.getFont(UIHelper.REPLICALIGHT, LinphoneActivity.instance()));

        this.done_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appending "" turns the Editable into a String; the float radius becomes text the
                // same way, so 500.0F is saved as "500.0".
                bssid.setLocName(locName.getText() + "");
                bssid.setLocRadius(radius+"");
                // The empty flag marks a change, as opposed to the "R" flag the remove button
                // sends for the same entry.
                LinphoneActivity.instance().excuteChangeHomeWiFi(bssid, "");
            }
        });

        this.change_new_wifi_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the entry's stored radius rather than a newly tapped one, together with
                // the name currently typed in the field.
                LinphoneActivity.instance().displayChangeWifi(bssid.getLocRadius(), locName.getText()+"",bssid.getCredID(),SettingsAddHomeWiFiFragment.PAGE_SELECT_WIFI);
            }
        });

        this.remove_wifi_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinphoneActivity.instance().excuteChangeHomeWiFi(bssid, "R");
            }
        });

        // This must run before the bssid block below, which highlights the buttons and labels that
        // initRadiusView assigns.
        initRadiusView();

        if(bssid != null){
            locName.setText(bssid.getLocName());
            ssid.setText(UIHelper.removeQuota(bssid.getAP()));
            macaddress.setText(bssid.getBSSID());

            // Float.valueOf parses the stored text, so "500" gives 500.0 and matches the middle
            // case; text that is not a number throws NumberFormatException.
            radius = Float.valueOf(bssid.getLocRadius());
            // Only exact matches light up near or mid. Any other value, such as 450, lights up far
            // while radius keeps 450 until a button is tapped.
            if(radius == 300.0F){
                this.near_btn.setBackgroundResource(R.drawable.btn_thmerters_on);
                near_title.setTextColor(Color.BLACK);
                near_value.setTextColor(Color.BLACK);
            } else if(radius == 500.0F){
                this.mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_on);
                mid_title.setTextColor(Color.BLACK);
                mid_value.setTextColor(Color.BLACK);
            } else{
                this.far_btn.setBackgroundResource(R.drawable.btn_ehmerters_on);
                far_title.setTextColor(Color.BLACK);
                far_value.setTextColor(Color.BLACK);
            }
        }
    }//initView

    /**
     * Binds the three radius buttons and their labels. Each handler sets radius, gives its own
     * button the "on" drawable with black text, and gives the other two "off" drawables with white
     * text, so exactly one choice looks selected after any tap.
     */
    private void initRadiusView(){

        this.near_btn = (LinearLayout) view.findViewById(R.id.detail_three_h);
        this.mid_btn = (LinearLayout) view.findViewById(R.id.detail_five_h);
        this.far_btn = (LinearLayout) view.findViewById(R.id.detail_eight_h);

        this.near_title = view.findViewById(R.id.near_title);
        this.mid_title = view.findViewById(R.id.mid_title);
        this.far_title = view.findViewById(R.id.far_title);

        this.near_value = view.findViewById(R.id.near_value);
        this.mid_value = view.findViewById(R.id.mid_value);
        this.far_value = view.findViewById(R.id.far_value);

        this.near_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, tapping near and then done stores "300.0" as the entry's radius.
                radius = 300.0F;
                near_btn.setBackgroundResource(R.drawable.btn_thmerters_on);
                mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_off);
                far_btn.setBackgroundResource(R.drawable.btn_ehmerters_off);

                near_title.setTextColor(Color.BLACK);
                near_value.setTextColor(Color.BLACK);
                mid_title.setTextColor(Color.WHITE);
                mid_value.setTextColor(Color.WHITE);
                far_title.setTextColor(Color.WHITE);
                far_value.setTextColor(Color.WHITE);
            }
        });

        this.mid_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radius = 500.0F;
                near_btn.setBackgroundResource(R.drawable.btn_thmerters_off);
                mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_on);
                far_btn.setBackgroundResource(R.drawable.btn_ehmerters_off);

                near_title.setTextColor(Color.WHITE);
                near_value.setTextColor(Color.WHITE);
                mid_title.setTextColor(Color.BLACK);
                mid_value.setTextColor(Color.BLACK);
                far_title.setTextColor(Color.WHITE);
                far_value.setTextColor(Color.WHITE);


            }
        });

        this.far_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The far choice is 800, which is also the highlight initView falls back to for
                // any stored value other than 300 or 500.
                radius = 800.0F;
                near_btn.setBackgroundResource(R.drawable.btn_thmerters_off);
                mid_btn.setBackgroundResource(R.drawable.btn_fhmerters_off);
                far_btn.setBackgroundResource(R.drawable.btn_ehmerters_on);

                near_title.setTextColor(Color.WHITE);
                near_value.setTextColor(Color.WHITE);
                mid_title.setTextColor(Color.WHITE);
                mid_value.setTextColor(Color.WHITE);
                far_title.setTextColor(Color.BLACK);
                far_value.setTextColor(Color.BLACK);
            }
        });

    }//initRadiusView

}
