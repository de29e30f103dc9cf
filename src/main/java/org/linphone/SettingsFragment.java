/*
 * Builds the settings menu as one table row per string resource in ITEMS and sends each tap to a
 * screen of LinphoneActivity. Each row carries its string resource id as its tag, and onClick
 * tests that id against the known items. An id with no branch of its own falls into the last
 * branch and opens the terms screen with TYPE "privacy", so a new row in ITEMS needs a matching
 * branch in onClick.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelterel.wificalling.R;

/**
 * The settings menu: rows that open home Wi-Fi, language, terms and conditions, privacy, the plan
 * and the Wi-Fi list.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
	private static final int[] ITEMS = { R.string.settings_home_wifi, R.string.settings_language, R.string.settings_tc,
			R.string.settings_privacy, R.string.settings_plan, R.string.settings_wifi_list };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_simple, container, false);
		((TextView) view.findViewById(R.id.title)).setText(R.string.menu_settings);
		TableLayout lay = (TableLayout) view.findViewById(R.id.controls);
		for (int i = 0; i < ITEMS.length; i++) {
			View row = inflater.inflate(R.layout.settings_control_row, lay, false);
			((TextView) row.findViewById(R.id.setting_item)).setText(ITEMS[i]);
			if (i == 0) {
				// The first row hides its divider so no line shows above the top item.
				row.findViewById(R.id.divide1).setVisibility(View.GONE);
			}
			// The tag is the resource id, read back in onClick to tell the rows apart.
			row.setTag(ITEMS[i]);
			row.setOnClickListener(this);
			lay.addView(row);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the settings entry as selected in the activity's menu each time the fragment comes
		// back.
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);
		LinphoneActivity.instance().hideStatusBar();
	}

	@Override
	public void onClick(View v) {
		LinphoneActivity activity = LinphoneActivity.instance();
		int item = (Integer) v.getTag();
		Bundle extras = new Bundle();
		if (item == R.string.settings_home_wifi) {
			activity.displayHomeWiFi(false);
		} else if (item == R.string.settings_language) {
			// The language screen receives the stored language as an int under "Language".
			extras.putInt("Language", activity.readIntPreference(getString(R.string.pref_language_key)));
			activity.changeCurrentFragment(FragmentsAvailable.LANGUAGE_SETTING, extras);
		} else if (item == R.string.settings_plan) {
			activity.changeCurrentFragment(FragmentsAvailable.STORE, null);
		} else if (item == R.string.settings_wifi_list) {
			activity.changeCurrentFragment(FragmentsAvailable.SETTING_WIFI_LIST, null);
		} else {
			// Only the terms and privacy rows reach here; for example, the privacy row's tag
			// matches none of the tests above and gives TYPE "privacy". Both rows open the same
			// screen, with a different TYPE.
			extras.putString("TYPE", item == R.string.settings_tc ? "tc" : "privacy");
			activity.changeCurrentFragment(FragmentsAvailable.TERMS_CONDITIONS, extras);
		}
	}
}
