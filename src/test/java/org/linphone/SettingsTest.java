/*
 * Drives the settings screens of LinphoneActivity under Robolectric against the subscriber server
 * that Host.server holds. Each test signs a number up through Host and may pair access points
 * directly on the server. It then writes the sign-up into preferences, starts LinphoneActivity and
 * opens Settings. Helpers find the page through the fragment in R.id.fragmentContainer and find
 * rows by their exact text. Results are checked three ways: the text from Host.screen, the access
 * points the server stores, and the geofences the app saved. tearDown closes Host and resets the
 * wizard's static fields, so one test's wizard choices don't carry into the next.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.HttpParam;
import com.pelterel.wificalling.Host;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.location.geofence.utils.GeofenceUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings jobs, run from the main screen's settings entry against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * First number for signUp(null) and serverRefusals, used as 69000000 + seq: with seq at 1234
     * the next number is 69001234. It is taken from the clock so that runs made one after another
     * mostly get different numbers.
     */
    private static int seq = (int) (System.nanoTime() % 5000);
    /**
     * JUnit 4 creates a new SettingsTest for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * The signed-up number and the token the server gave it. openSettings writes both into
     * preferences, and the last test replaces the token before that.
     */
    private String msisdn, token;

    @After
    public void tearDown() {
        host.close();
        // the wizard's process-wide statics, gone with the process as Host.close clears others
        SettingsAddHomeWiFiFragment.geofence = null;
        SettingsAddHomeWiFiFragment.radius = 300;
    }

    /** Signs up a number on the server (one with slots given, else a new operator number); the phone is on Wi-Fi. */
    private void signUp(String number) throws Exception {
        msisdn = number != null ? number : String.valueOf(69000000 + seq++);
        // The token matters because the server answers 503 on bssid_list.php, bssid_pairing.php
        // and its other authorised endpoints when the token doesn't match the stored one.
        token = Host.signUpOnServer(msisdn).getToken();
        host.wifi("Home", "aa:bb:cc:dd:ee:01", 1);
    }

    /** An access point's MAC of this test's subscriber. */
    private String mac(int i) {
        // Built from the number's last four digits, so different subscribers pair different BSSIDs
        // and don't hit the server's 509 for a BSSID another subscriber holds. For 51234574 and i
        // = 3 this gives AA:BB:45:74:EE:03. i must be a single digit to keep the last byte two
        // characters long.
        return "AA:BB:" + msisdn.substring(4, 6) + ":" + msisdn.substring(6) + ":EE:0" + i;
    }

    /** The main screen of the signed-up subscriber, then its settings entry. */
    private void openSettings() {
        // commit, not apply, writes the register flag, number and token before it returns, so they
        // are in place when LinphoneActivity starts a few lines below.
        host.app.getSharedPreferences("smcphone_pref", Context.MODE_PRIVATE).edit().putBoolean("register", true).commit();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("subscriber_msisdn", msisdn)
                .putString("subscriber_token", token).commit();
        host.start(LinphoneActivity.class, new Intent(Intent.ACTION_MAIN));
        host.pump();
        click(R.id.settings);
    }

    private void openHomeWiFi() {
        tap("Home Wi-Fi");
        // The Home Wi-Fi page appears only after the app has the list from the server; a refused
        // list leaves SettingsFragment in place, as the last test shows. So this waits for the
        // page rather than checking right after the tap.
        host.waitFor(() -> page() instanceof SettingsHomeWiFiFragment);
    }

    private Fragment page() {
        // The cast means callers must be on LinphoneActivity; on any other activity this throws
        // ClassCastException.
        return ((LinphoneActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private View view(int id) {
        return host.current().findViewById(id);
    }

    private void click(int id) {
        // performClick runs the listener directly, and host.pump() follows every click so callers
        // read the screen only after it.
        view(id).performClick();
        host.pump();
    }

    /** Taps the shown row holding that text. */
    private void tap(String text) {
        // Searches the whole window, menu included. When no view shows exactly that text, the test
        // fails with the current screen text as its message.
        View v = find(host.current().getWindow().getDecorView(), text);
        assertTrue(host.screen(), v != null);
        // A label is often a plain TextView inside a clickable row, so this climbs to the nearest
        // ancestor that has a click listener. If none has one up to the top of the tree, the loop
        // ends in an exception.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        host.pump();
    }

    /** The view showing text, or with text null the WebView. */
    private static View find(View v, String text) {
        // Depth-first, parent before children, and the first match wins. The text must equal the
        // whole label, and with text null the first WebView found is returned, whatever it shows.
        if (text == null ? v instanceof WebView : v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // The instanceof check in the loop condition makes leaf views skip the loop entirely.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The add wizard from its first page: Register, pick the network (the phone joins it as
     * Android would, 8 s later the wizard checks), its values, the location page with the radius
     * picked, register. Returns the map the location was drawn on.
     */
    private GoogleMap runWizard(String ssid, String bssid, int radiusButton) {
        // Scan results come as triples of name, security flags and signal level. Empty flags make
        // this an open network, unlike the secured network in StartTest that brings up a password
        // dialog.
        host.scan(ssid, "", "-55");
        assertTrue(host.screen().contains("tap Register"));
        click(R.id.btn_image);
        ListView list = (ListView) view(R.id.wifi_list);
        // Robolectric doesn't lay out the ListView, so populateItems builds its row views; without
        // it getChildAt(0) is null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        WifiManager wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // Joins with the network id the app last enabled through WifiManager, so the connection is
        // the one the wizard asked for.
        host.wifi(ssid, bssid, shadowOf(wm).getLastEnabledNetwork().first);
        // Moves the main looper's clock 8 s forward, so the wizard's delayed check runs at once
        // instead of after real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        host.pump();
        // The wizard shows the BSSID upper-cased even though it was given in lower case.
        assertTrue(host.screen().contains(bssid.toUpperCase() + " | Location name | " + ssid));
        return locateAndRegister(radiusButton);
    }

    private GoogleMap locateAndRegister(int radiusButton) {
        click(R.id.btn_image);
        GoogleMap map = ((SupportMapFragment) page().getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // Waiting for a circle makes sure the location has been drawn on the map before a radius
        // is picked.
        host.waitFor(() -> !map.getCircles().isEmpty());
        click(radiusButton);
        // The same bottom button that moved through the earlier pages now registers the network.
        click(R.id.btn_image);
        // the list (its OK button) or the wizard's refusal page (OK)
        host.waitFor(() -> host.screen().contains(" | OK | "));
        return map;
    }

    private void fix(double lat, double lng) {
        // A network-provider location stamped with the current time. Tests push it before opening
        // Home Wi-Fi so the location page finds a known position; serverRefusals skips it and
        // checks the listeners the page registers instead.
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
    }

    private String geofences() {
        // String.valueOf turns a null list into "null", so the contains checks fail instead of
        // throwing. Each entry reads like "Place 5 (Net5 BSSID) 22.3,114.17 r=300.0".
        return String.valueOf(GeofenceUtils.getGeofenceList(host.app));
    }

    @Test
    public void homeWiFiListComesFromTheServerAndFiveDimTheAddButton() throws Exception {
        // A number with slots given by the server's number list; the five pairs below fill every
        // slot.
        signUp("51234574");
        for (int i = 1; i <= 5; i++) {
            Host.pair(msisdn, token, mac(i), "Net" + i, "Place " + i);
        }
        openSettings();
        openHomeWiFi();

        String screen = host.screen();
        assertTrue(screen, screen.contains("Place 1 | Place 2 | Place 3 | Place 4 | Place 5 | "));
        assertTrue(screen, screen.contains("Wi-Fi name (SSID) | Net3 | MAC address (BSSID) | " + mac(3) + " | "));
        assertEquals("300", LinphoneActivity.instance().getBssidList().get(0).getLocRadius());
        View add = view(R.id.add_new_wifi_btn);
        // With every slot used, the add button has no click listener at all and turns grey
        // (0xFFBDBDBD), so a tap on it does nothing.
        assertFalse(add.hasOnClickListeners());
        assertEquals(0xFFBDBDBD, ((ColorDrawable) add.getBackground()).getColor());
        assertTrue(geofences(), geofences().contains("Place 5 (Net5 " + mac(5) + ") 22.3,114.17 r=300.0"));
    }

    @Test
    public void detailRenamesAndSetsRadiusOnTheServer() throws Exception {
        signUp(null);
        Host.pair(msisdn, token, mac(1), "Net1", "Flat");
        Host.pair(msisdn, token, mac(2), "Net2", "Office");
        openSettings();
        openHomeWiFi();
        tap("Office");
        assertTrue(host.screen().contains("Office | Wi-Fi name (SSID) | Net2 | MAC address (BSSID) | " + mac(2)));
        // The Settings menu entry stays marked while a sub-page of settings is shown.
        assertTrue(view(R.id.settings).isSelected());

        ((TextView) view(R.id.locName_view)).setText("Study");
        click(R.id.detail_five_h);
        click(R.id.wifi_detail_change_done);
        host.waitFor(() -> page() instanceof SettingsHomeWiFiFragment);

        // Index 1 is Office because the server keeps access points in the order they were paired.
        Map<String, String> ap = Host.server.aps(msisdn).get(1);
        assertEquals("Study", ap.get("LocName"));
        assertEquals("500.0", ap.get("LocRadius"));
        assertTrue(host.screen().contains("Flat | Study | "));
        assertTrue(geofences(), geofences().contains("Study (Net2 " + mac(2) + ") 22.3,114.17 r=500.0"));
    }

    @Test
    public void removeDropsItFromServerListAndGeofences() throws Exception {
        signUp(null);
        Host.pair(msisdn, token, mac(1), "Net1", "Flat");
        Host.pair(msisdn, token, mac(2), "Net2", "Office");
        openSettings();
        openHomeWiFi();
        // Checked before removal, so the later absence shows that removal dropped the geofence
        // too.
        assertTrue(geofences().contains("Office"));
        tap("Office");
        click(R.id.remove_wifi_btn);
        host.waitFor(() -> page() instanceof SettingsHomeWiFiFragment);

        List<Map<String, String>> aps = Host.server.aps(msisdn);
        assertEquals(1, aps.size());
        assertEquals("Flat", aps.get(0).get("LocName"));
        assertFalse(host.screen().contains("Office"));
        assertFalse(host.screen().contains("Net2"));
        assertTrue(geofences().contains("Flat"));
        assertFalse(geofences().contains("Office"));
        // Back from the list goes to the settings page.
        host.current().onBackPressed();
        host.pump();
        assertTrue(page() instanceof SettingsFragment);
    }

    @Test
    public void addWizardPairsTheNetworkAndFlagsItNew() throws Exception {
        signUp(null);
        openSettings();
        // 22.28 is below the server's 22.29 boundary, so its geocoding places the address in Hong
        // Kong Island, which LocAddr is checked for below.
        fix(22.28, 114.16);
        openHomeWiFi();
        click(R.id.add_new_wifi_btn);
        host.waitFor(() -> page() instanceof SettingsAddHomeWiFiFragment);
        assertTrue(view(R.id.settings).isSelected());

        // The lower-case BSSID is deliberate: the server upper-cases BSSID, giving the
        // 02:00:00:00:00:AA checked below.
        GoogleMap map = runWizard("Office", "02:00:00:00:00:aa", R.id.five_h);
        // The camera centres on the pushed position, and the circle's 500 m comes from five_h.
        assertEquals(22.28, map.getCameraTarget().latitude, 1e-4);
        assertEquals(500, map.getCircles().get(0).getRadius(), 0);
        assertEquals(1, map.getMarkers().size());
        host.waitFor(() -> page() instanceof SettingsHomeWiFiFragment);

        Map<String, String> ap = Host.server.aps(msisdn).get(0);
        assertEquals("02:00:00:00:00:AA", ap.get("BSSID"));
        assertEquals("Office", ap.get("AP"));
        assertEquals("Office", ap.get("LocName"));
        assertEquals("500.0", ap.get("LocRadius"));
        assertTrue(ap.get("LocAddr").endsWith("Hong Kong Island, Hong Kong"));
        assertTrue(host.screen(), host.screen().contains("Your home Wi-Fi has been added. | Office | Wi-Fi name (SSID) | Office | NEW | "));
        assertTrue(geofences().contains("Office (Office 02:00:00:00:00:AA) 22.28"));
        assertTrue(host.services.containsKey(LocationService.class.getName()));
    }

    @Test
    public void serverRefusalsShowTheirPages() throws Exception {
        // Another subscriber pairs 02:00:00:00:00:BB first, so this test's attempt on the same
        // BSSID (given in lower case and upper-cased by the server) gets 509.
        String other = String.valueOf(69000000 + seq++);
        Host.pair(other, Host.signUpOnServer(other).getToken(), "02:00:00:00:00:BB", "Theirs", "Next door");
        signUp(null);
        // A new operator number gets 3 slots on this server, so these three pairs leave none free
        // and the second attempt gets 510.
        for (int i = 1; i <= 3; i++) {
            Host.pair(msisdn, token, mac(i), "Net" + i, "Place " + i);
        }
        openSettings();
        openHomeWiFi();
        click(R.id.add_new_wifi_btn);
        host.waitFor(() -> page() instanceof SettingsAddHomeWiFiFragment);
        runWizard("Theirs", "02:00:00:00:00:bb", R.id.three_h);
        assertTrue(host.screen(), host.screen().contains("it is already registered by another subscriber. | OK | "));

        // OK on the refusal page returns to settings, not to the Home Wi-Fi list.
        click(R.id.btn_image);
        assertTrue(page() instanceof SettingsFragment);
        // with no fix kept, the location page asked for updates: they end with the page
        for (LocationListener l : shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners()) {
            // Anonymous and inner classes of the fragment have names that start with its class
            // name, so this catches any listener the page left registered.
            assertFalse(l.getClass().getName().startsWith(SettingsAddHomeWiFiFragment.class.getName()));
        }
        openHomeWiFi();
        click(R.id.add_new_wifi_btn);
        host.waitFor(() -> page() instanceof SettingsAddHomeWiFiFragment);
        runWizard("Cafe", "02:00:00:00:00:cc", R.id.three_h);
        assertTrue(host.screen(), host.screen().contains("you have no free home Wi-Fi slot. | OK | "));
        // Neither refusal stored anything: the server still holds only the three pairs.
        assertEquals(3, Host.server.aps(msisdn).size());
    }

    @Test
    public void changeWifiFromDetailKeepsTheCredID() throws Exception {
        signUp(null);
        Host.pair(msisdn, token, mac(1), "Old", "Flat");
        // credID is the server's key for a pairing. bssid_pairing.php called with a credID updates
        // that entry instead of adding a new one.
        String credID = Host.server.aps(msisdn).get(0).get("credID");
        // The phone moves to the network New before settings open. change_new_wifi_btn then offers
        // the network the phone is on now.
        host.wifi("New", "aa:bb:cc:dd:ee:22", 3);
        openSettings();
        fix(22.4, 114.1);
        openHomeWiFi();
        tap("Flat");
        click(R.id.change_new_wifi_btn);
        assertTrue(host.screen().contains("New | MAC address (BSSID) | AA:BB:CC:DD:EE:22 | Location name | Flat | Confirm"));

        locateAndRegister(R.id.eight_h);
        host.waitFor(() -> page() instanceof SettingsHomeWiFiFragment);
        List<Map<String, String>> aps = Host.server.aps(msisdn);
        assertEquals(1, aps.size());
        // The same credID and a single entry show that the pairing was changed in place, with
        // BSSID and radius (800 from eight_h) replaced.
        assertEquals(credID, aps.get(0).get("credID"));
        assertEquals("AA:BB:CC:DD:EE:22", aps.get(0).get("BSSID"));
        assertEquals("Flat", aps.get(0).get("LocName"));
        assertEquals("800.0", aps.get(0).get("LocRadius"));
        assertTrue(host.screen().contains("Flat | Wi-Fi name (SSID) | New | NEW | "));
    }

    @Test
    public void languageTickMovesAndTheAppSwitches() throws Exception {
        signUp(null);
        openSettings();
        tap("Language");
        assertTrue(host.screen().startsWith("Language | English | 繁體中文 | 简体中文 | "));

        // Picking a row moves the tick, which is R.id.detail made visible on the picked row only,
        // and relabels the whole app at once, menu included.
        tap("繁體中文");
        ViewGroup rows = (ViewGroup) view(R.id.controls);
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.detail).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.detail).getVisibility());
        assertTrue(host.screen(), host.screen().startsWith("語言 | English | 繁體中文 | 简体中文 | 撥號 | 通話記錄 | 聯絡人 | 設定 | "));
        click(R.id.settings);
        assertTrue(host.screen().startsWith("設定 | 家居 Wi-Fi | 語言 | 條款及細則 | 私隱政策 | "));
        // The stored value, 1, matches the position of the picked row, which comes right after
        // English.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("pref_language_key", 0));
    }

    @Test
    public void termsPrivacyPlanAndWifiListPagesOpen() throws Exception {
        signUp(null);
        openSettings();
        tap("Terms and Conditions");
        WebView web = (WebView) find(host.current().getWindow().getDecorView(), null);
        assertEquals("https://wap.operator.example/2/wmc/jsp/voip/voip_purchase_info.jsp?code=tc&lang=1", shadowOf(web).getLastLoadedUrl());
        // Called as the WebView would call it on a link. For the privacy page, the client loads
        // the URL in the same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://wap.operator.example/2/wmc/jsp/voip/voip_purchase_info.jsp?code=privacy");
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("code=privacy"));
        // An ottAppEvent link of type BackToApp leaves the web page and returns to settings.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://wap.operator.example/servlet/ottAppEvent?type=BackToApp");
        host.pump();
        assertTrue(page() instanceof SettingsFragment);

        tap("Privacy Policy");
        web = (WebView) find(host.current().getWindow().getDecorView(), null);
        assertEquals("https://wap.operator.example/2/wmc/jsp/voip/voip_purchase_info.jsp?code=privacy&lang=1", shadowOf(web).getLastLoadedUrl());
        host.current().onBackPressed();
        host.pump();
        tap("Plan");
        assertTrue(host.screen().startsWith("Plan | Your plan: Wi-Fi Calling on up to 5 home Wi-Fi networks."));
        host.current().onBackPressed();
        host.pump();
        tap("Wi-Fi networks");
        assertTrue(page() instanceof SettingWiFiListFragment);
        assertTrue(host.screen().startsWith("‹ Settings | Wi-Fi networks | "));
    }

    @Test
    public void refusedListShowsTheServerMessageAndStaysOnSettings() throws Exception {
        signUp(null);
        // A token the server doesn't hold, so every authorised endpoint answers 503 to it.
        token = "stale";
        openSettings();
        // tap rather than openHomeWiFi, because the Home Wi-Fi page never comes and that wait
        // would not end.
        tap("Home Wi-Fi");
        host.waitFor(() -> host.screen().contains("Your sign-up has expired. Please sign up again."));
        assertTrue(page() instanceof SettingsFragment);
    }
}
