package org.linphone;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.AddressText;
import com.pelterel.wificalling.ui.EraseButton;
import com.pelterel.wificalling.ui.SmcApplication;
import com.pelterel.wificalling.ui.TabletNumpad;
import com.pelterel.wificalling.ui.UIHelper;

import org.linphone.core.Core;

/**
 * The dial pad screen: the number field, the keys, erase and call.
 */
public class DialerFragment extends Fragment implements OnClickListener {
	private static DialerFragment instance;
	private static Dialog firstDialog;
	private AddressText mAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		View view = inflater.inflate(R.layout.dialer, container, false);
		mAddress = (AddressText) view.findViewById(R.id.address);
		((EraseButton) view.findViewById(R.id.erase)).setAddressWidget(mAddress);
		TabletNumpad numpad = (TabletNumpad) view.findViewById(R.id.numpad);
		// The tablet models already have their keys; phones get the plain key pad
		if (numpad.getChildCount() == 0) {
			numpad.changeToKeyPad(inflater.getContext());
		}
		numpad.setAddressWidget(mAddress);
		view.findViewById(R.id.call).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.DIALER);
		if (firstDialog == null && isFirstTimeEnjoy()) {
			showFirstTimeEnjoyDialog();
		}
	}

	@Override
	public void onDestroyView() {
		if (instance == this) {
			dimissFirstDialog();
			instance = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		call();
	}

	/**
	 * Puts the address in the number field and calls it.
	 */
	public void setAddressAndCall(String uri) {
		mAddress.setText(uri);
		call();
	}

	/**
	 * Calls the number in the field at the domain of the saved account; only when registered.
	 */
	private void call() {
		String number = mAddress.getText().toString();
		if (number.length() == 0) return;
		if (!Common.enableCall) {
			SmcApplication myApp = (SmcApplication) getActivity().getApplicationContext();
			if (!myApp.getCallBoostStatus()) {
				UIHelper.showCallBoostStatusDialog(getActivity(), UIHelper.OFF_TO_ON).show();
			} else {
				UIHelper.showErrorDialog(R.string.disconnected_notification, getActivity());
			}
			return;
		}
		Core lc = LinphoneManager.getLc();
		if (!LinphoneUtils.isSipAddress(number)) {
			number = "sip:" + number + "@" + lc.getDefaultProxyConfig().getDomain();
		}
		lc.invite(number);
	}

	/**
	 * After "Start now" without Wi-Fi (or a restored sign-up), the dialer welcomes the user once.
	 */
	private boolean isFirstTimeEnjoy() {
		return "true".equals(PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(getString(R.string.first_time_startnow), ""));
	}

	private void showFirstTimeEnjoyDialog() {
		firstDialog = UIHelper.getErrorDialogWithTitle(R.string.first_time_enjoy_title, R.string.first_time_enjoy_msg, getActivity());
		firstDialog.findViewById(R.id.error_ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.writePreference(getActivity(), getString(R.string.first_time_startnow), "false");
				dimissFirstDialog();
			}
		});
		firstDialog.show();
	}

	public static void dimissFirstDialog() {
		if (firstDialog != null && firstDialog.isShowing()) {
			firstDialog.dismiss();
		}
		firstDialog = null;
	}

	/**
	 * Shows the welcome again in the language just chosen.
	 */
	public static void dismissThenReshowFirstTimeEnjoyDialog() {
		boolean showing = firstDialog != null && firstDialog.isShowing();
		dimissFirstDialog();
		if (showing && instance != null) {
			instance.showFirstTimeEnjoyDialog();
		}
	}
}
