package org.linphone;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelterel.wificalling.R;

/**
 * The dial pad screen.
 */
public class DialerFragment extends Fragment {
	private static DialerFragment instance;
	private static Dialog firstDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		return inflater.inflate(R.layout.dialer, container, false);
	}

	@Override
	public void onDestroyView() {
		if (instance == this) instance = null;
		super.onDestroyView();
	}

	public static void dimissFirstDialog() {
		if (firstDialog != null && firstDialog.isShowing()) {
			firstDialog.dismiss();
		}
		firstDialog = null;
	}

	public static void dismissThenReshowFirstTimeEnjoyDialog() {
	}
}
