// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: turns the intent it is started
// with into onNewToken (action NEW_TOKEN, extra "token", or a GCM REGISTRATION with its
// "registration_id") or onMessageReceived (any other intent,
// e.g. MESSAGING_EVENT or the GCM RECEIVE). No Google services.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            // one that failed carries only "error": no new token
            if (intent.hasExtra("registration_id")) onNewToken(intent.getStringExtra("registration_id"));
        } else {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
