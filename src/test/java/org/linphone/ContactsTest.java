/*
 * Robolectric tests of the in-app contacts: the list, search, the contact page, the editor, the
 * photo and delete, each checked against the device's contacts provider. setUp prepares the host's
 * contacts and media, signs up a subscriber, marks the forwarding page as already seen, joins home
 * Wi-Fi and starts the main activity. The helpers write contacts straight into the provider as
 * another app would, read provider rows back as slash-joined strings, and drive the UI by view id
 * with a looper pump after each action. Each test opens the contacts tab, acts through the screen,
 * and asserts both the rendered text and the provider rows. Native graphics mode is set so that
 * the editor can decode the cropped photo from a file.
 */
package org.linphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelterel.wificalling.Host;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.SmcApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Native graphics: the editor reads the cropped photo with ImageDecoder, which legacy graphics can't do from a file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {
    private Host host;
    /**
     * The running main activity; contactPageCallsTheTappedNumber replaces it after a restart,
     * because view() looks up ids only in this activity.
     */
    private LinphoneActivity act;

    @Before
    public void setUp() {
        host = new Host();
        host.contactsAndMedia();
        host.signedUp("91234567");
        ((SmcApplication) host.app).setFirstCallForward(false);
        host.wifi("\"Home\"", "aa:bb:cc:dd:ee:01", 1);
        act = host.start(LinphoneActivity.class, new Intent(host.app, LinphoneActivity.class));
        host.pump();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Puts a contact in the phone's address book as another app would; numbers are type, number pairs. */
    private long contact(String given, String family, Object... numbers) {
        // An empty raw contact is inserted first; its id, parsed from the returned URI, ties the
        // name rows and phone rows to it.
        long raw = ContentUris.parseId(host.app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        insert(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family);
        // numbers is read in type and number pairs, so an odd length throws on the missing number;
        // passing no numbers gives a contact with a name only.
        for (int i = 0; i < numbers.length; i += 2) {
            insert(raw, Phone.CONTENT_ITEM_TYPE, Phone.TYPE, numbers[i], Phone.NUMBER, numbers[i + 1]);
        }
        return raw;
    }

    private void insert(long raw, String mimetype, Object... kv) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mimetype);
        // Values are stored as strings, and a null value stays null, so a missing family name is
        // stored as a null column rather than the text "null".
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], kv[i + 1] == null ? null : kv[i + 1].toString());
        host.app.getContentResolver().insert(Data.CONTENT_URI, v);
    }

    /** The provider's rows of a kind, as "data1/data2/data3" per row. */
    private String rows(String mimetype) {
        // Rows are ordered by row id, so they come back in insertion order; a null column prints
        // as "null", as in null/Carol/Wong.
        Cursor c = host.app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1, Data.DATA2, Data.DATA3 },
                Data.MIMETYPE + "=?", new String[] { mimetype }, Data._ID);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append('/').append(c.getString(1)).append('/').append(c.getString(2)).append(';');
        c.close();
        return sb.toString();
    }

    private View view(int id) {
        return act.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        host.pump();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        host.pump();
    }

    /** The rows of the contacts list, when it shows. */
    private String listed() {
        ListView list = (ListView) view(R.id.contactsList);
        StringBuilder sb = new StringBuilder();
        // Header rows come back as Contact items too, which is why letters such as A appear among
        // the names. A list that is not visible yields an empty string, so tests can assert that
        // nothing is listed.
        for (int i = 0; i < list.getCount(); i++) sb.append(((Contact) list.getItemAtPosition(i)).getName()).append(" | ");
        return list.getVisibility() == View.VISIBLE ? sb.toString() : "";
    }

    private void openContacts() {
        click(R.id.contacts);
    }

    /** Taps the list row showing the name. */
    private void tapRow(String name) {
        ListView list = (ListView) view(R.id.contactsList);
        // Only rows laid out on screen are children of the list, so the name must be visible
        // without scrolling; the click goes to the row's name_view, not to the row itself.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (tv.getText().toString().equals(name)) {
                list.getChildAt(i).findViewById(R.id.name_view).performClick();
                host.pump();
                return;
            }
        }
        // The failure message carries the whole screen text, to show what was listed instead.
        throw new AssertionError(name + " not listed: " + host.screen());
    }

    /** Picks a type for the number row at index through the type picker and confirms it. */
    private void pickType(int row, int typeId) {
        ViewGroup controls = (ViewGroup) view(R.id.controls);
        // Opens the type picker of that row; the radio group and its OK button are then looked up
        // in the activity.
        controls.getChildAt(row).findViewById(R.id.numbertype_select).performClick();
        ((RadioGroup) view(R.id.numtype_rg)).check(typeId);
        click(R.id.ok);
    }

    private EditText number(int row) {
        // The row index counts children of the controls container, one child per number row.
        return (EditText) ((ViewGroup) view(R.id.controls)).getChildAt(row).findViewById(R.id.numoraddr);
    }

    @Test
    public void listsContactsUnderLetterHeadersWithIndex() {
        openContacts();
        // Passing the screen text as the assert message shows the whole screen if the assert
        // fails.
        assertTrue(host.screen(), host.screen().contains("No contacts"));

        // The contacts mix letter case, Chinese names, a name starting with a digit and contacts
        // with no number. They are added while the list is open, so after a pump the list must
        // show them.
        contact("bob", "Chan", Phone.TYPE_MOBILE, "91234567");
        contact("张三", null, Phone.TYPE_HOME, "61234567");
        contact("Alice", "Brown", Phone.TYPE_HOME, "0281234567");
        contact("李四", null);
        contact("8", "Ball");
        host.pump();
        String screen = host.screen();
        assertFalse(screen, screen.contains("No contacts"));
        // Names are sorted regardless of case under letter headers, and names that do not start
        // with a Latin letter are grouped under # at the end.
        assertTrue(screen, screen.contains("A | Alice Brown | B | bob Chan | # | 8 Ball | 李四 | 张三 | "));

        // the strip: present letters, the others as dots; touching a letter jumps to its header
        for (int i = 1; i <= 8; i++) contact("Kim", String.valueOf(i));
        // Eight contacts named Kim add the letter K to the strip.
        host.pump();
        ViewGroup strip = (ViewGroup) view(R.id.indexlayout);
        // 27 entries, A to Z and then #. Letters with no contact show a dot, so index 2 (C) is a
        // dot and index 10 is K.
        assertEquals(27, strip.getChildCount());
        assertEquals("A", ((TextView) strip.getChildAt(0)).getText());
        assertEquals("・", ((TextView) strip.getChildAt(2)).getText());
        assertEquals("K", ((TextView) strip.getChildAt(10)).getText());
        assertEquals("#", ((TextView) strip.getChildAt(26)).getText());
        View b = strip.getChildAt(1);
        // A touch at the vertical middle of the B entry shows B in the overlay at once; after a
        // pump, the list's first visible item is the B header.
        float y = b.getTop() + b.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        TextView overlay = (TextView) view(R.id.indextext);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("B", overlay.getText());
        host.pump();
        ListView list = (ListView) view(R.id.contactsList);
        assertEquals("B", ((Contact) list.getItemAtPosition(list.getFirstVisiblePosition())).getName());
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
        // Lifting the finger hides the overlay again.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void searchesByInitialsKeypadDigitsAndNumber() {
        contact("Alice", "Brown", Phone.TYPE_HOME, "0281234567");
        contact("bob", "Chan", Phone.TYPE_MOBILE, "91234567");
        contact("张三", null, Phone.TYPE_HOME, "61234567");
        openContacts();

        // The query matches name initials, pinyin initials for Chinese names (zs for 张三), keypad
        // digits that stand for letters, and phone number prefixes; each result keeps its letter
        // header.
        type(R.id.search_contact, "zs");
        assertEquals("# | 张三 | ", listed());
        type(R.id.search_contact, "94"); // keypad: [wxyz][ghi], as in "Zh"
        assertEquals("# | 张三 | ", listed());
        type(R.id.search_contact, "bc");
        assertEquals("B | bob Chan | ", listed());
        type(R.id.search_contact, "028");
        assertEquals("A | Alice Brown | ", listed());
        type(R.id.search_contact, "qq");
        // qq matches nothing, so the empty-state text appears.
        assertTrue(host.screen(), host.screen().contains("No contacts"));

        // The cancel button empties the field, and the full list returns.
        click(R.id.cancelSrc);
        assertEquals("", ((EditText) view(R.id.search_contact)).getText().toString());
        assertEquals("A | Alice Brown | B | bob Chan | # | 张三 | ", listed());

        // a bracket is searched as it is
        contact("Tom", "(Home)");
        host.pump();
        // (h finds Tom (Home): the bracket is matched as a literal character.
        type(R.id.search_contact, "(h");
        assertEquals("T | Tom (Home) | ", listed());
    }

    @Test
    public void numberSearchShowsTheMatchesOrNoContacts() {
        contact("Alice", "Brown", Phone.TYPE_HOME, "0281234567");
        contact("bob", "Chan", Phone.TYPE_MOBILE, "91234567");
        openContacts();
        // Letters that match no name show the empty state; a matching number prefix clears it; a
        // plus-prefixed number that matches nobody empties the list and brings back the empty
        // state.
        type(R.id.search_contact, "qqqx");
        assertTrue(host.screen(), host.screen().contains("No contacts"));
        type(R.id.search_contact, "0281");
        assertEquals("A | Alice Brown | ", listed());
        assertFalse(host.screen(), host.screen().contains("No contacts"));
        type(R.id.search_contact, "+852");
        assertEquals("", listed());
        assertTrue(host.screen(), host.screen().contains("No contacts"));
    }

    @Test
    public void contactPageCallsTheTappedNumber() {
        contact("Alice", "Brown", Phone.TYPE_MOBILE, "61234567", Phone.TYPE_WORK, "0281234567");
        openContacts();
        tapRow("Alice Brown");
        ((TableLayout) view(R.id.numbersAndAddresses)).getChildAt(1).performClick();
        // Child 1 of the number table holds the second number, the work one, so the call goes to
        // 0281234567.
        host.pump();
        assertTrue(host.current() instanceof InCallActivity);
        Core lc = LinphoneManager.getLc();
        assertEquals("sip:0281234567@wcisip.operator.example", lc.getCurrentCall().getRemoteAddress().asStringUriOnly());
        lc.getCurrentCall().remoteTerminate();

        // started again without Wi-Fi: not registered, the dialer's dialog and no call
        host.close();
        // The host is closed and started again through the launcher with no Wi-Fi, and the test
        // waits until the launcher hands over to the main activity.
        host.wifi(null, null, -1);
        host.start(LinphoneLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        host.waitFor(() -> host.current() instanceof LinphoneActivity);
        // act must point at the new activity, or view() would search the closed one.
        act = (LinphoneActivity) host.current();
        openContacts();
        tapRow("Alice Brown");
        ((TableLayout) view(R.id.numbersAndAddresses)).getChildAt(1).performClick();
        host.pump();
        // Tapping the same number now shows the disconnected dialog and places no call.
        assertTrue(host.screen(), host.screen().contains("[dialog]" + host.app.getString(R.string.disconnected_notification)));
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
    }

    @Test
    public void addsContactWithCompanyNumbersCustomLabelAndPhoto() throws Exception {
        openContacts();
        click(R.id.newContact);
        // nothing entered: not saved, the editor stays
        click(R.id.ok);
        assertNotNull(view(R.id.contactFirstName));
        assertEquals("", rows(StructuredName.CONTENT_ITEM_TYPE));

        type(R.id.contactFirstName, "Carol");
        type(R.id.contactLastName, "Wong");
        type(R.id.contactCompany, "ACME");
        // Three number rows are added: the first keeps Home, the second gets Mobile through the
        // picker, and the third gets a custom label typed into its own dialog.
        click(R.id.add_new_contact_btn);
        click(R.id.add_new_contact_btn);
        click(R.id.add_new_contact_btn);
        number(0).setText("21234567");
        number(1).setText("98765432");
        number(2).setText("55512345");
        pickType(1, R.id.mobile);
        ViewGroup controls = (ViewGroup) view(R.id.controls);
        controls.getChildAt(2).findViewById(R.id.numbertype_select).performClick();
        // Choosing custom in the picker opens a second dialog for the label, reached as the latest
        // dialog.
        click(R.id.custom);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.input_type_value)).setText("Boat");
        dialog.findViewById(R.id.inputh_type_ok_btn).performClick();
        host.pump();
        assertTrue(host.screen(), host.screen().contains("Home | 21234567 | Clear | Remove | Mobile | 98765432 | Clear | Remove | Boat | 55512345 | "));

        // photo: the gallery hands back a picture, the crop app writes the square into the given place
        host.install("com.android.gallery", Intent.ACTION_PICK, "content");
        // Tapping the photo opens a dialog; its first item leads to a chooser intent, recorded in
        // host.external.
        click(R.id.contactPicture);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        host.pump();
        // the gallery's picture comes in two pieces
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] picture = png.toByteArray();
        Uri picked = Uri.parse("content://com.android.gallery/picture/1");
        // The picture is served as two joined streams, so a reader that stops after one read would
        // get only half of it; the crop input is compared with the whole picture below.
        shadowOf(host.app.getContentResolver()).registerInputStream(picked, new SequenceInputStream(
                new ByteArrayInputStream(picture, 0, picture.length / 2), new ByteArrayInputStream(picture, picture.length / 2, picture.length - picture.length / 2)));
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is answered with RESULT_OK (-1) and the picked URI; the app then starts a
        // crop intent whose data must hold exactly the same bytes.
        host.answer(chooser, -1, new Intent().setData(picked));
        Intent crop = host.external.get(host.external.size() - 1);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        try (InputStream in = host.app.getContentResolver().openInputStream(crop.getData())) {
            assertArrayEquals(picture, in.readAllBytes());
        }
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acting as the crop app, the test writes a 240 by 240 PNG into the output URI the app
        // passed, then answers with RESULT_OK.
        try (OutputStream os = host.app.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        host.answer(crop, -1, new Intent());

        // After saving, the provider holds the name in data2/data3, the company in data1, phone
        // types 1 (Home), 2 (Mobile) and 0 (custom) with its label in data3, and a non-empty photo
        // blob.
        click(R.id.ok);
        assertTrue(host.screen(), host.screen().contains("C | Carol Wong | "));
        assertEquals("null/Carol/Wong;", rows(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("ACME/null/null;", rows(Organization.CONTENT_ITEM_TYPE));
        assertEquals("21234567/1/null;98765432/2/null;55512345/0/Boat;", rows(Phone.CONTENT_ITEM_TYPE));
        Cursor c = host.app.getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO }, Data.MIMETYPE + "=?",
                new String[] { Photo.CONTENT_ITEM_TYPE }, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getBlob(0).length > 0);
        c.close();
    }

    @Test
    public void contactPageThenEditRenamesRetypesAndRemovesANumber() {
        contact("Alice", "Brown", Phone.TYPE_HOME, "0281234567", Phone.TYPE_MOBILE, "91234567");
        // the phone keeps her as contact 7, whose raw contact has another id
        ContentValues aggregated = new ContentValues();
        aggregated.put(RawContacts.CONTACT_ID, 7);
        // With no selection, every raw contact gets contact id 7, so Alice's contact id and raw
        // contact id differ, yet the page and the editor must still find and update her rows.
        host.app.getContentResolver().update(RawContacts.CONTENT_URI, aggregated, null, null);
        openContacts();
        tapRow("Alice Brown");
        assertTrue(host.screen(), host.screen().contains("Back | Edit | Alice Brown | Home | 0281234567 | Mobile | 91234567 | "));

        click(R.id.editContact);
        assertEquals("Alice", ((EditText) view(R.id.contactFirstName)).getText().toString());
        type(R.id.contactFirstName, "Alicia");
        type(R.id.contactCompany, "ACME");
        // Home becomes Work; the saved row has type 3, with "unknown" in data3.
        pickType(0, R.id.work);
        // reopened, the picker shows the row's type as now chosen, and OK keeps it
        ((ViewGroup) view(R.id.controls)).getChildAt(0).findViewById(R.id.numbertype_select).performClick();
        assertEquals(R.id.work, ((RadioGroup) view(R.id.numtype_rg)).getCheckedRadioButtonId());
        click(R.id.ok);
        ((ViewGroup) view(R.id.controls)).getChildAt(1).findViewById(R.id.delete).performClick();
        // Saving after deleting the second row: the page shows the new name, the company and Work,
        // and the mobile number is gone from both the screen and the provider.
        click(R.id.ok);

        String screen = host.screen();
        assertTrue(screen, screen.contains("Back | Edit | Alicia Brown | ACME | Work | 0281234567 | "));
        assertFalse(screen, screen.contains("91234567"));
        assertEquals("null/Alicia/Brown;", rows(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("ACME/null/null;", rows(Organization.CONTENT_ITEM_TYPE));
        assertEquals("0281234567/3/unknown;", rows(Phone.CONTENT_ITEM_TYPE));
    }

    @Test
    public void editorStaysWithTheEditsWhenTheSaveFails() {
        // The raw id is kept so that the test can delete the contact while the editor is open.
        long raw = contact("Alice", "Brown", Phone.TYPE_HOME, "0281234567");
        openContacts();
        tapRow("Alice Brown");
        click(R.id.editContact);
        click(R.id.add_new_contact_btn);
        number(1).setText("98765432");
        // meanwhile another app removes her: the new number has no raw contact to go to
        host.app.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[] { String.valueOf(raw) });
        // The save now fails: the error dialog appears, and the editor keeps the typed number
        // instead of being reset.
        click(R.id.ok);
        assertTrue(host.screen(), host.screen().contains("[dialog]" + host.app.getString(R.string.error)));
        assertEquals("98765432", number(1).getText().toString());
    }

    @Test
    public void deletesContactAfterConfirmation() {
        contact("Alice", "Brown", Phone.TYPE_HOME, "0281234567");
        contact("bob", "Chan", Phone.TYPE_MOBILE, "91234567");
        openContacts();
        tapRow("Alice Brown");
        click(R.id.editContact);
        click(R.id.delete_contact_btn);
        // The delete button asks for confirmation first, and Cancel keeps both raw contacts.
        assertTrue(host.screen(), host.screen().contains("[dialog]Delete this contact? | Cancel | OK | "));
        ShadowDialog.getLatestDialog().findViewById(R.id.contact_cancel_btn).performClick();
        host.pump();
        assertEquals(2, count(ContactsContract.RawContacts.CONTENT_URI));

        // OK removes Alice only: the list, the raw contacts, the phone rows and the name rows are
        // all reduced to bob's.
        click(R.id.delete_contact_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.contact_ok_btn).performClick();
        host.pump();
        assertEquals("B | bob Chan | ", listed());
        assertEquals(1, count(ContactsContract.RawContacts.CONTENT_URI));
        assertEquals("91234567/2/null;", rows(Phone.CONTENT_ITEM_TYPE));
        assertEquals("null/bob/Chan;", rows(StructuredName.CONTENT_ITEM_TYPE));
    }

    private int count(Uri uri) {
        // Counts the rows of a provider URI; used here for raw contacts.
        Cursor c = host.app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
