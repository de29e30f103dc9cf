/*
 * End-to-end Robolectric tests of the dialer and of calls, driven through the Host helper, which
 * starts activities, sets the Wi-Fi state, pumps the main looper and reports the current screen as
 * text. setUp registers a receiver that counts call-log update broadcasts, so each test can check
 * how many log changes were announced; tearDown closes the host. signedUp stores the sign-up
 * preferences, joins Wi-Fi and starts the main activity. The tap helpers find buttons by their
 * exact text anywhere in the current window and pump once after clicking. The tests check the
 * dialled address, the call screens, the stored call logs and the dialogs shown when a call cannot
 * be placed.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelterel.common.Common;
import com.pelterel.sipsdk.SipCallLogItem;
import com.pelterel.wificalling.Host;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.AddressText;
import com.pelterel.wificalling.ui.Digit;
import com.pelterel.wificalling.ui.SmcApplication;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private Host host;
    private SharedPreferences prefs;
    /**
     * Counts call-log update broadcasts received since setUp; each test starts from zero because
     * JUnit creates a new instance for each test.
     */
    private int logUpdates;

    @Before
    public void setUp() {
        host = new Host();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logUpdates++;
            }
        }, new IntentFilter(Common.CALL_LOG_UPDATE));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** What sign-up leaves (register flag, subscriber, SIP account), at home on Wi-Fi. */
    private LinphoneActivity signedUp(boolean forwardingShown) {
        host.app.getSharedPreferences("smcphone_pref", Context.MODE_PRIVATE).edit().putBoolean("register", true).commit();
        prefs.edit().putString(host.app.getString(R.string.subscriber_msisdn), "91234567")
                .putString(host.app.getString(R.string.subscriber_forwarded_msisdn), "35001234")
                .putString(host.app.getString(R.string.pref_username_key), "91234567")
                .putString(host.app.getString(R.string.pref_passwd_key), "pw")
                .putString(host.app.getString(R.string.pref_domain_key), "wcisip.operator.example").commit();
        ((SmcApplication) host.app).setFirstCallForward(!forwardingShown);
        // A connected home Wi-Fi network; doesNotCallWhenNotRegistered later replaces it with no
        // network.
        host.wifi("Home", "02:00:00:00:00:01", 1);
        LinphoneActivity a = host.start(LinphoneActivity.class, null);
        // Pumping lets start-up work on the main looper finish before the caller looks at the
        // screen.
        host.pump();
        return a;
    }

    /**
     * Depth-first search for the first Button whose text equals the given text exactly. It returns
     * null if there is none, so tapping a label that is not shown fails with a
     * NullPointerException.
     */
    private static View find(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    private View view(String text) {
        return find(host.current().getWindow().getDecorView(), text);
    }

    private void tap(String... texts) {
        // All texts are clicked in order and the looper is pumped only once, after the last click.
        for (String t : texts) view(t).performClick();
        host.pump();
    }

    private List<SipCallLogItem> stored() {
        // The tests read index 0 as the most recent call, as answersDeclinesAndMisses shows with
        // three calls.
        return LinphoneManager.getInstance().getCallLogStorage().getCalls();
    }

    @Test
    public void dialsWithTheKeys() {
        LinphoneActivity a = signedUp(true);
        AddressText address = (AddressText) a.findViewById(R.id.address);
        View erase = a.findViewById(R.id.erase);

        // Five taps give "9123#"; a single erase removes the last character and a long press
        // clears the field.
        tap("9", "1", "2", "3", "#");
        assertEquals("9123#", address.getText().toString());
        erase.performClick();
        assertEquals("9123", address.getText().toString());
        erase.performLongClick();
        assertEquals("", address.getText().toString());

        // A long press on the 0+ key enters a plus and a short tap enters 0, so this sequence
        // yields "+852*0".
        view("0+").performLongClick();
        tap("8", "5", "2", "*", "0+");
        assertEquals("+852*0", address.getText().toString());
        assertTrue(host.screen().contains("+852*0"));
        // no cursor in the field: erase takes the last character
        Selection.removeSelection(address.getText());
        erase.performClick();
        assertEquals("+852*", address.getText().toString());
    }

    @Test
    public void callsOutAndHangsUp() {
        LinphoneActivity a = signedUp(true);
        // After sign-up on Wi-Fi, calling is expected to be enabled.
        assertTrue(Common.enableCall);
        Core lc = LinphoneManager.getLc();

        tap("5", "5", "5", "1", "2", "3", "4", host.app.getString(R.string.dialer_call));
        assertTrue(host.current() instanceof InCallActivity);
        Call call = lc.getCurrentCall();
        // The dialled digits become a SIP address on the account's domain.
        assertEquals("sip:5551234@wcisip.operator.example", call.getRemoteAddress().asStringUriOnly());
        assertTrue(host.screen().contains("5551234 | Calling…"));
        // The other party answers, and the screen text changes from Calling to In call.
        call.remoteAccept();
        assertTrue(host.screen().contains("5551234 | In call"));

        tap("Keypad", "1", "#");
        // Digits pressed on the in-call keypad are sent as DTMF tones.
        assertEquals("1#", call.getSentDtmfs());
        View controls = host.current().findViewById(R.id.incall_controls);
        // After six idle seconds the call controls are expected to hide; a touch anywhere on the
        // screen shows them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, controls.getVisibility());
        host.current().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());

        tap("Hang up");
        assertTrue(host.current() instanceof LinphoneActivity);
        // The engine's log and the app's stored row must agree on an outgoing, successful call to
        // the dialled number, and exactly one broadcast must have been sent.
        CallLog log = lc.getCallLogs()[0];
        assertEquals(Call.Dir.Outgoing, log.getDir());
        assertEquals(Call.Status.Success, log.getStatus());
        SipCallLogItem item = stored().get(0);
        assertEquals("5551234", item.to);
        assertEquals(SipCallLogItem.CALL_DIRECTION_OUTGOING, item.direction);
        assertEquals(SipCallLogItem.CALLSTATUS_SUCCESS, item.status);
        assertEquals(1, logUpdates);

        // from the history: the dialer shows the address and calls it; the callee refuses
        a.setAddresGoToDialerAndCall("sip:5559876@wcisip.operator.example", null, null);
        host.pump();
        assertTrue(host.current() instanceof InCallActivity);
        lc.getCurrentCall().remoteDecline();
        host.pump();
        assertTrue(host.current() instanceof LinphoneActivity);
        // Back on the dialer, the address from the history stays in the field after the refusal;
        // the stored status is declined and a second broadcast has been sent.
        assertTrue(host.screen().contains("sip:5559876@wcisip.operator.example"));
        assertEquals(SipCallLogItem.CALLSTATUS_DECLINED, stored().get(0).status);
        assertEquals(2, logUpdates);
    }

    @Test
    public void doesNotCallWhenNotRegistered() {
        signedUp(true);
        // With no network, calling is expected to turn off.
        host.wifi(null, null, -1);
        host.pump();
        assertFalse(Common.enableCall);

        tap("1", "2", host.app.getString(R.string.dialer_call));
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
        // The screen text prefixes a dialog's content with [dialog], which is how these asserts
        // tell a dialog apart from the page.
        assertTrue(host.screen().contains("[dialog]" + host.app.getString(R.string.disconnected_notification)));

        ShadowDialog.getLatestDialog().dismiss();
        ((SmcApplication) host.app).setCallBoostStatus(false);
        // With call boost off, the call button shows a different dialog and still places no call.
        tap(host.app.getString(R.string.dialer_call));
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
        assertTrue(host.screen().contains("[dialog]Call Boost is now on."));
    }

    @Test
    public void answersDeclinesAndMisses() {
        signedUp(true);
        Core lc = LinphoneManager.getLc();

        // Three incoming calls follow: the first is answered, the second declined, and the third
        // is ended by the caller while it is still ringing, so it is stored as missed.
        Call call = lc.receiveCall("sip:61234567@wcisip.operator.example");
        host.pump();
        assertTrue(host.current() instanceof IncomingCallActivity);
        assertTrue(host.screen().contains("Incoming call | 61234567"));
        tap("Answer");
        assertTrue(host.current() instanceof InCallActivity);
        assertTrue(host.screen().contains("61234567 | In call"));
        call.remoteTerminate();
        host.pump();
        assertTrue(host.current() instanceof LinphoneActivity);

        lc.receiveCall("sip:62345678@wcisip.operator.example");
        host.pump();
        tap("Decline");
        assertTrue(host.current() instanceof LinphoneActivity);

        call = lc.receiveCall("sip:63456789@wcisip.operator.example");
        host.pump();
        assertTrue(host.current() instanceof IncomingCallActivity);
        call.remoteTerminate();
        host.pump();
        assertTrue(host.current() instanceof LinphoneActivity);

        // Three calls give three stored rows, newest first, and three broadcasts.
        List<SipCallLogItem> logs = stored();
        assertEquals(3, logs.size());
        assertEquals("63456789", logs.get(0).from);
        assertEquals(SipCallLogItem.CALLSTATUS_MISSED, logs.get(0).status);
        assertEquals(SipCallLogItem.CALLSTATUS_DECLINED, logs.get(1).status);
        assertEquals(SipCallLogItem.CALLSTATUS_SUCCESS, logs.get(2).status);
        assertEquals(SipCallLogItem.CALL_DIRECTION_INCOMING, logs.get(2).direction);
        assertEquals(3, logUpdates);

        // the 1901 service calls in as 19901...: stored under its 1901 number
        lc.receiveCall("sip:1990112345678@wcisip.operator.example");
        host.pump();
        tap("Decline");
        // One 9 after the leading 1 is dropped from the stored number, so 1990112345678 is stored
        // as 190112345678.
        assertEquals("190112345678", stored().get(0).from);
    }

    @Test
    public void showsCallForwardingOnceAndDialsItsCodes() {
        // signedUp(false) leaves the forwarding page to be shown on this start.
        LinphoneActivity a = signedUp(false);
        assertTrue(host.screen().contains("Forward your calls to Wi-Fi Calling"));
        assertFalse(((SmcApplication) host.app).getFirstCallForward());

        tap("Turn on");
        tap("Turn off");
        // Each button sends an outside ACTION_CALL intent, recorded in host.external: Turn on
        // dials a code that carries the forward number, and Turn off dials the cancel code.
        assertEquals(2, host.external.size());
        assertEquals(Intent.ACTION_CALL, host.external.get(0).getAction());
        assertEquals("**21*35001234#", host.external.get(0).getData().getSchemeSpecificPart());
        assertEquals("##21#", host.external.get(1).getData().getSchemeSpecificPart());
        prefs.edit().remove("subscriber_forwarded_msisdn").commit();
        tap("Turn on"); // no forward number: nothing is dialled
        assertEquals(2, host.external.size());

        // Back leaves the forwarding page for the dialer, and a fresh start of the activity must
        // not show the page again.
        a.onBackPressed();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof DialerFragment);
        a.finish();
        host.pump();
        host.start(LinphoneActivity.class, null);
        host.pump();
        assertFalse(host.screen().contains("Forward your calls"));
    }

    private static int digits(View v) {
        // Counts Digit views in the whole tree by recursing into every child of each group; the
        // tablet test expects exactly 12, so a keypad added twice would count 24.
        int n = v instanceof Digit ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += digits(((ViewGroup) v).getChildAt(i));
        return n;
    }

    @Test
    public void tabletPadsShowTheKeysOnce() {
        // The device model is set to the constant Common.SM_P605 before start; the test checks
        // that neither the dialer nor the in-call screen shows its keypad twice.
        ShadowBuild.setModel(Common.SM_P605);
        LinphoneActivity a = signedUp(true);
        assertEquals(12, digits(a.findViewById(R.id.numpad)));
        tap("5", "5", "5", host.app.getString(R.string.dialer_call));
        assertEquals(12, digits(host.current().findViewById(R.id.incall_numpad)));
    }

    @Test
    public void welcomesOnceAfterStartNowWithoutWifi() {
        // The start-now flag must be "true" before start for the welcome dialog to appear.
        prefs.edit().putString("first_time_startnow", "true").commit();
        LinphoneActivity a = signedUp(true);
        assertTrue(host.screen().contains("[dialog]Welcome to Wi-Fi Calling"));

        // the sign-up screen switches the language: the welcome is shown again in it
        a.saveLanguageSetting(1);
        DialerFragment.dismissThenReshowFirstTimeEnjoyDialog();
        assertTrue(host.screen().contains("[dialog]歡迎使用 Wi-Fi 通話"));
        Dialog d = ShadowDialog.getLatestDialog();
        // Pressing OK closes the dialog and stores "false", so the next start of the activity
        // shows no welcome.
        d.findViewById(R.id.error_ok_btn).performClick();
        assertFalse(d.isShowing());
        assertEquals("false", prefs.getString("first_time_startnow", ""));

        a.finish();
        host.pump();
        host.start(LinphoneActivity.class, null);
        host.pump();
        assertFalse(host.screen().contains("Welcome"));
    }
}
