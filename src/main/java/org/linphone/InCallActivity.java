/*
 * Registers a core listener on creation and removes it on destruction. Each call state change and
 * each resume runs update, which fills the name and status, or finishes the activity once no
 * current call remains. A Handler hides the controls five seconds after the last touch or button
 * press, and onPause cancels a pending hide. The static instance lets other code check whether the
 * screen exists.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.TabletNumpad;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

/**
 * The call screen: the other party, the call's state, a key pad sending DTMF and hang up. The
 * controls hide after a while; a touch brings them back. Closes when the call ends.
 */
public class InCallActivity extends Activity implements OnClickListener {
	private static final int CONTROLS_HIDING_DELAY_MS = 5000;
	private static InCallActivity instance;

	private final Handler mHandler = new Handler();
	private TextView name, status;
	private View numpad, controls;
	/**
	 * The same Runnable object is always posted, so removeCallbacks can cancel the pending hide
	 * before a new one is posted.
	 */
	private final Runnable mControlsHider = new Runnable() {
		public void run() {
			controls.setVisibility(View.GONE);
		}
	};
	private final CoreListenerStub mListener = new CoreListenerStub() {
		@Override
		public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
			update();
		}
	};

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static InCallActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.incall);
		name = (TextView) findViewById(R.id.incall_name);
		status = (TextView) findViewById(R.id.incall_status);
		numpad = findViewById(R.id.incall_numpad);
		// The tablet models already have their keys; phones get the plain key pad
		if (((TabletNumpad) numpad).getChildCount() == 0) ((TabletNumpad) numpad).changeToKeyPad(this);
		controls = findViewById(R.id.incall_controls);
		findViewById(R.id.incall_keypad).setOnClickListener(this);
		findViewById(R.id.incall_hang_up).setOnClickListener(this);
		LinphoneManager.getLc().addListener(mListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();
		resetControlsHidingCallBack();
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacks(mControlsHider);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The core may be null here; the listener is removed only when one is returned.
		Core lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) lc.removeListener(mListener);
		// Clears the static only if it still points to this activity, so a newer instance created
		// before this one is destroyed stays registered.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	/**
	 * Shows the current call, or closes the screen once no call is left.
	 */
	private void update() {
		Call call = LinphoneManager.getLc().getCurrentCall();
		if (call == null) {
			finish();
			return;
		}
		Address remote = call.getRemoteAddress();
		LinphoneUtils.findUriPictureOfContactAndSetDisplayName(remote, getContentResolver());
		// The remote address goes through the contact lookup before its display name is read. With
		// no display name, the username is shown.
		name.setText(remote.getDisplayName() != null ? remote.getDisplayName() : remote.getUsername());
		// Only Connected and StreamsRunning count as talking; any other state shows the calling
		// text.
		boolean talking = call.getState() == Call.State.Connected || call.getState() == Call.State.StreamsRunning;
		status.setText(talking ? R.string.incall_talking : R.string.incall_calling);
	}

	@Override
	public void onClick(View v) {
		resetControlsHidingCallBack();
		if (v.getId() == R.id.incall_keypad) {
			numpad.setVisibility(numpad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == R.id.incall_hang_up) {
			Core lc = LinphoneManager.getLc();
			// Ends whichever call is current at the moment of the click, not necessarily the one
			// shown when the screen opened.
			lc.terminateCall(lc.getCurrentCall());
		}
	}

	@Override
	public void onUserInteraction() {
		resetControlsHidingCallBack();
	}

	/**
	 * Shows the controls and hides them again after a while.
	 */
	public void resetControlsHidingCallBack() {
		mHandler.removeCallbacks(mControlsHider);
		controls.setVisibility(View.VISIBLE);
		mHandler.postDelayed(mControlsHider, CONTROLS_HIDING_DELAY_MS);
	}
}
