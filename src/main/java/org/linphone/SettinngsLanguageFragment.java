/*
 * Lists the languages from the settings_lanugage string array as tappable rows, with a tick on the
 * row whose index equals the selected language. The selection starts from the "Language" argument.
 * A tap saves the new index through the activity, redraws the rows and asks the activity to
 * prepare call logs in the background. The whole table is rebuilt on create, on resume, after each
 * tap and when the activity calls changeDisplayedLanguage.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.UIHelper;

/**
 * setting language fragment
 */

public class SettinngsLanguageFragment extends Fragment {

	/**
	 * Loaded once in onCreateView; displayLanguage needs it before it can run.
	 */
	String[] languages;
	/**
	 * Index into languages of the selected entry; it defaults to 0 when no argument is given.
	 */
	private int lan = 0;
	private View view;
	private LayoutInflater mInflater;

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
		if (UIHelper.getModel().equals(Common.SM_P605)
				|| UIHelper.getModel().equals(Common.SM_T705))
			view = inflater.inflate(R.layout.settings_simple_tablet, container,
					false);
		else
			view = inflater.inflate(R.layout.settings_simple, container, false);
		if (getArguments() != null) {
			lan = getArguments().getInt("Language");
		}
		languages = getResources()
				.getStringArray(com.pelterel.sipsdk.R.array.settings_lanugage);
		displayLanguage(mInflater, view);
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
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().hideStatusBar();
			LinphoneActivity.instance().selectMenu(
					FragmentsAvailable.LANGUAGE_SETTING);
		}
		displayLanguage(mInflater, view);
	}

	/**
	 * display language list
	 * 
	 * @param inflater
	 */
	private void displayLanguage(LayoutInflater inflater, View view) {
		TextView tv = (TextView) view.findViewById(android.support.v4.R.id.title);
		tv.setText(R.string.language_title);
		TableLayout lay = (TableLayout) view.findViewById(R.id.controls);
		// The table is emptied before adding rows, so each redraw replaces every row.
		lay.removeAllViews();

		int len = languages.length;
		for (int i = 0; i < len; i++) {
			View setting = inflater.inflate(R.layout.settings_control_row, null);
			setting.setClickable(true);
			TextView title = (TextView) setting.findViewById(R.id.setting_item);
			View divider1 = setting.findViewById(R.id.divide1);
			title.setText(languages[i]);
			ImageView detail = (ImageView) setting.findViewById(R.id.detail);
			detail.setImageResource(R.drawable.tick);
			// Only the selected index shows its tick, and the other rows keep theirs INVISIBLE so
			// the layout stays aligned. For example, with lan = 1 only the second row is ticked.
			if (lan == i) {
				detail.setVisibility(View.VISIBLE);
			} else {
				detail.setVisibility(View.INVISIBLE);
			}

			// The first row has no top divider.
			if (i == 0) {
				divider1.setVisibility(View.GONE);
			}

			// The row index is stored as the tag, and the click listener reads it back as the new
			// selection.
			setting.setTag(i);
			setting.setOnClickListener(itemClickListener);
			lay.addView(setting);
		}
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is always the Integer set in displayLanguage, so the cast matches.
			lan = (Integer) v.getTag();
			if (LinphoneActivity.isInstanciated()) {
				LinphoneActivity.instance().saveLanguageSetting(lan);
			}
			displayLanguage(mInflater, view);
			// Called on the activity without the isInstanciated check used above.
			LinphoneActivity.instance().prepareCallLogsInBackground();
		}
	};

	/**
	 * Lets the activity change the selection from outside and redraw, using the view built in
	 * onCreateView.
	 */
	public void changeDisplayedLanguage(int lan) {
		this.lan = lan;
		displayLanguage(mInflater, view);
	}

}
