/*
 * Records a call into local storage in the background: the intent's extras identify a finished
 * call, and the matching entry in the engine's call log is saved through the shared manager's
 * CallLogStorage.
 */
package org.linphone;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class CallLogService extends IntentService {
	

	
	public CallLogService() {
		super(CallLogService.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Missing extras fall back to -1, or null for the addresses. A row is written only if an
		// engine log has exactly this start date and this direction code.
		long timestamp = intent.getLongExtra("timestamp", -1);
		String from = intent.getStringExtra("from");
		String to = intent.getStringExtra("to");
		int dir = intent.getIntExtra("direction", -1);
		int status = intent.getIntExtra("status", -1);
		CallLogStorage clStorage = LinphoneManager.getInstance().getCallLogStorage();
		if(clStorage != null) {
			clStorage.updateCallLog(timestamp, from, to, dir, status);
			clStorage.getMissedUnreadCallCount();
		} else {
			Log.e("CallLogService", "Call log storage is not initlized!");
		}
	}
	
	private void displayMissedCallIcon(int missedCallCnt, String from, String to, long timestamp) {
	}
	
}
