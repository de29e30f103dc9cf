/*
 * The view is a static layout. Each onStart adds a one-shot listener to the engine's core and then
 * starts calibration; the listener removes itself on the first result. It passes that result on
 * only when sending is enabled and a SubscriberActivity instance exists. The flag is read when the
 * result arrives, so enableEcCalibrationResultSending can be called before or during calibration.
 */
package com.pelterel.wificalling.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelterel.wificalling.R;
import com.pelterel.wificalling.subscriber.SubscriberActivity;

import org.linphone.LinphoneManager;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.EcCalibratorStatus;

/**
 * Sign-up's last step on a first launch: the engine measures the echo of the phone's speaker and
 * microphone. With result sending on, the result finishes sign-up
 * (SubscriberActivity.isEchoCalibrationFinished).
 */
public class EchoCancellerCalibrationFragment extends Fragment {
	private static final String TAG = "EchoCancellerCalibrationFragment";
	/**
	 * False by default, so a calibration whose result sending is never enabled only logs its
	 * result.
	 */
	private boolean mSendEcCalibrationResult = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ec_calibration, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		Core lc = LinphoneManager.getLc();
		// The listener is added before calibration starts so that it is in place when the result
		// arrives.
		lc.addListener(new CoreListenerStub() {
			@Override
			public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {
				// Removing itself keeps one listener per calibration, so later onStart calls do
				// not report the same result twice.
				core.removeListener(this);
				Log.i(TAG, "echo calibration " + status + ", delay " + delayMs + " ms");
				// When no SubscriberActivity instance exists, the result is only logged and
				// sign-up is not told.
				if (mSendEcCalibrationResult && SubscriberActivity.isInstanciated()) {
					SubscriberActivity.instance().isEchoCalibrationFinished();
				}
			}
		});
		lc.startEchoCancellerCalibration();
	}

	public void enableEcCalibrationResultSending(boolean enabled) {
		mSendEcCalibrationResult = enabled;
	}
}
