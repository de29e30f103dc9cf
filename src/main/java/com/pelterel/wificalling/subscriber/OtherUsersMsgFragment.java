package com.pelterel.wificalling.subscriber;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelterel.wificalling.R;

/**
 * Tells a number that cannot sign up why: argument "UserType" is "non-PelteRel" (no operator SIM
 * or another operator's number), "VoLTE" or "508" (suspended). The header's back button returns
 * to the mobile number step.
 */
public class OtherUsersMsgFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.other_users_msg, container, false);
		String userType = getArguments() == null ? "" : getArguments().getString("UserType", "");
		int message = R.string.message_529;
		if (userType.equals("VoLTE")) {
			message = R.string.message_530;
		} else if (userType.equals("508")) {
			message = R.string.message_508;
		}
		((TextView) view.findViewById(R.id.sub_desc)).setText(message);
		return view;
	}
}
