/*
 * Handles Firebase Cloud Messaging pushes for the SIP client. onMessageReceived drops a data
 * message whose timestamp repeats the last one stored in preferences, then passes data payloads to
 * handleNow. There, voip_push equal to 0 asks LinphoneManager for a keep-alive register, and any
 * other value, when no call is active, toggles the core's network reachability and opens the
 * launcher activity; LinphoneService is started first when not ready. The extra notifications and
 * toasts appear only when the display_push_notification resource flag is true. New tokens are
 * saved to LinphonePreferences.
 */
package com.pelterel.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.UIHelper;

import java.util.Map;

import org.linphone.IncomingCallActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.compatibility.Compatibility;

public class SipFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SipFirebaseMsgService";
    /**
     * Latest wait thread started by handleNow; each new start replaces the reference.
     */
    private LinphoneService.ServiceWaitThread mThread;
    /**
     * Time in ms of the last reachability toggle, kept per service instance; starting at 0 lets
     * the first push through.
     */
    private long lastProvisionTimeStamp = 0;

    /**
     * Only messages carrying a timestamp key are checked, and the key's value is written back to
     * preferences whether or not it repeats, even when empty. E.g. a value stored by one push
     * makes the next push with the same value a duplicate, while a push without the key is never
     * one and leaves the stored value alone.
     */
    private boolean isDupMsg(Map<String, String> messageData){
        boolean result  = false;
        String newTimeStamp = "";

        // check if duplicated msg for voip push
        if (messageData.containsKey("timestamp")) {
            newTimeStamp = messageData.get("timestamp");

            if (newTimeStamp.length() > 0) {
                String oldTimeStamp = UIHelper.readPreference(this, "lastMsgTimeStamp", "");

                if (oldTimeStamp != null) {
                    if (newTimeStamp.equals(oldTimeStamp)) {
                        Log.i(TAG, "DBG: ignore duplicated push message!!! " + oldTimeStamp);
                        result = true;
                    }
                }
            }
            UIHelper.writePreference(this, "lastMsgTimeStamp", newTimeStamp);
        }

        return result;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "[Push Notification] From: " + remoteMessage.getFrom());

        // Deduplication runs only for data messages, and a duplicate returns before the
        // notification payload is looked at, so that is dropped too.
        if (remoteMessage.getData().size() > 0) {
            if(isDupMsg(remoteMessage.getData())) {
                return;
            }
        }

        // One resource flag gates both notifications below; handleNow runs regardless of it.
        boolean pref_enable_voip_notif = this.getResources().getBoolean(R.bool.display_push_notification);
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            if (pref_enable_voip_notif == true) {
                sendNotification("Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleNow(remoteMessage.getData());

            if (pref_enable_voip_notif == true) {
                sendNotification("Message data payload: " + remoteMessage.getData());
            }
        }
    }

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The token is stored in Linphone preferences on the UI thread; the flag read below is
        // only logged.
        sendRegistrationToServer(token);

        boolean pref_enable_voip_notif = this.getResources().getBoolean(R.bool.display_push_notification);
        Log.i("SipFirebaseMsgService", "PackageName " + this.getPackageName() + ", pref_enable_voip_notif is " + pref_enable_voip_notif);
    }

    private void scheduleJob() {
        // Builds a job bound to SipJobService with a fixed tag and schedules it through the
        // Play-services driver.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(SipJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private void onServiceReady() {
        // The check is posted to the UI thread and repeats the manager and no-call tests, because
        // state may change before the runnable runs.
        LinphoneUtils.dispatchOnUIThread(new Runnable() {
            public void run() {
                if (LinphoneManager.isInstanciated()) {
                    if (LinphoneManager.getLc().getCallsNb() == 0) {
                        long currentTimeStamp = System.currentTimeMillis();
                        // Throttle window of 4000 ms: with a toggle at 10000, a push at 12500 is
                        // ignored and one at 14500 toggles again; ignored pushes do not move the
                        // window.
                        if (currentTimeStamp - lastProvisionTimeStamp < 4000) {
                            Log.i(TAG, "DBG: get Voip_push=1 in 4s, ignore it...");
                        } else {
                            Log.i(TAG, "DBG: !!! setNetworkReachable to false");
                            // Setting reachability to false and then to true drives the core
                            // through a lost-then-restored network transition; false must come
                            // first for the core to see a restore.
                            LinphoneManager.getLc().setNetworkReachable(false);
                            Log.i(TAG, "DBG: setNetworkReachable to true");
                            LinphoneManager.getLc().setNetworkReachable(true);
                            lastProvisionTimeStamp = currentTimeStamp;

                            // bring up UI
                            startActivity(new Intent()
                                .setClass(SipFirebaseMessagingService.this, LinphoneLauncherActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        }
                    }
                }
            }
        });
    }


    private void handleNow(Map<String, String> messageData) {
        Log.i(TAG, "[Push Notification] data payload is " + messageData.toString());

        // Only the exact string 0 selects keep-alive; a missing key or any other value takes the
        // reachability path.
        if ((messageData != null) && messageData.containsKey("voip_push") && messageData.get("voip_push").equals("0")) {
            Log.i(TAG, "[Push Notification] voip_push=0, keep alive...");

            // When the service was not ready, it is started and the keep-alive is handed to a
            // ServiceWaitThread instead of being called at once; otherwise it runs directly.
            if (!LinphoneService.isReady()) {
                Log.i("FirebaseMessaging", "[Push Notification] LinphoneService is not ready, Starting Service");
                Compatibility.startService(this, new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));

                mThread = new LinphoneService.ServiceWaitThread(new Runnable() {
                    public void run() {
                        LinphoneManager.getInstance().keepAliveRegister();
                    }
                });
                mThread.start();
            } else {
                LinphoneManager.getInstance().keepAliveRegister();
            }

        } else {
            // OnStart Service
            if (!LinphoneService.isReady()) {
                Log.i("FirebaseMessaging", "[Push Notification] LinphoneService is not ready, Starting Service");
                startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));

                // The reachability path uses the same deferral, with onServiceReady run from the
                // wait thread's runnable.
                mThread = new LinphoneService.ServiceWaitThread(new Runnable() {
                    public void run() {
                        onServiceReady();
                    }
                });
                mThread.start();
            } else {
                // With the service ready, nothing happens while a call is active or the manager is
                // missing.
                if (LinphoneManager.isInstanciated()) {
                    if (LinphoneManager.getLc().getCallsNb() == 0) {
                        Log.i(TAG, "[Push Notification], LinphoneManager isInstanciated & callsNb=0  ");
                        onServiceReady();
                    } else {
                        Log.i(TAG, "[Push Notification], LinphoneManager !isInstanciated || callsNb!=0  ");
                    }
                } else {
                    Log.i(TAG, "[Push Notification], LinphoneManager !isInstanciated || callsNb!=0  ");
                }
            }
        }
    }

    /**
     * Only saves the token in LinphonePreferences, posted to the UI thread.
     */
    private void sendRegistrationToServer(final String token) {
        Log.i("FirebaseIdService", "[Push Notification] Refreshed token: " + token);
        LinphoneUtils.dispatchOnUIThread(new Runnable() {
            public void run() {
                LinphonePreferences.instance().setPushNotificationRegistrationID(token);
            }
        });
    }

    private void sendNotification(final String messageBody) {
        // Starts LinphoneService when it is not ready; the notification is posted either way.
        if (!LinphoneService.isReady()) {
            Log.i("IncomingCallActivity", "DBG: LinphoneService is not ready, Starting Service");
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }

        Intent intent = new Intent(this, IncomingCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the intent works once, and tapping opens
        // IncomingCallActivity with CLEAR_TOP.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "fcm_default_channel")
                .setSmallIcon(com.pelterel.sipsdk.R.drawable.unknown_small)
                .setContentTitle("fcm message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setTicker(messageBody)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 26 and later, need to define a channel object
        // to assign the desired importance (e.g. IMPORTANCE_DEFAULT)
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("fcm_default_channel",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new notification replaces the one before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        // onMessageReceived runs off the main thread, so the toast is posted to the UI thread.
        LinphoneUtils.dispatchOnUIThread(new Runnable() {
            public void run() {
                Toast.makeText(SipFirebaseMessagingService.this, "push msg recv: " + messageBody, Toast.LENGTH_LONG).show();
            }
        });
    }

}
