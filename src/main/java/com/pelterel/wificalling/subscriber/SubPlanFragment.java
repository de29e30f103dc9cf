/*
 * Shows the plan page with a Next button. Unlike the description page, it needs no acceptance and
 * goes straight to mobile number verification through the subscriber activity, when that activity
 * is instantiated.
 */
package com.pelterel.wificalling.subscriber;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;

public class SubPlanFragment extends Fragment implements View.OnClickListener {

	private RelativeLayout btn_image;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.sub_plan, container, false);

		btn_image = (RelativeLayout) view.findViewById(R.id.btn_image);
		TextView btn_txt = (TextView) view.findViewById(R.id.btn_txt);
		btn_txt.setText(R.string.next);

		btn_image.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_image:
			if (Common.DEBUG_SIMULAR_TEST_ACCOUNT) {
			}
	     	 // With no subscriber activity instance the tap does nothing, since that activity
	     	 // drives verification.
	     	 if(SubscriberActivity.isInstanciated())SubscriberActivity.instance().verifyMobileNumber();
			break;
		}
	}
}
