/*
 * Runs the app's push service and push broadcasts under Robolectric, with Host playing Android and
 * the subscriber server. The tests cover these cases: a keep-alive push that reports the home
 * access point; wake pushes that open the main activity once per timestamp; a new token being
 * stored; a registration id that arrives before any account exists and is applied to the SIP
 * account later; and a message in the c2dm form reaching the same service. setUp marks the app as
 * signed up and joins the home Wi-Fi, and tearDown ends the run so that static state does not
 * carry over.
 */
package com.pelterel.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.HttpParam;
import com.pelterel.wificalling.Host;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipFirebaseMessagingServiceTest {
    private static final String MSISDN = "61000010";
    private static final String BSSID = "AA:BB:CC:DD:EE:10";

    private Host host;
    private Application app;

    @Before
    public void setUp() {
        host = new Host();
        app = host.app;
        // Sets the sign-up flag in the app's own preferences file before any push arrives.
        app.getSharedPreferences("smcphone_pref", Context.MODE_PRIVATE).edit().putBoolean("register", true).commit();
        // The phone reports the BSSID in lower case, while the KeepAlive check below expects the
        // upper-case form that was paired.
        host.wifi("\"Home\"", BSSID.toLowerCase(), 1);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** What sign-up leaves: the number signed up with its home Wi-Fi paired at the server, its token kept. */
    private void signUpWithHomeWifi() throws Exception {
        host.signedUp(MSISDN);
        // Pairs the home access point using the token that signedUp stored.
        Host.pair(MSISDN, PreferenceManager.getDefaultSharedPreferences(app).getString("subscriber_token", ""), BSSID, "Home", "Flat");
    }

    /** The push service delivers a data message (key, value, ...). */
    private void push(String... data) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, SipFirebaseMessagingService.class);
        // Arguments are read as key and value pairs; an odd count would index past the end.
        for (int k = 0; k < data.length; k += 2) i.putExtra(data[k], data[k + 1]);
        app.startService(i);
        // The service start stays queued until pump hands it to a ServiceController.
        host.pump();
    }

    @Test
    public void keepsAliveWakesOncePerMessageAndSavesToken() throws Exception {
        signUpWithHomeWifi();
        // voip_push "0" is a keep-alive: the engine service starts and reports the current BSSID,
        // but no activity opens.
        push("voip_push", "0", "timestamp", "1");
        host.waitFor(() -> Host.server.lastSeen(MSISDN, "KeepAlive") != null);
        assertTrue(LinphoneService.isReady());
        assertEquals(BSSID, Host.server.lastSeen(MSISDN, "KeepAlive").get("BSSID"));
        assertNull(host.current());

        // a wake message with a timestamp seen before is dropped; a new one opens the launcher
        push("voip_push", "1", "timestamp", "1");
        // Timestamp "1" was already seen, so this wake push is dropped.
        assertNull(host.current());
        push("voip_push", "1", "timestamp", "2");
        assertTrue(host.current() instanceof LinphoneActivity);

        app.startService(new Intent("com.google.firebase.messaging.NEW_TOKEN").setClass(app, SipFirebaseMessagingService.class)
                .putExtra("token", "tok-1"));
        host.pump();
        // The token is stored through LinphonePreferences, which the engine service gave a context
        // when it started.
        assertEquals("tok-1", LinphonePreferences.instance().getPushNotificationRegistrationID());
    }

    @Test
    public void tokenComingFirstIsKeptForTheAccount() throws Exception {
        // a process started for the push alone: Android makes the app object, then the receiver runs
        Field f = LinphonePreferences.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        app.onCreate();
        registration("registration_id", "reg-1");
        assertNull(host.current());
        assertFalse(LinphoneService.isReady());
        // The id is stored under the key that getPushNotificationRegistrationID reads, even though
        // no service or activity started.
        assertEquals("reg-1", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_push_notification_regid_key", ""));

        signUpWithHomeWifi();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_push_notification_key", true).commit();
        host.start(LinphoneLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitFor(() -> LinphoneManager.isInstanciated() && LinphoneManager.getLc().getDefaultProxyConfig() != null);
        // Once the engine has a default account, the stored id appears in its contact parameters,
        // as built by getPushContactParameters.
        assertEquals("pn-type=firebase;pn-tok=reg-1", LinphoneManager.getLc().getDefaultProxyConfig().getContactUriParameters());

        // a registration that failed brings no token; one with an id replaces it
        registration("error", "SERVICE_NOT_AVAILABLE");
        // An error reply carries no registration_id, so the parameters still hold reg-1.
        assertEquals("pn-type=firebase;pn-tok=reg-1", LinphoneManager.getLc().getDefaultProxyConfig().getContactUriParameters());
        registration("registration_id", "reg-2");
        assertEquals("reg-2", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_push_notification_regid_key", ""));
        // The new id is stored and also written straight into the running account's contact
        // parameters.
        assertEquals("pn-type=firebase;pn-tok=reg-2", LinphoneManager.getLc().getDefaultProxyConfig().getContactUriParameters());
    }

    private void registration(String extra, String value) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra(extra, value));
        host.pump();
    }

    @Test
    public void gcmMessageReachesThePushService() {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("voip_push", "1"));
        // waitFor keeps pumping, for up to 10 s, until the main activity is on top.
        host.waitFor(() -> host.current() instanceof LinphoneActivity);
        assertTrue(LinphoneService.isReady());
    }
}
