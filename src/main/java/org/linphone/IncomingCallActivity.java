/*
 * Attaches to the core at once when the service is ready, or else from a ServiceWaitThread that
 * runs the same Runnable later. Attaching adds the listener and shows the first call already in
 * IncomingReceived; otherwise the listener shows the next one to arrive. The shown call is held in
 * mCall. The listener finishes the activity once that call leaves IncomingReceived, whether it was
 * answered, declined or ended elsewhere.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.pelterel.wificalling.R;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;

/**
 * The ringing screen with answer and decline. Opened by the engine's call or by a push message,
 * in which case it waits for the engine and for the call. Closes once the call stops ringing.
 */
public class IncomingCallActivity extends Activity implements OnClickListener {
	private TextView name;
	private Core mLc;
	private Call mCall;
	private final CoreListenerStub mListener = new CoreListenerStub() {
		@Override
		public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
			if (mCall == null && state == Call.State.IncomingReceived) {
				show(call);
			} else if (call == mCall && state != Call.State.IncomingReceived) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming);
		name = (TextView) findViewById(R.id.incoming_name);
		findViewById(R.id.incoming_answer).setOnClickListener(this);
		findViewById(R.id.incoming_decline).setOnClickListener(this);
		Runnable attach = new Runnable() {
			public void run() {
				// The wait may end after the screen has closed. Returning early keeps a listener
				// from being added that no onDestroy would remove.
				if (isFinishing() || isDestroyed()) return;
				mLc = LinphoneManager.getLc();
				mLc.addListener(mListener);
				for (Call call : mLc.getCalls()) {
					if (call.getState() == Call.State.IncomingReceived) {
						show(call);
						break;
					}
				}
			}
		};
		if (LinphoneService.isReady()) {
			attach.run();
		} else {
			new LinphoneService.ServiceWaitThread(attach).start();
		}
	}

	@Override
	protected void onDestroy() {
		if (mLc != null) mLc.removeListener(mListener);
		super.onDestroy();
	}

	private void show(Call call) {
		mCall = call;
		Address remote = call.getRemoteAddress();
		LinphoneUtils.findUriPictureOfContactAndSetDisplayName(remote, getContentResolver());
		name.setText(remote.getDisplayName() != null ? remote.getDisplayName() : remote.getUsername());
	}

	@Override
	public void onClick(View v) {
		// The buttons do nothing until a ringing call has been shown, since mCall is set only by
		// show, after attach has set mLc.
		if (mCall == null) return;
		if (v.getId() == R.id.incoming_answer) {
			mLc.acceptCall(mCall);
		} else {
			mLc.declineCall(mCall, Reason.Declined);
		}
	}
}
