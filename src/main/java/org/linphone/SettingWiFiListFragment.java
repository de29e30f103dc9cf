/*
 * Inflates the setting_wifi_list layout, makes its back-to-settings label visible and keeps a
 * reference to the wifi_list container. When the fragment resumes, it asks the activity to
 * highlight the LANGUAGE_SETTING menu entry.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelterel.wificalling.R;

/**
 * settings wifi list fragment
 * 
 */
public class SettingWiFiListFragment extends Fragment {
	private View view;
	private LayoutInflater mInflater;
	private LinearLayout wifi_list;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.mInflater = inflater;
		view = inflater.inflate(R.layout.setting_wifi_list, container, false);
		TextView backSettings = (TextView) view
				.findViewById(R.id.back_to_settings);
		// The label is set visible explicitly, so it shows whatever visibility the layout gives
		// it.
		backSettings.setVisibility(View.VISIBLE);

		wifi_list = (LinearLayout) view.findViewById(R.id.wifi_list);
		return view;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The activity is reached through a static instance, so the call is skipped when no
		// instance exists yet.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(
					FragmentsAvailable.LANGUAGE_SETTING);
		}
	}

}
