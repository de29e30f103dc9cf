/*
 * Starts the app through LinphoneLauncherActivity, as a fresh launch would, and checks the first
 * screens of an already signed-up subscriber. It covers the Wi-Fi list and password dialog shown
 * without a connection, and the upgrade dialog when the server's minimum version is raised. It
 * also covers the menu that swaps fragments in R.id.fragmentContainer and marks its entry, and the
 * back key keeping that mark. Each test gets a new Host in setUp and closes it in tearDown.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelterel.wificalling.Host;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.SmcApplication;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private LinphoneActivity launch() {
        host.start(LinphoneLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        // The launcher hands over to LinphoneActivity after its start-up work, so this waits for
        // it rather than reading the first activity.
        host.waitFor(() -> host.current() instanceof LinphoneActivity);
        return (LinphoneActivity) host.current();
    }

    @Test
    public void wifiOffShowsTheNetworksAndLeavesOnceConnected() {
        host.signedUp("61230001");
        ((SmcApplication) host.app).setFirstCallForward(false);
        // No network name and id -1: the phone starts without Wi-Fi.
        host.wifi(null, null, -1);
        // Triples of name, security flags and signal: Home is secured, Cafe is open.
        host.scan("Home", "[WPA2-PSK-CCMP]", "-50", "Cafe", "", "-70");
        LinphoneActivity main = launch();

        assertTrue(host.screen().contains(main.getString(R.string.wifi_disconnected_msg)));
        assertTrue(host.screen().contains(main.getString(R.string.status_not_connected)));
        ListView list = (ListView) main.findViewById(R.id.wifi_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getCount()); // the pull header and two networks

        // The new scan with Office only shows up after the pull gesture below.
        host.scan("Home", "[WPA2-PSK-CCMP]", "-50", "Cafe", "", "-70", "Office", "", "-60");
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp and drag 290 px down the list: the pull that
        // refreshes it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300, 0));
        // Moves the main looper's clock 2 s forward so the refresh completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, list.getCount());

        list.performItemClick(list.getChildAt(1), 1, 1); // Home, secured
        assertTrue(host.screen().contains("[dialog]" + main.getString(R.string.pw_dialog_title)));
        EditText pw = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password);
        pw.setText("secret");
        // OK submits the password. The join itself is then played by host.wifi, since no real
        // network answers.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        host.wifi("Home", "aa:bb:cc:dd:ee:01", 5);
        host.waitFor(() -> host.screen().contains(main.getString(R.string.status_connected)));

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof DialerFragment);
    }

    @Test
    public void oldVersionIsAskedToUpgradeOnceADay() throws Exception {
        // Host.server is static and shared, so raising minVersion to 99 makes check_version.php
        // answer 532 to any version below it. The finally block restores 0 for later tests.
        Host.server.minVersion = 99;
        try {
            host.signedUp("61230002");
            host.wifi("Home", "aa:bb:cc:dd:ee:01", 1);
            LinphoneActivity main = launch();
            host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertTrue(host.screen().contains("[dialog]" + main.getString(R.string.message_532)));
            // There is no Later button, so the upgrade can't be put off.
            assertFalse(host.screen().contains(main.getString(R.string.later)));
            ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_btn).performClick();
            host.pump();
            // The click sends an intent to the store's details page out of the app, and
            // host.external records it.
            assertEquals("market://details?id=com.pelterel.wificalling", host.external.get(0).getDataString());

            // Closes and launches again within the day; the shown-dialog count must not grow.
            host.close();
            int shown = ShadowDialog.getShownDialogs().size();
            launch();
            // The real sleep and the pump give the version check time to answer before the dialogs
            // are counted again.
            Thread.sleep(300);
            host.pump();
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        } finally {
            Host.server.minVersion = 0;
        }
    }


    @Test
    public void menuSwitchesTheScreensAndMarksTheOneShown() {
        host.signedUp("61230003");
        ((SmcApplication) host.app).setFirstCallForward(false);
        host.wifi("Home", "aa:bb:cc:dd:ee:01", 1);
        LinphoneActivity main = launch();
        // The two arrays are parallel: clicking entries[k] must show screens[k] and leave
        // entries[k] as the only selected entry.
        int[] entries = {R.id.history, R.id.contacts, R.id.settings, R.id.dialer};
        Class<?>[] screens = {HistoryGroupFragment.class, ContactsFragment.class, SettingsFragment.class, DialerFragment.class};
        for (int k = 0; k < entries.length; k++) {
            main.findViewById(entries[k]).performClick();
            host.pump();
            assertTrue(screens[k].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)));
            for (int e : entries) {
                assertEquals(e == entries[k], main.findViewById(e).isSelected());
            }
        }
    }

    @Test
    public void wifiJoinedByItselfClosesTheNotConnectedDialog() {
        host.signedUp("61230004");
        ((SmcApplication) host.app).setFirstCallForward(false);
        host.wifi(null, null, -1);
        LinphoneActivity main = launch();
        // Without Wi-Fi the launch ends on the not-connected dialog, kept here to check it later.
        Dialog notConnected = ShadowDialog.getLatestDialog();
        assertTrue(host.screen().contains("[dialog]" + main.getString(R.string.wifi_not_connected_title)));

        // The phone joins with no tap in the app: the dialog closes and the dialer takes the
        // container.
        host.wifi("Home", "aa:bb:cc:dd:ee:01", 1);
        host.pump();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof DialerFragment);
        assertFalse(notConnected.isShowing());
    }

    @Test
    public void backMarksTheMenuEntryOfTheScreenShown() {
        host.signedUp("61230005");
        host.wifi("Home", "aa:bb:cc:dd:ee:01", 1);
        LinphoneActivity main = launch(); // the forwarding page, over the dialer
        assertTrue(main.findViewById(R.id.dialer).isSelected());
        // Back closes the forwarding page, and the dialer entry stays selected.
        main.onBackPressed();
        host.pump();
        assertTrue(main.findViewById(R.id.dialer).isSelected());

        main.findViewById(R.id.settings).performClick();
        for (int row : new int[] {4, 2}) { // plan, terms
            ((ViewGroup) main.findViewById(R.id.controls)).getChildAt(row).performClick();
            host.pump();
            assertTrue(main.findViewById(R.id.settings).isSelected());
            main.onBackPressed();
            host.pump();
        }
        assertTrue(main.findViewById(R.id.settings).isSelected());
        assertEquals(View.GONE, main.findViewById(R.id.status).getVisibility());
    }
}
