/*
 * Shows a message page whose button action depends on a flow flag from the fragment arguments. In
 * the normal flow the button opens home Wi-Fi registration: in the main activity when the title
 * bar is shown, otherwise in the subscriber activity. In the expired flow the button is relabelled
 * OK, and a tap asks both activities to finish and then ends the process.
 */
package com.pelterel.wificalling.subscriber;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelterel.wificalling.R;

import org.linphone.LinphoneActivity;

public class PaymentFragment extends Fragment implements View.OnClickListener {
	private String desc;
	public final static int NORMAL_FLOW = 0;
	public final static int OTT_FLOW = 1;
	public final static int EXPIRED_FLOW = 2;	
	public final static int NEXT_FLOW = 3;	
	public final static int STORE_FLOW = 4;	
	private TextView sub_description;
	private RelativeLayout btn_image;
	private TextView btn_txt;
	/**
	 * Defaults to -1, which matches no case in onCreateView, so without arguments the button gets
	 * no listener.
	 */
	private int flow_flag=-1;
	private boolean showTitle=false;
	private View.OnClickListener normalFlowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(showTitle){
				if(LinphoneActivity.isInstanciated()==true)
					LinphoneActivity.instance().displayAddHomeWiFi(true,0);
			}else{
				if(SubscriberActivity.isInstanciated()==true)
					SubscriberActivity.instance().registerHomeWifi();
			}
		
		}
	};
	private View.OnClickListener expriedFlowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(SubscriberActivity.isInstanciated()==true)
				SubscriberActivity.instance().finish();			
			if(LinphoneActivity.isInstanciated()==true)
				LinphoneActivity.instance().finish();
			// System.exit ends the whole process right after the finish requests, so every other
			// component of the app stops too.
			System.exit(0);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sub_payment, container,
				false);
		
		if (getArguments() != null){
			desc = getArguments().getString("message");
			flow_flag = getArguments().getInt("flow_flag");
			showTitle = getArguments().getBoolean("showTitle");
		}
		View title = (View) view.findViewById(R.id.tab_title);
		if(showTitle)
			title.setVisibility(View.VISIBLE);
		else
			title.setVisibility(View.GONE);
		
		sub_description = (TextView) view.findViewById(R.id.sub_desc);

		sub_description.setText(desc);
		
		
		
		btn_image = (RelativeLayout) view.findViewById(R.id.btn_image);
		btn_txt = (TextView) view.findViewById(R.id.btn_txt);
		// Only NORMAL_FLOW and EXPIRED_FLOW bind a listener; the OTT, NEXT and STORE flags keep
		// the layout's button text and leave the button without a click action.
		switch(flow_flag){
			case NORMAL_FLOW:
				btn_image.setOnClickListener(normalFlowListener);
				break;
			case EXPIRED_FLOW:
				btn_txt.setText(R.string.ok);
				btn_image.setOnClickListener(expriedFlowListener);
				break;
		}
		return view;
	}
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
}
