/*
 * Inflates a call-forwarding instruction screen whose two buttons pass forwarding codes to
 * UIHelper.callForward. Turning forwarding on reads the stored forwarding number from preferences
 * and acts only when that number is non-empty. Turning it off sends a fixed cancel code. Creating
 * the view also clears the application's first-call-forward flag.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.SmcApplication;
import com.pelterel.wificalling.ui.UIHelper;

public class IncomingCallFragment extends Fragment {
	private View view;
	private LayoutInflater mInflater;
	private Button turn_on;
	private Button turn_off;
	private SmcApplication appContext;
	private boolean isFirsrCallForward;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		view = inflater.inflate(R.layout.incoming_instruction, container, false);
		// The application object is reached through LinphoneActivity's static instance, so that
		// activity must exist whenever this view is built.
		appContext = (SmcApplication) LinphoneActivity.instance()
				.getApplicationContext();
		// Reset on every view creation, including recreation after rotation.
		appContext.setFirstCallForward(false);
		turn_on = (Button) view.findViewById(R.id.turn_on);
		turn_off = (Button) view.findViewById(R.id.turn_off);
		turn_on.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The empty default makes a missing preference behave like an empty stored number.
				String msisdn = UIHelper.readPreference(
						LinphoneActivity.instance(), getResources().getString(R.string.subscriber_forwarded_msisdn), "");
				// MMI code enabling unconditional call forwarding to the stored number; without one
				// nothing is forwarded
				String caller_forward = "**21*"+msisdn+"#";
				if (!msisdn.equals(""))
					UIHelper.callForward(LinphoneActivity.instance(), caller_forward);
			}
		});
		turn_off.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// MMI code disabling unconditional call forwarding
				String caller_forward = "##21#";
				UIHelper.callForward(LinphoneActivity.instance(), caller_forward);
			}
		});
		return view;
	}

	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
