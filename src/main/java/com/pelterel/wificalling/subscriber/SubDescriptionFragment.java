/*
 * Shows the service description with its terms text and a sign-up button that an acceptance
 * checkbox gates. Once enabled, the button asks the subscriber activity to start mobile number
 * verification. The terms text view is handed to that activity together with the stored language
 * preference.
 */
package com.pelterel.wificalling.subscriber;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.UIHelper;

public class SubDescriptionFragment extends Fragment implements View.OnClickListener {
	private ImageView arrow_right;
	private TextView sub_desc_tc_pp;
	private RelativeLayout btn_image;
	private TextView btn_txt;

	private CheckBox cb_btn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		if (UIHelper.getModel().equals(Common.SM_P605) || UIHelper.getModel().equals(Common.SM_T705)) {
			view = inflater.inflate(R.layout.sub_description_tablet,
					container, false);
		} else {
			view = inflater.inflate(R.layout.sub_description,
					container, false);
		}
		btn_image = (RelativeLayout) view.findViewById(R.id.btn_image);
		arrow_right = (ImageView) view.findViewById(R.id.arrow_right);
		arrow_right.setVisibility(View.GONE);
		// The button starts greyed out and, with no listener set here, does nothing until the
		// checkbox is first checked.
		btn_image.setBackgroundResource(R.drawable.normal_btn_unfocus);
		sub_desc_tc_pp = (TextView) view.findViewById(R.id.sub_desc_tc_pp);

		btn_txt = (TextView) view.findViewById(R.id.btn_txt);
		btn_txt.setText(R.string.signup);

		cb_btn = (CheckBox) view.findViewById(R.id.cb_btn);

		// the sign-up button only reacts once the terms are accepted
		cb_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btn_image.setBackgroundResource(R.drawable.normal_btn);
					btn_image.setOnClickListener(SubDescriptionFragment.this);
				} else {
					btn_image
							.setBackgroundResource(R.drawable.normal_btn_unfocus);
					btn_image.setOnClickListener(null);
				}

			}
		});

		int pos = SubscriberActivity.instance().readPreferenceInt(
				getString(R.string.pref_language_key));
		SubscriberActivity.instance().setLink(pos, sub_desc_tc_pp);
		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		 if (isVisibleToUser) {
			 // Each time the page becomes visible, the fontScale field of the current resources
			 // configuration is set back to 1 in place; no configuration update call follows.
			 getResources().getConfiguration().fontScale = 1;
		 }
		 
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_image:
			if (Common.DEBUG_SIMULAR_TEST_ACCOUNT) {
			}
			// Verification starts only while the subscriber activity singleton exists; otherwise
			// the tap is ignored.
			if (SubscriberActivity.isInstanciated())
				SubscriberActivity.instance().verifyMobileNumber();
			break;
		}
	}
}
