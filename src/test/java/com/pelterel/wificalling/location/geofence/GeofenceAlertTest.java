/*
 * Checks the home-Wi-Fi geofence alert end to end for a user type "0" subscriber with one stored
 * 300 m geofence. GPS fixes moved from outside to inside the fence raise notification 6, its
 * intent opens AlarmAlert, and the alert's buttons switch Wi-Fi and dial forwarding codes through
 * the phone app. setUp writes the sign-up preferences and the geofence before LinphoneActivity is
 * started. Each test then drives fixes through Host and reads back notifications, the current
 * activity and the dialled codes. Each test gets a fresh Host, which tearDown closes.
 */
package com.pelterel.wificalling.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.pelterel.wificalling.Host;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.location.geofence.utils.GeofenceUtils;
import com.pelterel.wificalling.ui.SmcApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LocationService;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceAlertTest {
    /**
     * Centre of the stored home geofence; fix() offsets only the latitude from it.
     */
    private static final double LAT = 22.3, LNG = 114.17;

    private Host host;
    private SmcApplication app;
    private WifiManager wm;
    private NotificationManager nm;

    @Before
    public void setUp() {
        host = new Host();
        app = (SmcApplication) host.app;
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // what sign-up leaves for an OTT user with one home Wi-Fi (300 m around LAT, LNG)
        app.getSharedPreferences("smcphone_pref", Context.MODE_PRIVATE).edit().putBoolean("register", true).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("subscriber_usertype", "0")
                .putString("subscriber_forwarded_msisdn", "38000001").commit();
        // One stored geofence of radius 300 m around LAT, LNG, so fix(100) lands inside it and
        // fix(2000) outside.
        GeofenceUtils.addLocationGeofence(new SimpleGeofence("C1", "AA:BB:CC:DD:EE:01", "Home", "0", "Nathan Flat",
                "1 Nathan Road", LAT, LNG, 300f), app);
        // Connected to the home network, so a test that leaves Wi-Fi alone expects the "wifion"
        // alert text and one that drops it expects "wifioff".
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:01", 1);
        host.start(LinphoneActivity.class, new Intent(app, LinphoneActivity.class));
        // the watch needs the location permission only
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        host.pump();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A GPS fix metres north of home. */
    private void fix(double metresNorth) {
        // Divides by metres per degree of latitude: fix(100) adds about 0.000898 degrees, inside
        // the 300 m radius; fix(2000) adds about 0.018, well outside.
        host.fix(LAT + metresNorth / 111319.49, LNG);
    }

    /** The codes dialled through the phone app, in order. */
    private List<String> dialled() {
        List<String> codes = new ArrayList<>();
        // Keeps only ACTION_CALL intents; getSchemeSpecificPart drops the URI scheme, leaving the
        // dialled string.
        for (Intent i : host.external) {
            if (Intent.ACTION_CALL.equals(i.getAction())) codes.add(i.getData().getSchemeSpecificPart());
        }
        return codes;
    }

    @Test
    public void arrivingHomeAlertsAndForwardsCalls() throws Exception {
        // With call boost off, the same outside-then-inside pair of fixes must raise nothing; with
        // it on, it raises the alert.
        app.setCallBoostStatus(false);
        fix(2000);
        fix(100);
        assertNull(shadowOf(nm).getNotification(6));

        app.setCallBoostStatus(true);
        fix(2000);
        // Wi-Fi is dropped and disabled before arriving, so the expected text is the wifi-off
        // variant naming the geofence's "Nathan Flat".
        host.wifi(null, null, 0);
        wm.setWifiEnabled(false);
        fix(100);
        Notification n = shadowOf(nm).getNotification(6);
        String text = app.getString(R.string.alarm_approach_ott_wifioff_msg, "Nathan Flat");
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));

        // Sending the notification's intent must open AlarmAlert, whose screen text begins with
        // the notification text.
        n.contentIntent.send();
        host.pump();
        assertTrue(host.current() instanceof AlarmAlert);
        assertTrue(host.screen().startsWith(text));

        // Launch must turn Wi-Fi on and dial forwarding to the stored number 38000001 (the
        // **21*number# code), then return to LinphoneActivity.
        host.current().findViewById(R.id.alarm_launch).performClick();
        host.pump();
        assertTrue(wm.isWifiEnabled());
        assertEquals(Arrays.asList("**21*38000001#"), dialled());
        assertTrue(host.current() instanceof LinphoneActivity);
    }

    @Test
    public void watchRunsAgainAfterARestart() {
        // Closing the host and starting LinphoneActivity again acts as an app restart;
        // LocationService must run again from the stored geofence.
        host.close();
        host.start(LinphoneActivity.class, new Intent(app, LinphoneActivity.class));
        host.pump();
        assertTrue(host.services.containsKey(LocationService.class.getName()));
        fix(2000);
        fix(100);
        assertEquals(app.getString(R.string.alarm_approach_ott_wifion_msg, "Nathan Flat"),
                shadowOf(nm).getNotification(6).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void disconnectedAlertCancelsForwardingCloseAndNoNumberForwardNothing() {
        // Extras shaped like the notification's; STATUS decides the buttons: for DISCONNECTED,
        // launch dials ##21# and leaves Wi-Fi off.
        app.startActivity(new Intent(app, LinphoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("FROM", "Notification").putExtra("STATUS", "DISCONNECTED").putExtra("LISTENTER", "Left home"));
        host.pump();
        assertTrue(host.screen().startsWith("Left home"));
        host.current().findViewById(R.id.alarm_launch).performClick();
        host.pump();
        assertFalse(wm.isWifiEnabled());
        assertEquals(Arrays.asList("##21#"), dialled());

        app.startActivity(new Intent(app, LinphoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("FROM", "Notification").putExtra("STATUS", "APPROACHING").putExtra("LISTENTER", "Near home"));
        host.pump();
        // Close on an APPROACHING alert must dial nothing and leave Wi-Fi off, so the list still
        // holds one code.
        host.current().findViewById(R.id.alarm_close).performClick();
        host.pump();
        assertTrue(host.current() instanceof LinphoneActivity);
        assertEquals(Arrays.asList("##21#"), dialled());
        assertFalse(wm.isWifiEnabled());

        // no forward number stored: launch turns Wi-Fi on and forwards nothing
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("subscriber_forwarded_msisdn").commit();
        app.startActivity(new Intent(app, LinphoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("FROM", "Notification").putExtra("STATUS", "APPROACHING").putExtra("LISTENTER", "Near home"));
        host.pump();
        host.current().findViewById(R.id.alarm_launch).performClick();
        host.pump();
        assertTrue(wm.isWifiEnabled());
        // Still one code: with no stored number, launch dials nothing even though Wi-Fi comes on.
        assertEquals(Arrays.asList("##21#"), dialled());
    }
}
