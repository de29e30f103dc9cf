/*
 * Drives sign-up from LinphoneLauncherActivity through SubscriberActivity's steps against
 * Host.server: terms, mobile number, code, purchase or new-user web page, home Wi-Fi, location,
 * success page, then login on the main screen. The current step is the fragment in
 * R.id.fragmentContainer. The helpers launch, toNumber, toCode and toHomeWifi each call the
 * previous one, so a test starts at the step it needs. Web pages hand back to the app through a
 * BackToApp URL whose code parameter picks the outcome. The server's issued codes, paired access
 * points and last-seen requests show what the app sent.
 */
package com.pelterel.wificalling.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cdgw.CdgwServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.HttpParam;
import com.pelterel.wificalling.Host;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.utils.GeofenceUtils;

import java.security.Permission;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.DialerFragment;
import org.linphone.IncomingCallFragment;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LocationService;
import org.linphone.SettingsTermsConditionsFragment;
import org.linphone.WifiSignalListFragment;
import org.linphone.core.RegistrationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** Sign-up from the app's start (launcher, main screen, SubscriberActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * backToApp appends a code to this URL: "&code=PURCHASE_FAIL" returns to the number step,
     * "&code=PURCHASE_SUCCESS" goes on to the home Wi-Fi step, and an empty code returns from the
     * terms page.
     */
    private static final String BACK_TO_APP = "https://wap.carrier.example/2/servlet/ottAppEvent?type=BackToApp";
    private Host host;
    private WifiManager wm;

    @Before
    public void setUp() {
        host = new Host();
        wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // Ready SIM on operator "45400" for every test; mobileNumberIsCheckedThenSentForACode
        // switches the operator only for its first refused number.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        sim("45400");
        // Last known fix that the location step centres its marker on (22.3193 is asserted in
        // homeWifiIsJoinedLocatedAndPaired).
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.3193);
        fix.setLongitude(114.1694);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void termsMustBeAcceptedAndTheirPageReturns() {
        launch();
        click(R.id.btn_image);
        assertTrue(step() instanceof SubDescriptionFragment);

        // The first clickable span is the terms link (its page URL has code=tc); the privacy test
        // picks the span at the offset of the sub_desc_pp words instead.
        TextView terms = (TextView) view(R.id.sub_desc_tc_pp);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        host.pump();
        assertTrue(step() instanceof SettingsTermsConditionsFragment);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("code=tc"));
        backToApp("");
        assertTrue(step() instanceof SubDescriptionFragment);

        ((CheckBox) view(R.id.cb_btn)).setChecked(true);
        click(R.id.btn_image);
        assertTrue(host.screen().contains(text(R.string.sub_enter_mobile)));
    }

    @Test
    public void privacyPolicyWordsOpenItsPage() {
        launch();
        click(R.id.btn_image);
        TextView terms = (TextView) view(R.id.sub_desc_tc_pp);
        int at = terms.getText().toString().indexOf(text(R.string.sub_desc_pp));
        ((Spanned) terms.getText()).getSpans(at, at + 1, ClickableSpan.class)[0].onClick(terms);
        host.pump();
        assertTrue(step() instanceof SettingsTermsConditionsFragment);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("code=privacy"));
    }

    @Test
    public void mobileNumberIsCheckedThenSentForACode() {
        toNumber();
        // An empty number shows no dialog, while the malformed "31234567" shows the number-format
        // error dialog.
        click(R.id.btn_image);
        assertNull(ShadowDialog.getLatestDialog());
        enter(R.id.sub_msisdn, "31234567");
        assertTrue(host.screen().contains("[dialog]" + text(R.string.message_mobile_num_error)));
        ShadowDialog.getLatestDialog().dismiss();

        // Each pair is a number and the message OtherUsersMsgFragment must show. The first runs
        // with SIM "46000" and the loop restores "45400" after each, so the other three run on the
        // default operator.
        sim("46000");
        Object[][] others = {{"61234530", R.string.message_529}, {"51234567", R.string.message_529},
            {"51234568", R.string.message_530}, {"51234569", R.string.message_508}};
        for (Object[] o : others) {
            enter(R.id.sub_msisdn, (String) o[0]);
            host.waitFor(() -> step() instanceof OtherUsersMsgFragment);
            assertTrue(host.screen().contains(text((Integer) o[1])));
            click(R.id.register_back_btn);
            sim("45400");
        }
        // The refused number got no verification code from the server.
        assertNull(Host.server.lastCode("61234530"));
        enter(R.id.sub_msisdn, "61234531");
        host.waitFor(() -> step() instanceof VerifyMobileCodeFragment);
        assertTrue(host.screen().contains(text(R.string.sub_enter_ver_code)));
    }

    @Test
    public void codeIsCheckedThenRoutesBySlotsAndUserType() {
        toCode("51234573");
        enter(R.id.sub_ver_code, "x");
        // A wrong code shows the PIN error dialog; the real code, read from the server, then moves
        // on.
        host.waitFor(() -> host.screen().contains("[dialog]" + text(R.string.message_pin_error)));
        ShadowDialog.getLatestDialog().dismiss();
        enter(R.id.sub_ver_code, Host.server.lastCode("51234573"));
        // signed up before, no slot: the purchase page
        host.waitFor(() -> step() instanceof OTTPaymentFragment && !(step() instanceof LowPlanWebViewFragment));
        assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("?flow=F&sipID=51234573&basicSlot=0&lang=1"));
        assertEquals(View.VISIBLE, view(R.id.tab_title).getVisibility());
        // A failed purchase returns to the number step, where a second, new number continues in
        // the same activity.
        backToApp("&code=PURCHASE_FAIL");
        assertTrue(step() instanceof VerifyMobileNumberFragment);

        enter(R.id.sub_msisdn, "61234532");
        host.waitFor(() -> step() instanceof VerifyMobileCodeFragment);
        enter(R.id.sub_ver_code, Host.server.lastCode("61234532"));
        // a new user: the new-user page, whose success returns to the home Wi-Fi step
        host.waitFor(() -> step() instanceof LowPlanWebViewFragment);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("&msisdn=61234532&lang=1"));
        // Before its page returns, the new-user step has already stored an empty slot count of "3"
        // and the register flag.
        assertEquals("3", pref(R.string.subscriber_empty_slot));
        assertTrue(host.app.getSharedPreferences(SubscriberActivity.PREFER_NAME, SubscriberActivity.MODE).getBoolean("register", false));
        backToApp("&code=PURCHASE_SUCCESS");
        host.waitFor(() -> step() instanceof RegisterHomeWifiFragment);
        assertEquals("HIGH", pref(R.string.subscriber_plan_type));
    }

    @Test
    public void homeWifiIsJoinedLocatedAndPaired() {
        // Wi-Fi starts disabled, so the home Wi-Fi step first asks for it with a dialog.
        host.wifi(null, null, -1);
        wm.setWifiEnabled(false);
        toHomeWifi("61234533");
        assertTrue(host.screen().contains("[dialog]" + text(R.string.sub_req_wifi_disable_msg)));
        ShadowDialog.getLatestDialog().dismiss();

        // Wi-Fi on, not associated: no BSSID
        wm.setWifiEnabled(true);
        // An empty WifiInfo means no associated network, so the step lists scan results instead of
        // the current network.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        host.scan("Home", "[WPA2-PSK-CCMP][ESS]", "-50", "Cafe", "[ESS]", "-85");
        // Pausing and resuming the last activity makes the step read the scan results just set.
        host.activities.get(host.activities.size() - 1).pause().resume();
        ListView list = (ListView) view(R.id.wifi_list);
        // Lays out the rows so getChildAt returns them.
        shadowOf(list).populateItems();
        assertRow(list.getChildAt(0), "Home", R.drawable.wifilock_four);
        assertRow(list.getChildAt(1), "Cafe", R.drawable.wifi_signal_four); // Robolectric gives every network one level

        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog pw = ShadowDialog.getLatestDialog();
        // With an empty password the OK button leaves the dialog open.
        pw.findViewById(R.id.ok_button).performClick();
        assertTrue(pw.isShowing());
        ((TextView) pw.findViewById(R.id.password)).setText("secret");
        pw.findViewById(R.id.ok_button).performClick();
        // The network the dialog enabled; its key must be stored quoted, "\"secret\"".
        int netId = shadowOf(wm).getLastEnabledNetwork().first;
        assertEquals("\"secret\"", shadowOf(wm).getWifiConfiguration(netId).preSharedKey);
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:04", netId);
        // Connects to that network, then runs eight seconds of the main looper so the step can see
        // it.
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(host.screen().contains("Home | MAC address (BSSID) | AA:BB:CC:DD:EE:04"));

        GoogleMap map = locate();
        assertEquals(22.3193, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        // The "five_h" button redraws the single circle with a 500 m radius, later sent as
        // LocRadius "500".
        click(R.id.five_h);
        assertEquals(1, map.getCircles().size());
        assertEquals(500.0, map.getCircles().get(0).getRadius(), 0);

        // An access point already paired by another subscriber is refused with message 509;
        // roaming to a different BSSID of the same network lets pairing succeed.
        pairedByAnother("61234534", "AA:BB:CC:DD:EE:04");
        click(R.id.btn_image);
        host.waitFor(() -> host.screen().contains("[dialog]" + text(R.string.message_509)));
        ShadowDialog.getLatestDialog().dismiss();
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:07", netId); // roams to the network's other access point
        click(R.id.btn_image);
        host.waitFor(() -> step() instanceof RegisterSucFragment);
        // The server's stored pairing holds the connected BSSID, the network and location names,
        // the radius and the address the server derives from the fix.
        Map<String, String> ap = Host.server.aps("61234533").get(0);
        assertEquals("AA:BB:CC:DD:EE:07", ap.get("BSSID"));
        assertEquals("Home", ap.get("AP"));
        assertEquals("Home", ap.get("LocName"));
        assertEquals("500", ap.get("LocRadius"));
        assertEquals(CdgwServer.address(22.3193, 114.1694), ap.get("LocAddr"));
    }

    @Test
    public void startNowLogsInAndRegistersTheAccount() throws Exception {
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:05", 3);
        toHomeWifi("61234535");
        locate();
        click(R.id.btn_image);
        host.waitFor(() -> step() instanceof RegisterSucFragment);
        // Kept so its result code can be checked after it finishes.
        Activity sign = host.current();
        click(R.id.btn_image);
        host.waitFor(() -> host.current() instanceof LinphoneActivity);

        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertTrue(host.screen().contains(text(R.string.menu_dialer)));
        assertTrue(host.screen().contains(text(R.string.status_connected)));
        assertEquals("61234535", pref(R.string.pref_username_key));
        // The SIP account must be registered, and the server must have seen Reg and a KeepAlive
        // carrying the connected BSSID.
        assertEquals(RegistrationState.Ok, LinphoneManager.getLc().getDefaultProxyConfig().getState());
        assertNotNull(Host.server.lastSeen("61234535", "Reg"));
        host.waitFor(() -> Host.server.lastSeen("61234535", "KeepAlive") != null);
        assertEquals("AA:BB:CC:DD:EE:05", Host.server.lastSeen("61234535", "KeepAlive").get("BSSID"));
    }

    @Test
    public void startNowOffWifiLogsInOnceWifiIsBack() throws Exception {
        startNowOffWifi("61234536");
        // Off Wi-Fi, Start now lands on the Wi-Fi list with no Reg sent.
        assertTrue(shown() instanceof WifiSignalListFragment);
        assertTrue(host.screen(), host.screen().contains(text(R.string.status_not_connected)));
        assertNull(Host.server.lastSeen("61234536", "Reg"));

        // Rejoining the access point paired for this number ("…:36") makes the app log in without
        // another tap.
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:36", 3);
        host.waitFor(() -> host.current() instanceof LinphoneActivity && host.screen().contains(text(R.string.status_connected)));
        assertNotNull(Host.server.lastSeen("61234536", "Reg"));
        host.waitFor(() -> Host.server.lastSeen("61234536", "KeepAlive") != null);
        // Back leaves the forwarding page for the dialer, whose call must go to the number at the
        // SIP domain.
        assertTrue(shown() instanceof IncomingCallFragment); // the forwarding page, over the dialer
        host.current().onBackPressed();
        host.pump();
        assertTrue(shown() instanceof DialerFragment);
        ((TextView) view(R.id.address)).setText("5551234");
        click(R.id.call);
        assertEquals("sip:5551234@wcisip.operator.example", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().asStringUriOnly());
    }

    @Test
    public void startNowOffWifiLogsInAtTheNextStartOnWifi() throws Exception {
        startNowOffWifi("61234538");
        // Login happens at the next start on Wi-Fi; a second start then opens on the dialer
        // instead of the forwarding page.
        host.close();
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:38", 3);
        host.start(LinphoneLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitFor(() -> host.current() instanceof LinphoneActivity && host.screen().contains(text(R.string.status_connected)));
        assertTrue(shown() instanceof IncomingCallFragment);

        host.close();
        host.start(LinphoneLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitFor(() -> host.current() instanceof LinphoneActivity);
        assertTrue(shown() instanceof DialerFragment);
    }

    @Test
    public void startNowStoresAndWatchesEachHomeWifi() throws Exception {
        // signed up before on another phone: home at 22.3, the office 5 km north
        String token = Host.signUpOnServer("61234537").getToken();
        Host.pair("61234537", token, "AA:BB:CC:DD:EE:11", "Home", "Flat");
        Host.pair("61234537", token, "AA:BB:CC:DD:EE:12", "Office", "Office", 22.345);
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:11", 3);
        toCode("61234537");
        enter(R.id.sub_ver_code, Host.server.lastCode("61234537"));
        host.waitFor(() -> step() instanceof RegisterSucFragment);
        click(R.id.btn_image);
        host.waitFor(() -> host.current() instanceof LinphoneActivity);
        // Both pairings must come back as stored geofences, with LocationService running.
        assertEquals(2, GeofenceUtils.getGeofenceList(host.app).size());
        assertTrue(host.services.containsKey(LocationService.class.getName()));

        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 22.5 is outside both; 22.3225 is the midpoint, about 2.5 km from each, so no alert;
        // 22.301 is about 110 m from Home, so the alert names "Flat".
        host.fix(22.5, 114.17);
        host.fix(22.3225, 114.17); // between the two
        assertNull(shadowOf(nm).getNotification(6));
        host.fix(22.301, 114.17);
        assertEquals(host.app.getString(R.string.alarm_approach_pelterel_msg, "Flat", "Flat"),
                shadowOf(nm).getNotification(6).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void laterExitsTheApp() {
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:06", 3);
        toCode("51234572");
        enter(R.id.sub_ver_code, Host.server.lastCode("51234572"));
        // signed up before, with free slots: straight to the success page
        host.waitFor(() -> step() instanceof RegisterSucFragment);
        // Makes System.exit throw instead of ending the test JVM; the empty checkPermission lets
        // the finally block put the old manager back.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            view(R.id.btn_later).performClick();
            // Reached only if the click did not call System.exit.
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Later must finish both activities and store first_time_later as "true".
        assertTrue(host.current().isFinishing());
        assertTrue(LinphoneActivity.instance().isFinishing());
        assertEquals("true", pref(R.string.first_time_later));
    }

    @Test
    public void languageButtonRetextsTheStep() {
        launch();
        String english = host.screen();
        click(R.id.sub_lan);
        // The first tap switches to the other language; the second must restore the English screen
        // exactly.
        assertTrue(host.screen().startsWith("ENG | WiFi Calling | 透過家居 Wi-Fi"));
        click(R.id.sub_lan);
        assertEquals(english, host.screen());
    }

    /**
     * With no sign-up stored, the launcher ends on SubscriberActivity.
     */
    private void launch() {
        host.start(LinphoneLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitFor(() -> host.current() instanceof SubscriberActivity);
    }

    private void toNumber() {
        launch();
        ((CheckBox) view(R.id.cb_btn)).setChecked(true);
        click(R.id.btn_image);
    }

    private void toCode(String msisdn) {
        toNumber();
        enter(R.id.sub_msisdn, msisdn);
        host.waitFor(() -> step() instanceof VerifyMobileCodeFragment);
    }

    /** A new number through its code and the new-user page's success link. */
    private void toHomeWifi(String msisdn) {
        toCode(msisdn);
        enter(R.id.sub_ver_code, Host.server.lastCode(msisdn));
        host.waitFor(() -> step() instanceof LowPlanWebViewFragment);
        backToApp("&code=PURCHASE_SUCCESS");
        host.waitFor(() -> step() instanceof RegisterHomeWifiFragment);
    }

    /** Register now on the Wi-Fi values: the location step, its map once the address is in. */
    private GoogleMap locate() {
        click(R.id.btn_image);
        assertEquals("Home", ((TextView) view(R.id.location_name)).getText().toString());
        GoogleMap map = ((SupportMapFragment) step().getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        host.waitFor(() -> map.getCircles().size() == 1 && map.getMarkers().size() == 1);
        return map;
    }

    /** Another subscriber signs up and pairs the access point, through the server's API. */
    private void pairedByAnother(String msisdn, String bssid) {
        try {
            // Calls the server's API directly: setup issues a code, verification with it returns a
            // token, and pairing uses that token.
            SubscriberHttpApi api = new SubscriberHttpApi("", "");
            HttpParam p = new HttpParam();
            p.setId(msisdn);
            api.subscriberSetup(p);
            p.setCode(Host.server.lastCode(msisdn));
            p.setToken(api.subscriberVerifyWithImei(p).getToken());
            p.setBssid(bssid);
            api.subscriberPairing(p);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void sim(String operator) {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    private void assertRow(View row, String name, int signal) {
        assertEquals(name, ((TextView) row.findViewById(R.id.wifi_name)).getText().toString());
        // Compares the resource id the row's drawable was created from.
        assertEquals(signal, shadowOf(((ImageView) row.findViewById(R.id.wifi_signal)).getDrawable()).getCreatedFromResId());
    }

    private void backToApp(String code) {
        WebView w = webView();
        // Calls the page's WebViewClient as a tapped link would, then pumps so the step change
        // runs.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, BACK_TO_APP + code);
        host.pump();
    }

    private WebView webView() {
        return find(host.current().getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first WebView under v, or null if there is none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /**
     * Signs msisdn up on Wi-Fi "Home" (its access point ends with the number's last two digits),
     * which is lost on the success page before "Start now".
     */
    private void startNowOffWifi(String msisdn) throws Exception {
        // For "61234536", substring(6) is "36", so both the pairing and the connection use BSSID
        // …:36; Wi-Fi is then dropped on the success page.
        Host.pair(msisdn, Host.signUpOnServer(msisdn).getToken(), "AA:BB:CC:DD:EE:" + msisdn.substring(6), "Home", "Flat");
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:" + msisdn.substring(6), 3);
        toCode(msisdn);
        enter(R.id.sub_ver_code, Host.server.lastCode(msisdn));
        host.waitFor(() -> step() instanceof RegisterSucFragment);
        host.wifi(null, null, -1);
        click(R.id.btn_image);
    }

    /** The page of the main screen. */
    private Fragment shown() {
        return ((LinphoneActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Casts the current activity, so it throws if SubscriberActivity is not on top.
     */
    private Fragment step() {
        return ((SubscriberActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private View view(int id) {
        return host.current().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        host.pump();
    }

    /** Types into the field, then taps the step's button. */
    private void enter(int field, String value) {
        ((TextView) view(field)).setText(value);
        // Types the value, then clicks the step's button.
        click(R.id.btn_image);
    }

    private String text(int id) {
        return host.app.getString(id);
    }

    private String pref(int key) {
        // Returns null when the preference is absent.
        return PreferenceManager.getDefaultSharedPreferences(host.app).getString(text(key), null);
    }
}
