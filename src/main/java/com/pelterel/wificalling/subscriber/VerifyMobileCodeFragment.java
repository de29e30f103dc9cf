/*
 * Takes a verification code from the user and checks it with the server in a background task,
 * using the MSISDN stored in preferences. A successful check returns a Subscriber, which the
 * activity saves before switching the tab image and moving on to the payment step. A failed check
 * maps the exception message to an error dialog. The task returns the Subscriber, null when no
 * MSISDN is stored, or the caught exception, and onPostExecute tells these apart by type.
 */
package com.pelterel.wificalling.subscriber;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.HttpParam;
import com.pelterel.domain.Subscriber;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.UIHelper;

public class VerifyMobileCodeFragment extends Fragment implements
		View.OnClickListener {
	private RelativeLayout btn_image;

	private EditText sub_ver_code;
	private TextView confirm_verifycode;
	private LinearLayout confirm_verifycode_view;
	private SubscriberVerifyTask mTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		if (UIHelper.getModel().equals(Common.SM_P605) || UIHelper.getModel().equals(Common.SM_T705)) {
			view = inflater.inflate(R.layout.sub_verify_code_tablet,
					container, false);
		} else {
			view = inflater.inflate(R.layout.sub_verify_code, container,
					false);

		}
		confirm_verifycode_view = (LinearLayout) view
				.findViewById(R.id.confirm_verifycode_view);
		confirm_verifycode = (TextView) view
				.findViewById(R.id.confirm_verifycode);
		sub_ver_code = (EditText) view.findViewById(R.id.sub_ver_code);

		btn_image = (RelativeLayout) view.findViewById(R.id.btn_image);
		btn_image.setOnClickListener(this);
		TextView btn_txt = (TextView) view.findViewById(R.id.btn_txt);
		btn_txt.setText(R.string.next);

		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (SubscriberActivity.isInstanciated()) {
			switch (id) {
			case R.id.btn_image:
				String subverString = sub_ver_code.getText().toString();
				// Blank or whitespace-only input is ignored; for example "  " trims to an empty
				// string and starts no request.
				if (subverString != null && !subverString.trim().equals("")) {
					InputMethodManager imm = (InputMethodManager) SubscriberActivity
							.instance().getApplicationContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The soft keyboard is hidden before the progress dialog appears over the
					// page.
					imm.hideSoftInputFromWindow(sub_ver_code.getWindowToken(),
							0);
					mTask = new SubscriberVerifyTask(
							SubscriberActivity.instance(), null);
					mTask.execute();
				}
				break;
			}
		}
	}

	private class SubscriberVerifyTask extends AsyncTask<Object, Void, Object> {
		private static final String TAG = "SubscriberVerifyTask";
		private static final boolean DEBUG = false;
		private SubscriberActivity mActivity;
		private String action = "";
		private Exception exception = null;

		public SubscriberVerifyTask(SubscriberActivity activity, String action) {
			this.mActivity = activity;
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			mActivity.showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The code is read again from the field when the task runs, so the field's text at
				// that moment is sent, untrimmed.
				String code = sub_ver_code.getText().toString();
				SubscriberHttpApi subHttp = new SubscriberHttpApi("", "");
				Subscriber subscriber = null;
				String id = mActivity.readPreference(getString(R.string.subscriber_msisdn));
				// Without a stored MSISDN no request is sent and null comes back, so the progress
				// dialog closes and no dialog is shown.
				if (id != null && !id.equals("")) {
					HttpParam param = new HttpParam();
					param.setCode(code);
					param.setId(id);
					subscriber = subHttp.subscriberVerifyWithImei(param);
				}
				return subscriber;
			} catch (Exception e) {
				e.printStackTrace();
				exception = e;
				// Returning the exception lets the UI thread show the matching error.
				return e;
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			mActivity.dismissProgressDialog();
			Subscriber subscriber = null;
			if (result instanceof Subscriber) {
				subscriber = (Subscriber) result;
			} else if (result != null) {
				exception = (Exception) result;
			}

			if (subscriber != null) {

				SubscriberActivity.instance().saveSubscriber(subscriber);
				mActivity.setSubTabOTTImage();
				SubscriberActivity.instance().paymentOnlyForVerifyCode();
			} else {
				if (exception != null) {
					// A message of exactly "523" shows the expired pin dialog; other messages, null
					// too, are mapped to a message_ string resource.
					if ("523".equals(exception.getMessage())) {
						UIHelper.showErrorDialog(R.string.pin_code_expired,mActivity);
					} else {
						String error = "message_" + exception.getMessage();
						int resId = Common.getResourceId(mActivity,
								error, "string", mActivity.getPackageName());
						// A 0 result means no message_ resource exists for this message, and a
						// generic pin network error is shown instead.
						if (resId == 0) {
							UIHelper.showErrorDialog(R.string.error_pin_code_network_msg,mActivity);
						} else {
							// A message equal to Common.USER_NOT_AUTH, ignoring case, shows the
							// pin error text instead of its own mapped resource.
							if(exception.getMessage().equalsIgnoreCase(Common.USER_NOT_AUTH)){
								UIHelper.showErrorDialog(R.string.message_pin_error,mActivity);
							}else{
								UIHelper.showErrorDialog(resId,mActivity);
							}	
						}

					}
				}
			}

		}

		@Override
		protected void onCancelled() {
			// Cancelling the task only closes the progress dialog; no error is shown.
			mActivity.dismissProgressDialog();
		}

	}
}
