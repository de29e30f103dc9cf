/*
 * Picks out, from the engine's whole call log, the entries whose call id is among the argument
 * ids, and adds one row per match in the log's order. The header name starts as the username taken
 * from the SIP URI. It is replaced by each matching entry's display name, so the last match wins.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.linphone.core.CallLog;

/**
 * The calls of one history group (arguments "SipUri" and the engine's "CallIds"): the name and
 * number, then each call's direction, day and time, and duration.
 */
public class HistoryDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history_detail, container, false);
		String number = LinphoneUtils.getUsernameFromAddress(getArguments().getString("SipUri"));
		List<String> callIds = Arrays.asList(getArguments().getStringArray("CallIds"));
		LinearLayout calls = (LinearLayout) view.findViewById(R.id.detail_calls);
		String name = number;
		for (CallLog log : LinphoneManager.getLc().getCallLogs()) {
			if (!callIds.contains(log.getCallId())) continue;
			name = Common.getCorrespondentDisplayName(getActivity(), log);
			// The status picks both icon and text: MISS gives missed, OUTGO gives outgoing, and
			// any other value gives incoming.
			int status = Common.getCallStatus(log);
			View row = inflater.inflate(R.layout.history_detail_cell, calls, false);
			((ImageView) row.findViewById(R.id.detail_icon)).setImageResource(status == Common.MISS ? R.drawable.ico_incomingmissed
					: status == Common.OUTGO ? R.drawable.ico_outgoingcall : R.drawable.ico_incomingcall);
			((TextView) row.findViewById(R.id.detail_direction)).setText(status == Common.MISS ? R.string.history_missed
					: status == Common.OUTGO ? R.string.history_outgoing : R.string.history_incoming);
			// Date and time both come from one Calendar set to the call's start. The duration is
			// formatted by formatElapsedTime as seconds, e.g. 125 gives 02:05.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(log.getStartDate());
			((TextView) row.findViewById(R.id.detail_time)).setText(Common.timestampToLogDateNew(getActivity(), cal, Common.DDMMYY)
					+ " " + Common.timestampToLogDateNew(getActivity(), cal, Common.HHMM));
			((TextView) row.findViewById(R.id.detail_duration)).setText(DateUtils.formatElapsedTime(log.getDuration()));
			calls.addView(row);
		}
		((TextView) view.findViewById(R.id.detail_name)).setText(name);
		TextView address = (TextView) view.findViewById(R.id.detail_number);
		address.setText(number);
		// The number line is hidden when it equals the name, so the same text is not shown twice.
		address.setVisibility(number.equals(name) ? View.GONE : View.VISIBLE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.HISTORY_DETAIL);
		LinphoneActivity.instance().hideStatusBar();
	}
}
