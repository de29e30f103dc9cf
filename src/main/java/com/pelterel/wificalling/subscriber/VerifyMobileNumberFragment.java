/*
 * Collects a mobile number, checks its first digit, saves it on the activity and starts a
 * background task that checks for the operator SIM and sends a setup request over HTTP. The task
 * shows a progress dialog first, reads the number from the text field again, and returns either a
 * Boolean or the exception it caught. onPostExecute then moves on to code verification, or maps
 * the exception message to another screen or an error dialog. State is reached through
 * SubscriberActivity.instance().
 */
package com.pelterel.wificalling.subscriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.HttpParam;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.CTelephoneInfo;
import com.pelterel.wificalling.ui.ImeiObject;
import com.pelterel.wificalling.ui.SmcApplication;
import com.pelterel.wificalling.ui.UIHelper;

public class VerifyMobileNumberFragment extends Fragment implements
		View.OnClickListener {

	private SubscriberSetupTask mTask = null;
	private EditText sub_msisdn;
	private RelativeLayout btn_image;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = null;
		String model = UIHelper.getModel();
		// Two model constants get the tablet layout; any other model gets the phone layout.
		if (model.equals(Common.SM_P605) || model.equals(Common.SM_T705)) {
			mView = inflater.inflate(R.layout.sub_verify_mobile_number_tablet,
					container, false);
		} else {
			mView = inflater.inflate(R.layout.sub_verify_mobile_number,
					container, false);
		}

		// Both application flags are set to true each time this view is created.
		SmcApplication app = (SmcApplication)SubscriberActivity.instance().getApplicationContext();
		app.setFirstRegisterOrRestore(true);
		app.setFirstCallForward(true);
		
		sub_msisdn = (EditText) mView.findViewById(R.id.sub_msisdn);
		sub_msisdn.setOnClickListener(this);
		// Returning false leaves the editor action to the default handling.
		sub_msisdn.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				return false;
			}

		});

		btn_image = (RelativeLayout) mView.findViewById(R.id.btn_image);
		TextView btnTxt = (TextView) mView.findViewById(R.id.btn_txt);
		btnTxt.setText(R.string.next);
		btn_image.setOnClickListener(this);

		return mView;
	}
	/**
	 * Only builds the dialog; the caller must show it. The positive button just closes it, while
	 * the negative button starts a new setup task.
	 */
	public AlertDialog DialogAlertShow(String title, String content,
									   Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title);
		dialog.setMessage(content);
		dialog.setPositiveButton(activity.getResources().getString(
				R.string.view_button_text), null);
		dialog.setNegativeButton(activity.getResources().getString(
				R.string.close_button_text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTask = new SubscriberSetupTask(SubscriberActivity
								.instance(), null);
						mTask.execute();
					}
				});
		AlertDialog alertDialog = dialog.create();
		Log.v("SubscriberSetupTask", "show dialog and upload!");
		return alertDialog;
	}
	/**
	 * Shown at once; the OK button only dismisses it.
	 */
	public void DialogAlertShow(String content, Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(content);
		dialog.setCancelable(true);
		dialog.setPositiveButton(activity.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();

	}

	/**
	 * Reads the IMEI, shows it in a dialog and returns the same value.
	 */
	public String getAllIMeis() {
		ImeiObject tmp = new ImeiObject(SubscriberActivity.instance());
		String imei = tmp.getImei();
		DialogAlertShow("Imei:"
								+ imei,
						SubscriberActivity.instance());
		return imei;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks are ignored when no activity instance exists, because every later step uses it.
		if (!SubscriberActivity.isInstanciated()) {
			return;
		}

		if (id == R.id.btn_image) {
			String msisdn = sub_msisdn.getText().toString();

			// Blank or whitespace-only input does nothing and shows no error; the emptiness test
			// trims, but the untrimmed text is what gets saved.
			if(msisdn !=null && !msisdn.trim().equals(""))
			{
				 // Only the first character of the untrimmed text is checked: "612345" passes,
				 // while "312345" or " 612345" (leading space) gets the error dialog.
				 if(msisdn.startsWith("4") || msisdn.startsWith("5") || msisdn.startsWith("6") || msisdn.startsWith("7") || msisdn.startsWith("8") || msisdn.startsWith("9"))
				 {
					 SubscriberActivity.instance().saveMsisdn(msisdn);

					// create worker thread to do necessary initialization
					mTask = new SubscriberSetupTask(SubscriberActivity.instance(),
							null);
					// A new task is made for each click because an AsyncTask instance can run only
					// once.
					mTask.execute();
				 }
				 else
				 {
					 UIHelper.showErrorDialog(R.string.message_mobile_num_error, SubscriberActivity.instance());
				 }

			}

		}
	}

	private class SubscriberSetupTask extends
			AsyncTask<Object, Void, Object> {

		private static final String TAG = "SubscriberSetupTask";
		private static final boolean DEBUG = false;

		private SubscriberActivity mActivity;
		private String action = "";
		/**
		 * Set either here in doInBackground or from the result in onPostExecute.
		 */
		private Exception exception = null;

		public SubscriberSetupTask(SubscriberActivity activity, String subscriberAction) {
			mActivity = activity;
			action = subscriberAction;
		}

		protected void onPreExecute()
		{
			mActivity.showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The field is read again when the task runs, so an edit made after the click is
				// what gets sent.
				String msisdn = sub_msisdn.getText().toString();
				// Stays false when the number is empty, which leads onPostExecute to return
				// silently.
				Boolean codeSent = false;
				SubscriberHttpApi httpapi = new SubscriberHttpApi("","");

				if (msisdn != null && !msisdn.equals("")) {

					// setup requires a PelteRel SIM card in the device
					CTelephoneInfo mTelephonyInfo = CTelephoneInfo.getInstance(mActivity);
					mTelephonyInfo.setCTelephoneInfo();

					if(!mTelephonyInfo.checkSMCSim())
					{
						Log.i(TAG, "Error: Can not detect SMC simcard");
						// The code "528" is routed in onPostExecute to the same "non-PelteRel"
						// screen as "529".
						throw new Exception("528");
					}
					
					HttpParam param = new HttpParam();
					param.setId(msisdn);
					param.setName("Tom"); // fixed placeholder name
					param.setTitle("MR");
					
					param.setLanguage(mActivity.getLanguageCode());

					// Failures come back as exceptions whose message is a code, which
					// onPostExecute routes.
					codeSent = httpapi.subscriberSetup(param);
				}
				return codeSent;
			} catch (Exception e) {

				Log.d(TAG, "exception=" + e.getMessage());
				e.printStackTrace();
				exception = e;
				
				// The exception is returned as the result so it can be inspected on the UI thread.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {

			mActivity.dismissProgressDialog();

			boolean flag = false;

			// Boolean results come from a completed request; any other non-null result is the
			// caught exception.
			if(result instanceof Boolean)
			{
				flag = (Boolean)result;
			}
			else
			{
				if(result!=null)
				{
					exception = (Exception)result;
				}
			}


			if (flag) {
				if(SubscriberActivity.isInstanciated())
				{
					SubscriberActivity.instance().verifyMobileCode();
				}
			} else {
				// False with no exception, such as an empty number, only dismisses the progress
				// dialog.
				if(exception ==null)
					return;

				// The message is compared without case; a match leads to the payment screen.
				if (Common.OTT_USER.equalsIgnoreCase(exception.getMessage())) {

					if( SubscriberActivity.isInstanciated())
						SubscriberActivity.instance().payment();

				} else if ("528".equals(exception.getMessage()) || "529".equals(exception.getMessage())) {
					Bundle bundle = new Bundle();
					bundle.putString("UserType", "non-PelteRel");
					mActivity.changeToOtherUserMsg(bundle);
				} else if ("530".equals(exception.getMessage())) {
					Bundle bundle = new Bundle();
					bundle.putString("UserType", "VoLTE");
					mActivity.changeToOtherUserMsg(bundle);
				} else if ("508".equals(exception.getMessage())) {
					Bundle bundle = new Bundle();
					bundle.putString("UserType", "508");
					mActivity.changeToOtherUserMsg(bundle);
				}else if("531".equals(exception.getMessage())){
					UIHelper.showErrorDialog(R.string.message_mobile_num_mismatch_imei, mActivity);
				}
				else {

					// For a code such as "512", this looks up a string named "message_512". If
					// none exists (id 0), the network error is shown; otherwise the generic number
					// error is shown, and the found id itself is not displayed.
					String error_prefix = "message_";
					String error_resource_str = error_prefix + exception.getMessage();
					int error_resource = Common.getResourceId(
							mActivity, error_resource_str,
							"string", mActivity.getPackageName());

					if(error_resource==0){
						UIHelper.showErrorDialog(R.string.message_mobile_num_network_error, mActivity);
					}else{
						UIHelper.showErrorDialog(R.string.message_mobile_num_error, mActivity);
					}
				}

			}

		}

		/**
		 * A cancelled task only removes the progress dialog and routes no result.
		 */
		@Override
		protected void onCancelled() {
			// dismiss the dialog
			mActivity.dismissProgressDialog();

		}
	}

}
