/*
 * Inflates the store_plan layout and returns it as the fragment's view, keeping the view and
 * inflater in fields. No data is loaded and no listeners are attached here.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelterel.wificalling.R;

public class StoreFragment extends Fragment {
	private View view;
	private LayoutInflater mInflater;

	private Button ok_btn;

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
		view = inflater.inflate(R.layout.store_plan, container, false);

		return view;
	}

}
