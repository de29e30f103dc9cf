/*
 * Starts the SIP service if it is not running, waits on a ServiceWaitThread until it is ready,
 * then hands the launching intent's action, data and extras to LinphoneActivity and closes itself.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.linphone.compatibility.Compatibility;

/**
 * Entry point of the app: brings up the service, then opens the main screen with what it was
 * started with.
 */
public class LinphoneLauncherActivity extends Activity {
	private LinphoneService.ServiceWaitThread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			Compatibility.startService(this, new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			// The runnable runs once the service reports ready, so the main screen never opens
			// before the engine exists.
			mThread = new LinphoneService.ServiceWaitThread(new Runnable() {
				public void run() {
					onServiceReady();
				}
			});
			mThread.start();
		}
	}

	protected void onServiceReady() {
		Intent intent = new Intent(this, LinphoneActivity.class);
		Intent started = getIntent();
		intent.setAction(started.getAction());
		intent.setData(started.getData());
		if (started.getExtras() != null) {
			intent.putExtras(started.getExtras());
		}
		startActivity(intent);
		finish();
	}
}
