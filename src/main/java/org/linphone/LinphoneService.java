/*
 * Runs as a foreground service that starts the SIP engine and the periodic location refresh, and
 * publishes itself through a static instance only once that setup is done. isReady and instance()
 * read that field, and ServiceWaitThread polls it every 30 ms until it is set, then posts its task
 * to the UI thread. onDestroy clears the field before it destroys the engine, so isReady turns
 * false first.
 */
package org.linphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.SmcApplication;

/**
 * Keeps the SIP engine (through LinphoneManager) running while the app is in the background.
 */
public class LinphoneService extends Service {
	private static final String TAG = "LinphoneService";
	private static final int NOTIF_ID = 1;
	private static final String CHANNEL_ID = "service_channel";
	private static LinphoneService instance;

	public static boolean isReady() {
		return instance != null;
	}

	public static LinphoneService instance() {
		if (isReady()) return instance;
		// Code that may run before onCreate has finished should check isReady or use
		// ServiceWaitThread instead of calling this.
		throw new RuntimeException("LinphoneService not instantiated yet");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		// Called first, so that when the service was started through startForegroundService on
		// Android 8 and later, it goes foreground before the engine starts.
		startForegroundNotification();
		LinphonePreferences.instance().setContext(this);
		LinphoneManager.createAndStart(this);

		SmcApplication app = (SmcApplication) getApplication();
		// The refresh time is kept as text, so it is parsed to an int here.
		app.startLocationRefresh(Integer.parseInt(app.getRefreshLocationTime()));
		// Set last so isReady stays false until the engine and the location refresh have started.
		instance = this;
	}

	private void startForegroundNotification() {
		// Below Android 8 there are no notification channels, so the service does not go
		// foreground.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Notification notif = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.noti_big_icon)
				.setContentTitle(getString(R.string.app_name))
				.build();
		startForeground(NOTIF_ID, notif);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to recreate the service after it kills it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		instance = null;
		LinphoneManager.destroy();
		super.onDestroy();
	}

	/**
	 * Waits until the service is ready, then runs the given task on the UI thread.
	 */
	public static class ServiceWaitThread extends Thread {
		private final Runnable mTask;

		public ServiceWaitThread(Runnable task) {
			mTask = task;
		}

		@Override
		public void run() {
			while (!isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			new Handler(Looper.getMainLooper()).post(mTask);
		}
	}
}
