package org.linphone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Data;

import com.pelterel.domain.PhoneNumberType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * A contact of the phone's address book: id, display name, photo and its numbers and SIP
 * addresses. A contact with id "-1" is a letter header row of the contacts list.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String pyname;
	private String photoUri;
	private List<PhoneNumberType> numerosOrAddresses = new ArrayList<PhoneNumberType>();

	public Contact(String id, String name) {
		this(id, name, null);
	}

	public Contact(String id, String name, Uri photo) {
		this.id = id;
		this.name = name;
		this.photoUri = photo == null ? null : photo.toString();
		this.pyname = toPinyin(name, true);
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name with each Chinese character as capitalised pinyin and each word capitalised, e.g.
	 * "ZhangSan", so a search can match the initials.
	 */
	public String getPyname() {
		return pyname;
	}

	public Uri getPhotoUri() {
		return photoUri == null ? null : Uri.parse(photoUri);
	}

	public List<PhoneNumberType> getNumerosOrAddresses() {
		return numerosOrAddresses;
	}

	/**
	 * Reloads the name, photo, numbers (with type and label) and SIP addresses ("sip:" + address)
	 * from the contacts provider.
	 */
	public void refresh(ContentResolver cr) {
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_URI }, ContactsContract.Contacts._ID + "=?", new String[] { id }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(0);
				photoUri = c.getString(1);
				pyname = toPinyin(name, true);
			}
			c.close();
		}
		numerosOrAddresses = new ArrayList<PhoneNumberType>();
		c = cr.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 },
				Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?)",
				new String[] { id, Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE }, Data._ID);
		if (c == null) return;
		while (c.moveToNext()) {
			if (SipAddress.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
				numerosOrAddresses.add(new PhoneNumberType(PhoneNumberType.TYPE_SIP, "sip:" + c.getString(1)));
			} else {
				numerosOrAddresses.add(new PhoneNumberType(c.getInt(2), c.getString(1), c.getString(3)));
			}
		}
		c.close();
	}

	/**
	 * Chinese characters become lower-case pinyin; digits, letters and other characters stay.
	 */
	public static String getPingYin(String s) {
		return toPinyin(s, false);
	}

	private static String toPinyin(String s, boolean camel) {
		if (s == null) return "";
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		boolean wordStart = true;
		for (char ch : s.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (py != null && py.length > 0) {
				sb.append(camel ? Character.toUpperCase(py[0].charAt(0)) + py[0].substring(1) : py[0]);
				wordStart = true;
			} else if (camel && ch == ' ') {
				wordStart = true;
			} else {
				sb.append(camel && wordStart ? Character.toUpperCase(ch) : ch);
				wordStart = false;
			}
		}
		return sb.toString();
	}
}
