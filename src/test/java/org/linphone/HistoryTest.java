/*
 * Robolectric tests that drive the call history screen of LinphoneActivity through its views and
 * check the rows, icons, colours, dialogs and the call logs held by the engine from
 * LinphoneManager.getLc(). Before every test, setUp signs up a number, sets up a Wi-Fi network and
 * starts the activity, and tearDown closes the host. The call helper produces dialled, answered or
 * missed calls and returns their log. The other helpers open the history tab, read a row's texts
 * and tap, long-press or confirm. Each UI action is followed by host.pump() so that posted work
 * runs before the assertions. Index 0 of the list is always a day header, so the first call group
 * sits at index 1.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.wificalling.Host;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.SmcApplication;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
// every row of the history on the screen
@Config(qualifiers = "h1000dp")
public class HistoryTest {
    private static final String A = "5551234", B = "6661234";
    private Host host;
    /**
     * restart() replaces both a and lc with the new activity and the engine fetched again, so
     * helpers read these fields on each use rather than keeping copies.
     */
    private LinphoneActivity a;
    private Core lc;

    @Before
    public void setUp() {
        host = new Host();
        host.signedUp("91234567");
        ((SmcApplication) host.app).setFirstCallForward(false);
        host.wifi("\"Home\"", "02:00:00:00:00:01", 1);
        a = host.start(LinphoneActivity.class, null);
        // Lets the activity finish its startup work before any test touches its views.
        host.pump();
        lc = LinphoneManager.getLc();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Dialled ('o'), or rung in by the engine stand-in and answered ('i') or missed ('m'). */
    private CallLog call(char kind, String number) {
        // Any kind other than 'o' goes to the incoming branch, and any kind other than 'i' is left
        // unanswered there, so it ends as a missed call.
        if (kind == 'o') {
            a.findViewById(R.id.dialer).performClick();
            ((TextView) a.findViewById(R.id.address)).setText(number);
            a.findViewById(R.id.call).performClick();
            host.pump();
            // The far end accepts, so the call is connected before it is ended.
            lc.getCurrentCall().remoteAccept();
        } else {
            lc.receiveCall("sip:" + number + "@" + host.app.getString(R.string.default_domain));
            host.pump();
            if (kind == 'i') host.current().findViewById(R.id.incoming_answer).performClick();
        }
        // Takes getCalls()[0], so exactly one call is expected to be active at this point.
        lc.getCalls()[0].remoteTerminate();
        host.pump();
        // Returns the first log, relying on the newest call being at index 0.
        return lc.getCallLogs()[0];
    }

    /** The engine stamps a call when it is made: this one was made days ago. */
    private static void daysAgo(CallLog log, int days) throws Exception {
        // The start stamp is written through reflection on the private mStartDate field.
        Field f = CallLog.class.getDeclaredField("mStartDate");
        f.setAccessible(true);
        // For days = 1 the shift is 1 * 24 * 3600 * 1000L = 86,400,000 ms, and for days = 3 it is
        // 259,200,000 ms.
        f.setLong(log, log.getStartDate() - days * 24 * 3600 * 1000L);
    }

    private ListView history() {
        // The tab is clicked again on every call so that the list reflects the calls made since
        // the last visit.
        a.findViewById(R.id.history).performClick();
        host.pump();
        return (ListView) a.findViewById(R.id.historyList);
    }

    /** The texts a row shows. */
    private static String row(ListView list, int i) {
        StringBuilder sb = new StringBuilder();
        texts(list.getChildAt(i), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // Empty texts are skipped so blank fields add no separator, giving rows such as "5551234 |
        // (2) | Unknown | 12:30 | ".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            // Recurses depth-first in child order, so the expected strings follow the layout's
            // view order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static int icon(ListView list, int i) {
        // The Robolectric shadow reports the resource id the drawable was created from, so it can
        // be compared with R.drawable ids.
        return shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static int nameColour(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.sipUri)).getCurrentTextColor();
    }

    private static String hhmm(CallLog log) {
        return new SimpleDateFormat("HH:mm").format(new Date(log.getStartDate()));
    }

    private void tap(ListView list, int i) {
        // Passes i as both position and id, which matches the child index only while the list is
        // scrolled to its top.
        list.performItemClick(list.getChildAt(i), i, i);
        host.pump();
    }

    private void longPress(ListView list, int i) {
        // Calls the listener directly without pumping, and the next confirm pumps after clicking
        // in the dialog this opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
    }

    private void confirm(int button) {
        // Always acts on the most recently shown dialog, so each confirm answers the dialog opened
        // by the step before it.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        host.pump();
    }

    @Test
    public void listsCallsGroupedByNameDayAndStatus() throws Exception {
        history();
        assertTrue(host.screen().contains("History | No calls"));

        // Calls merge into one row when they share number, day and missed-or-not status. Today
        // holds B in; A missed; and A out plus A in as "(2)". Yesterday holds the two missed B
        // calls. Three days ago holds the old A call under a dd/MM/yyyy header.
        CallLog old = call('o', A);
        daysAgo(old, 3);
        // Both missed B calls must be moved back a day so they land in the same day group.
        daysAgo(call('m', B), 1);
        CallLog missedB = call('m', B);
        daysAgo(missedB, 1);
        call('o', A);
        CallLog inA = call('i', A);
        CallLog missedA = call('m', A);
        CallLog inB = call('i', B);
        ListView list = history();

        // The eight rows are three day headers and five call groups.
        assertEquals(8, list.getChildCount());
        assertEquals("Today | ", row(list, 0));
        assertEquals(B + " | Unknown | " + hhmm(inB) + " | ", row(list, 1));
        assertEquals(A + " | Unknown | " + hhmm(missedA) + " | ", row(list, 2));
        // A group shows the time of its newest call, here inA rather than the earlier outgoing
        // call.
        assertEquals(A + " | (2) | Unknown | " + hhmm(inA) + " | ", row(list, 3));
        assertEquals("Yesterday | ", row(list, 4));
        assertEquals(B + " | (2) | Unknown | " + hhmm(missedB) + " | ", row(list, 5));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(old.getStartDate())) + " | ", row(list, 6));
        assertEquals(A + " | Unknown | " + hhmm(old) + " | ", row(list, 7));

        int red = a.getResources().getColor(R.color.red), white = 0xFFFFFFFF;
        // Names of missed groups are red and all the others are white.
        assertEquals(Arrays.asList(white, red, white, red, white),
                Arrays.asList(nameColour(list, 1), nameColour(list, 2), nameColour(list, 3), nameColour(list, 5), nameColour(list, 7)));
        // The icon follows the newest call of each group, so the merged A group shows the incoming
        // icon.
        assertEquals(Arrays.asList(R.drawable.ico_incomingcall, R.drawable.ico_incomingmissed, R.drawable.ico_incomingcall,
                R.drawable.ico_incomingmissed, R.drawable.ico_outgoingcall),
                Arrays.asList(icon(list, 1), icon(list, 2), icon(list, 3), icon(list, 5), icon(list, 7)));
    }

    @Test
    public void callsBack() {
        call('m', A);
        ListView list = history();
        // Row 1 is the missed A group, and tapping it calls A back.
        tap(list, 1);
        assertTrue(host.current() instanceof InCallActivity);
        assertEquals("sip:" + A + "@wcisip.operator.example", lc.getCurrentCall().getRemoteAddress().asStringUriOnly());
        lc.getCurrentCall().remoteTerminate();
        host.pump();

        // not registered, call boost off: the call-boost dialog and no call
        host.wifi(null, null, -1);
        host.pump();
        ((SmcApplication) host.app).setCallBoostStatus(false);
        list = history();
        tap(list, 1);
        // The tap only opens the dialog, so no engine call starts.
        assertTrue(host.screen().contains("[dialog]Call Boost is now on."));
        assertEquals(0, lc.getCallsNb());

        // still registered while the engine has no network: the phone app calls the number
        ShadowDialog.getLatestDialog().dismiss();
        // Common.enableCall is static, so it keeps this value for later code in the same process.
        Common.enableCall = true;
        tap(list, 1);
        // The newest intent the app sent outside itself.
        Intent phone = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, phone.getAction());
        assertEquals("tel:" + A, phone.getData().toString());
        assertEquals(0, lc.getCallsNb());
    }

    @Test
    public void deletesCalls() {
        call('o', A);
        CallLog inB = call('i', B);
        call('o', "7771234");
        CallLog missedA = call('m', A);
        call('o', B);
        call('i', A);
        ListView list = history();
        // Today | A in | B out | A missed | C out | B in | A out
        assertEquals(7, list.getChildCount());

        // Edit, tick B out and C out, Delete, confirm
        a.findViewById(R.id.recent_right_btn).performClick();
        host.pump();
        assertTrue(host.screen().contains("Cancel | History | Select all"));
        // Rows 2 and 4 are B out and C out.
        list.getChildAt(2).findViewById(R.id.selected_cb).performClick();
        list.getChildAt(4).findViewById(R.id.selected_cb).performClick();
        a.findViewById(R.id.recent_right_btn).performClick();
        assertTrue(host.screen().contains("[dialog]Delete the selected calls from the history?"));
        confirm(R.id.recent_ok_btn);
        // Six calls minus the two ticked leave four logs.
        assertEquals(4, lc.getCallLogs().length);
        assertFalse(host.screen().contains("7771234"));
        // After deleting, the screen is back in view mode.
        assertTrue(host.screen().contains("History | Edit"));
        assertEquals(5, list.getChildCount());

        // long press A missed: delete these calls
        longPress(list, 2);
        assertTrue(host.screen().contains("[dialog]" + A + " | Delete these calls | Delete all calls with this name"));
        // "Delete these calls" removes only the long-pressed group, which is the single missed A
        // call.
        confirm(R.id.delete_calllog_btn);
        assertTrue(host.screen().contains("[dialog]Delete these calls from the history?"));
        confirm(R.id.recent_ok_btn);
        assertFalse(Arrays.asList(lc.getCallLogs()).contains(missedA));
        assertEquals(4, list.getChildCount());

        // long press A in: delete all calls of A
        longPress(list, 1);
        confirm(R.id.delete_allcalllog_btn);
        confirm(R.id.recent_ok_btn);
        assertEquals(Arrays.asList(inB), Arrays.asList(lc.getCallLogs()));
        assertEquals(2, list.getChildCount());
        assertEquals(B + " | Unknown | " + hhmm(inB) + " | ", row(list, 1));

        // Edit, Select all, Delete, confirm
        a.findViewById(R.id.recent_right_btn).performClick();
        host.pump();
        a.findViewById(R.id.recent_right_btn).performClick();
        host.pump();
        a.findViewById(R.id.recent_right_btn).performClick();
        assertTrue(host.screen().contains("[dialog]Delete all calls from the history?"));
        confirm(R.id.recent_ok_btn);
        assertEquals(0, lc.getCallLogs().length);
        assertTrue(host.screen().contains("History | No calls"));
    }

    private static CheckBox box(ListView list, int i) {
        return (CheckBox) list.getChildAt(i).findViewById(R.id.selected_cb);
    }

    /** Scrolls to the end of the list and back to its top, so its rows are bound again. */
    private void scrollDownAndBack(ListView list) {
        // Moving to the last row and back makes the top rows bind again, so their ticks must come
        // from the stored selection and not from the reused checkbox view.
        list.setSelection(list.getCount() - 1);
        host.pump();
        list.setSelection(0);
        host.pump();
    }

    @Test
    @Config(qualifiers = "h400dp") // the list is longer than the screen
    public void editModeKeepsItsSelection() {
        // Eight outgoing calls alternating A and B never sit next to a call with the same number,
        // so each is its own group and row k shows logs[k-1].
        for (int i = 0; i < 8; i++) call('o', i % 2 == 0 ? A : B);
        ListView list = history();
        CallLog[] logs = lc.getCallLogs();

        // Edit, tick the first group: still ticked when scrolled back to; a long press deletes only its own group
        a.findViewById(R.id.recent_right_btn).performClick();
        host.pump();
        box(list, 1).performClick();
        scrollDownAndBack(list);
        assertTrue(box(list, 1).isChecked());
        // Row 2 is logs[1], which is deleted while row 1 stays ticked and untouched.
        longPress(list, 2);
        confirm(R.id.delete_calllog_btn);
        confirm(R.id.recent_ok_btn);
        assertEquals(7, lc.getCallLogs().length);
        assertFalse(Arrays.asList(lc.getCallLogs()).contains(logs[1]));

        // Edit, Select all, then a long press deletes only that group (two calls, now next to each other)
        a.findViewById(R.id.recent_right_btn).performClick();
        host.pump();
        a.findViewById(R.id.recent_right_btn).performClick();
        host.pump();
        // Removing logs[1] left the two B calls logs[0] and logs[2] next to each other as one
        // group, so this deletes two calls: 7 - 2 = 5.
        longPress(list, 1);
        confirm(R.id.delete_calllog_btn);
        confirm(R.id.recent_ok_btn);
        assertEquals(5, lc.getCallLogs().length);

        // a call comes in while a group is ticked: back in view mode with Edit
        a.findViewById(R.id.recent_right_btn).performClick();
        host.pump();
        box(list, 1).performClick();
        // A ticked row turns the right button into Delete.
        assertTrue(host.screen().contains("History | Delete"));
        CallLog missed = call('m', "7771234");
        // The screen text is passed as the failure message.
        assertTrue(host.screen(), host.screen().contains("History | Edit"));
        a.findViewById(R.id.recent_right_btn).performClick();
        host.pump();
        assertTrue(host.screen().contains("Cancel | History | Select all"));

        // Select all, untick the missed call, scroll: it stays unticked and is kept, all the others go
        a.findViewById(R.id.recent_right_btn).performClick();
        host.pump();
        // The new missed call is now the newest row, at index 1.
        box(list, 1).performClick();
        scrollDownAndBack(list);
        assertFalse(box(list, 1).isChecked());
        a.findViewById(R.id.recent_right_btn).performClick();
        confirm(R.id.recent_ok_btn);
        assertEquals(Arrays.asList(missed), Arrays.asList(lc.getCallLogs()));
    }

    /** The process ends and the app starts again from the launcher; the files stay. */
    private void restart() {
        host.close();
        // Starts again from the launcher with a MAIN intent, then waits until LinphoneActivity is
        // in front.
        host.start(LinphoneLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitFor(() -> host.current() instanceof LinphoneActivity);
        a = (LinphoneActivity) host.current();
        lc = LinphoneManager.getLc();
    }

    @Test
    public void keepsTheHistoryAcrossRestarts() {
        call('o', A);
        call('o', B);
        call('m', A);
        ListView list = history();
        // The rows before restart are the Today header, A missed, B out and A out.
        String rows = row(list, 0) + row(list, 1) + row(list, 2) + row(list, 3);
        assertEquals(4, list.getChildCount());

        restart();
        list = history();
        assertEquals(4, list.getChildCount());
        assertEquals(rows, row(list, 0) + row(list, 1) + row(list, 2) + row(list, 3));

        longPress(list, 2); // B out
        confirm(R.id.delete_calllog_btn);
        confirm(R.id.recent_ok_btn);
        restart();
        list = history();
        // The deleted B group stays gone after the restart.
        assertEquals(3, list.getChildCount());
        assertFalse(host.screen().contains(B));
    }

    @Test
    public void showsTheCallsOfAGroup() {
        CallLog outA = call('o', A);
        CallLog inA = call('i', A);
        call('m', B);
        ListView list = history();
        // Row 2 is the merged A group, because missed B is newer and sits at row 1.
        list.getChildAt(2).findViewById(R.id.detail).performClick();
        host.pump();
        String s = host.screen();
        // The detail view lists the group's calls newest first, each with its direction, day and
        // time and a 00:00 duration.
        assertTrue(s, s.contains(A + " | Incoming | Today " + hhmm(inA) + " | 00:00 | Outgoing | Today " + hhmm(outA) + " | 00:00 | "));
        assertFalse(s.contains(B));
    }
}
