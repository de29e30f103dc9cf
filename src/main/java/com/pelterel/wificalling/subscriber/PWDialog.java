/*
 * Shows a password prompt for one Wi-Fi network. The confirm button hands the typed text and the
 * stored ssid to the fragment's wifi helper, and the fragment connects to the result; cancel only
 * closes the dialog.
 */
package com.pelterel.wificalling.subscriber;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelterel.wificalling.R;

public class PWDialog extends Dialog implements View.OnClickListener {
	private String ssid = "";
	private String keyType = "";
	private RegisterHomeWifiFragment fragment;
	private SubscriberActivity context;
	/**
	 * Leaves ssid and keyType as empty strings, so the confirm path passes an empty ssid.
	 */
	public PWDialog(RegisterHomeWifiFragment fragment,SubscriberActivity context) {
		super(context);
		this.fragment = fragment;
		this.context = context;
	}
	public PWDialog(SubscriberActivity context,RegisterHomeWifiFragment fragment,String ssid, String keyType) {
		super(context);
		this.context = context;
		this.ssid = ssid;
		this.keyType = keyType;
		this.fragment = fragment;
	}

	@Override
	protected void onStart() {
		super.onStart();
	
			// The layout is set here rather than in onCreate, so each showing inflates it again
			// and rebinds both buttons.
			setContentView(R.layout.pw_dialog);

		//set up button
	final	TextView button =(TextView) findViewById(R.id.add_rule_button);
		TextView cancelbutton= (TextView) findViewById(R.id.add_rule_cancel_button);
		button.setOnClickListener(this);
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		String pw = getText(R.id.phoneNum);
			fragment.connectWIFI(fragment.wifi.getAutoConnectWifi(ssid,pw));
			dismiss();

	}


	/**
	 * get text by id
	 */
	private String getText(int id) {
		EditText edittextView = (EditText) findViewById(id);
		String str = edittextView.getText().toString();
		return str;
	}
}
