/*
 * Shows the device's contacts as a searchable list grouped under letter header rows, with a
 * touchable A–Z strip beside it for jumping to a letter. Contacts come from LinphoneActivity in
 * invalidate, which runs on resume and whenever a "CONTACT_UPDATE" broadcast arrives. Every list
 * change goes through ContactsListAdapter.refresh, which calls sortIndex. sortIndex rebuilds the
 * shared indexStr, selector and strip views, so the strip always matches the rows on screen. Typed
 * text either matches phone numbers or is turned into a keypad/pinyin regex for name matching.
 * Tapping a row opens or edits that contact, depending on the arguments the fragment was created
 * with.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.compatibility.Compatibility;
import com.pelterel.wificalling.ui.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ContactsFragment extends Fragment implements
		OnItemClickListener, OnClickListener {
	private ListView contactsList;
	private EditText search_contact;
	private ImageView add_newcontact_image;
	private TextView cancel, noContact;
	private TextView indexText;
	private LinearLayout indexLayout;
	private ContactsListAdapter adapter;
	private Handler mHandler = new Handler();
	private LayoutInflater mInflater;
	private List<Contact> allContactList;
	private LinearLayout newContact;
	private String sipAddressToAdd;
	private boolean onlyDisplayLinphoneContacts;
	private boolean editOnClick = false;
	private boolean editConsumed = false;
	private boolean onlyDisplayChatAddress = false;
	private String searchStr = "";
	private boolean isDebug = true;
	private ImageView cancelsrc;
	private AlphabetIndexer indexer;
	private List<Contact> indexContactList;
	private List<Contact> contact_list;
	/**
	 * Strip labels, one per row of the strip. sortIndex rebuilds this array on every refresh and
	 * turns letters that have no contacts into "・", so it cannot be treated as constant.
	 */
	private  String[] indexStr = { "A", "B", "C", "D", "E","F", "G", "H", "I", "J", "K", "L","M", "N", "O", "P", "Q", "R","S", "T", "U", "V", "W", "X","Y", "Z", "#" };;
	/**
	 * Pixel height of one strip label: the strip height divided by the 27 labels. It stays 0 until
	 * the first layout pass with a measured strip.
	 */
	int height;
	int fragmentHeight;
	int fragmentWidth;

	/**
	 * Maps a phone-keypad digit, used as an index, to a regex character class. Index 0 is for '0'
	 * and index 2 is for '2'. Entries 0 and 1 are empty, so those digits match nothing extra.
	 */
	public static String[] STRS = { "", "", "[abc]", "[def]", "[ghi]", "[jkl]",
			"[mno]", "[pqrs]", "[tuv]", "[wxyz]" };
	/**
	 * Maps each strip letter to the position of its header row in the sorted list. sortIndex
	 * rebuilds it and the strip's touch listener reads it.
	 */
	private HashMap<String, Integer> selector;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(isDebug){
			Log.i("VoIP_Phone", ".... Contact list view create......");
		}
		mInflater = inflater;

		View view;
		// These two tablet models get their own layout. Every other device uses the phone layout.
		if(UIHelper.getModel().equals(Common.SM_P605) || UIHelper.getModel().equals(Common.SM_T705)){
			view = inflater.inflate(R.layout.contacts_list_tablet, container, false);
		}else{
			view = inflater.inflate(R.layout.contacts_list, container, false);

		}
		
		search_contact = (EditText)view.findViewById(R.id.search_contact);
		cancelsrc = (ImageView) view.findViewById(R.id.cancelSrc);

		if (search_contact == null) {
			throw new Resources.NotFoundException();
		}

		search_contact.addTextChangedListener(watcher);
		cancelsrc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				search_contact.setText("");
				adapter.refresh(allContactList);
			}
		});

		// Arguments choose the mode. EditOnClick makes a tap edit a contact and attach SipAddress
		// to it. SearchStr is a query applied once by invalidate(1).
		if (getArguments() != null) {
			editOnClick = getArguments().getBoolean("EditOnClick");
			sipAddressToAdd = getArguments().getString("SipAddress");
			onlyDisplayChatAddress = getArguments().getBoolean(
					"ChatAddressOnly");
			searchStr = getArguments().getString("SearchStr", "");
		} else {
			searchStr = "";
		}

		noContact = (TextView) view.findViewById(R.id.noContact);

		indexLayout = (LinearLayout) view.findViewById(R.id.indexlayout);
		indexText = (TextView) view.findViewById(R.id.indextext);
		indexText.setVisibility(View.INVISIBLE);

		contactsList = (ListView) view.findViewById(R.id.contactsList);


		newContact = (LinearLayout) view.findViewById(R.id.newContact);
		newContact.setOnClickListener(this);
		// Adding a contact is allowed only while no call is in progress.
		newContact
				.setEnabled(LinphoneManager.getLc().getCallsNb() == 0);

		add_newcontact_image = (ImageView) view
				.findViewById(R.id.add_newcontact_image);
		cancel = (TextView) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStackImmediate();
			}
		});

		if (editOnClick) {
			add_newcontact_image.setVisibility(View.GONE);
			cancel.setVisibility(View.VISIBLE);
		} else {
			newContact.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.GONE);
			// In browse mode there is no address to attach, so a new contact is created empty.
			sipAddressToAdd = null;
		}
		allContactList = new ArrayList<Contact>();
		contact_list = new ArrayList<Contact>();
		adapter = new ContactsListAdapter();

		Cursor c = LinphoneActivity.instance().getAllContactsCursor();
		// The adapter, indexer and update receiver are set up only when a contacts cursor exists.
		// onDestroy's unregister can therefore find no receiver, which is why it catches the
		// exception.
		if (c != null) {
			indexer = new AlphabetIndexer(c,
					Compatibility.getCursorDisplayNameColumnIndex(c),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");

			contactsList.setAdapter(adapter);

			IntentFilter filter = new IntentFilter("CONTACT_UPDATE");
			mInflater.getContext().registerReceiver(mContactUpdateBroadcastReceiver, filter);
			
			final View rootView = view;
			// The strip has no height until it is laid out. The listener skips passes where the
			// strip is still 0 tall, then removes itself once height is set. For example, a 540 px
			// strip gives 540 / 27 = 20 px per label.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (indexLayout.getHeight() == 0) {
								return;
							}
							height = indexLayout.getHeight()
									/ indexStr.length;
							rootView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		}

	
		return view;
	}

	/**
	 * Rebuilds the strip as one TextView per indexStr entry, each `height` pixels tall. The touch
	 * handler converts a touch's y position to a label index. For example, with 20 px labels a
	 * touch at y = 65 gives index 3, "D", and the list jumps to selector's position for "D".
	 * Header views are added to the offset because ListView positions count them. The floating
	 * letter is hidden on ACTION_UP.
	 */
	public void getIndexView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);
		indexLayout.removeAllViews();
		for (int i = 0; i < indexStr.length; i++) {
			TextView tv = new TextView(LinphoneActivity.instance());
			tv.setLayoutParams(params);
			tv.setText(indexStr[i]);
			tv.setTextSize(13);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER);
			indexLayout.addView(tv);
			indexLayout.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int idx = (int) (event.getY() / height);
					if (idx >= 0 && idx < indexStr.length) {

						String letter = indexStr[idx];
						if (selector.containsKey(letter)) {
							int selectinPosition = 0;
							selectinPosition = selector.get(letter);
							if (contactsList.getHeaderViewsCount() > 0) {

								contactsList
										.setSelectionFromTop(selectinPosition
												+ contactsList
														.getHeaderViewsCount(),
												0);
							} else {
								contactsList.setSelectionFromTop(
										selectinPosition, 0);
							}

							indexText.setVisibility(View.VISIBLE);
							indexText.setText(indexStr[idx]);

						}
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						indexText.setVisibility(View.INVISIBLE);
					}
					return true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		if(isDebug){
			Log.i("VoIP_Phone", "------------Contacts onresume---------------");
		}
		super.onResume();

		// editConsumed is set when an add or edit screen was launched. Returning here drops edit
		// mode, so later taps open contacts normally.
		if (editConsumed) {
			editOnClick = false;
			sipAddressToAdd = null;
			cancel.setVisibility(View.GONE);
			newContact.setVisibility(View.VISIBLE);
		}

		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACTS);
			onlyDisplayLinphoneContacts = LinphoneActivity.instance()
					.isLinphoneContactsPrefered();
			LinphoneActivity.instance().hideStatusBar();
		}

		// 1 marks the call as coming from onResume, which lets invalidate apply the pending
		// SearchStr argument.
		invalidate(1);
	}
	
 
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered. This happens when no cursor was available in onCreateView.
		if(mInflater!=null && mInflater.getContext()!=null){
			try {
				mInflater.getContext().unregisterReceiver(mContactUpdateBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the reload to the main-thread handler so views are touched only there. Clearing the
	 * search box fires the watcher, which refreshes with all contacts. Only when receiver is 1 is
	 * a non-empty searchStr then typed in and searched. It is cleared afterwards, so a later
	 * resume or broadcast does not reapply it.
	 */
	public void invalidate(final int receiver) {
		mHandler.post(new Runnable() {
			public void run() {

				allContactList = LinphoneActivity.instance().getAllContacts();

				if(isDebug){
					Log.i("VoIP_Phone", "allContactList.size="+allContactList.size());
				}

				adapter.refresh(allContactList);

				if(allContactList.size() == 0){
					noContact.setVisibility(View.VISIBLE);
					contactsList.setVisibility(View.GONE);
				}else{
					if(noContact.getVisibility() == View.VISIBLE){
						noContact.setVisibility(View.GONE);
						contactsList.setVisibility(View.VISIBLE);
					}
				}

				search_contact.setText("");

				if(receiver == 1){
					if(!searchStr.equals("")) {
						search_contact.setText(searchStr);
						search(searchStr);
						searchStr = "";
					}
				}


			}
		});
	}

	public void onClick(View v) {

		int id = v.getId();
		String search_contact_str = search_contact.getText() + "";
		if (id == R.id.newContact) {
			editConsumed = true;
			LinphoneActivity.instance().addContact(null, sipAddressToAdd, false);
		}
	}

	/**
	 * Holds the list produced by sortIndex, which mixes real contacts with header rows. A header
	 * row is a Contact whose ID is "-1" and whose name is the section letter.
	 */
	class ContactsListAdapter extends BaseAdapter implements SectionIndexer {
		private List<Contact> contacts;
		private int margin;
		private Bitmap bitmapUnknown;

		public ContactsListAdapter() {
			contacts = new ArrayList<Contact>();
			Resources resources = LinphoneActivity.instance().getResources();
			margin = LinphoneUtils.dpToPixels(resources, 10);
			bitmapUnknown = BitmapFactory.decodeResource(resources,
					com.pelterel.sipsdk.R.drawable.photo_nobody);
		}

		/**
		 * The incoming list is copied first, and then sortIndex builds a new grouped list that
		 * replaces the copy. The caller's list is never reordered.
		 */
		public void refresh(List<Contact> acontacts) {
			contacts.clear();
			contacts.addAll(acontacts);
			contacts = sortIndex(contacts);
			notifyDataSetChanged();
		}

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			return contacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Contact contact;
			do {
				contact = (Contact) getItem(position);
			} while (contact == null);

			// Each call inflates a fresh row. A header row gets the index cell and no click
			// handling; a contact row gets the name cell and a tap handler.
			if (!contact.getID().equals("-1")) {// 正常显示区域
				convertView = mInflater.inflate(R.layout.contact_cell, parent,false);
				((RelativeLayout) convertView.findViewById(R.id.name_view))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Contact contact = (Contact) getItem(position);
								if (!contact.getID().equals("-1")) {
									if (editOnClick) {
										editConsumed = true;
										LinphoneActivity.instance().editContact(contact, sipAddressToAdd);
									} else {
										String search_contact_str = search_contact.getText() + "";
										lastKnownPosition = contactsList.getFirstVisiblePosition();
										LinphoneActivity.instance().displayContact(contact,onlyDisplayChatAddress,search_contact_str);
									}
								}
							}
						});
			} else {// 包含标签的地方显示
				convertView = mInflater.inflate(R.layout.contact_cell_index,parent, false);
			}

			TextView contactNameTextView = ((TextView) convertView.findViewById(R.id.name));
			contactNameTextView.setText(contact.getName());

			return convertView;
		}

		/**
		 * Section lookups are delegated to the AlphabetIndexer built over the contacts cursor in
		 * onCreateView.
		 */
		@Override
		public int getPositionForSection(int section) {
			return indexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return indexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return indexer.getSections();
		}
	}

	public void getIndexLayoutHeight() {

	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		// An empty box restores the full list and shows the "no contact" view only when there are
		// no contacts at all. Any other text goes through search.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			if (TextUtils.isEmpty(s)) {
				if(isDebug){
					Log.i("VoIP_Phone","reload all====== allContactList.size()="
							+ allContactList.size());
				}
				adapter.refresh(allContactList);
				noContact.setVisibility(allContactList.size() == 0 ? View.VISIBLE : View.GONE);
				contactsList.setVisibility(allContactList.size() == 0 ? View.GONE : View.VISIBLE);
			} else {
				search(s.toString());
			}
		}
	};

	/**
	 * Fills contact_list from allContactList, never from a previous result, so each keystroke
	 * searches everything again.
	 */
	public void search(final String s) {

		contact_list.clear();
		// A query starting with '0', '1' or '+' is treated as a number. A contact matches when any
		// of its numbers or addresses contains the query text.
		if (s.toString().startsWith("0") || s.toString().startsWith("1")|| s.toString().startsWith("+")) {

			for (Contact contact : allContactList) {
				for (int i = 0; i < contact.getNumerosOrAddresses().size(); i++){
					String num = contact.getNumerosOrAddresses().get(i).getNumberOrAddress();
					
					if (num != null && num.contains(s)) {
						contact_list.add(contact);
						break;
					}
				}
			}
			adapter.refresh(contact_list);
			noContact.setVisibility(contact_list.size() == 0 ? View.VISIBLE : View.GONE);
			contactsList.setVisibility(contact_list.size() == 0 ? View.GONE : View.VISIBLE);
		} else {
			// For other queries, the pinyin form of the text is turned into a regex. For example,
			// "53" becomes "[jkl]-[def]". A contact matches by name, or else when one of its
			// numbers contains the converted text.
			String s1 = Contact.getPingYin(s);

			// digits become keypad letter classes, other characters are quoted as literals, joined
			// by "-"
			StringBuffer sbuf = new StringBuffer();
			for (int i = 0; i < s1.length(); i++) {

				sbuf.append(
						(s1.charAt(i) > '9' || s1.charAt(i) < '0') ? (s1.charAt(i) == '-' ? "-" : Pattern.quote(String.valueOf(s1.charAt(i)))) : STRS[s1
								.charAt(i) - 48]);
				if (i != s1.length() - 1) {
					sbuf.append("-");
				}
			}
			for (Contact contact : allContactList) {
				if (contains(sbuf.toString(), contact, s1)){
					contact_list.add(contact);
				}else{
					for (int i = 0; i < contact.getNumerosOrAddresses().size(); i++){
						
						String num = contact.getNumerosOrAddresses().get(i).getNumberOrAddress();
						if (num != null && num.contains(s1)) {
							contact_list.add(contact);
							break;
						}
					}
				}
			}
			adapter.refresh(contact_list);
			if( contact_list.size() == 0){
				noContact.setVisibility(View.VISIBLE);
				contactsList.setVisibility(View.GONE);
			}else{
				if(noContact.getVisibility() == View.VISIBLE){
					noContact.setVisibility(View.GONE);
					contactsList.setVisibility(View.VISIBLE);
				}
			}

	}

	}

	/**
	 * Matches the pattern from search against the contact's pinyin name. Contacts with an empty
	 * display name never match.
	 */
	public static boolean contains(String com, Contact cont, String s1) {
		if (TextUtils.isEmpty(cont.getName()))
			return false;

		// For queries shorter than 6 characters, this tries an initials match anchored at the
		// start of the pinyin name. Each "-" becomes "[*+#a-z]*", so "\Qz\E-\Qs\E" becomes
		// "^\QZ\E[*+#a-z]*\QS\E", which matches "ZhangSan".
		if (s1.length() < 6
				&& Pattern
						.compile(
								"^"
										+ com.toUpperCase().replace("-", "[*+#a-z]*"))
						.matcher(cont.getPyname()).find())
			return true;

		// The fallback drops the separators and matches anywhere in the pinyin name, ignoring
		// case. For example, "[jkl]-[def]" becomes "[jkl][def]", which finds "kd" inside "JiaKDe".
		return Pattern.compile(com.replace("-", ""), Pattern.CASE_INSENSITIVE)
				.matcher(cont.getPyname()).find();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Same open-or-edit choice as the row tap handler in getView. The search text is passed
		// along when opening.
		Contact contact = (Contact) parent.getItemAtPosition(position);

		if (editOnClick) {
			editConsumed = true;
			LinphoneActivity.instance().editContact(contact, sipAddressToAdd);
		} else {
			String search_contact_str = search_contact.getText() + "";
			lastKnownPosition = contactsList.getFirstVisiblePosition();
			LinphoneActivity.instance().displayContact(contact,
					onlyDisplayChatAddress, search_contact_str);
		}
	}

	/**
	 * Walks the 27 labels in order and collects the contacts whose first character equals that
	 * letter, ignoring case. The last label, "#", takes every name whose first character is not an
	 * ASCII letter, including characters between 'Z' and 'a' such as '_'. Each non-empty group is
	 * preceded by a header row. For example, "Bob", "ann" and "7up" give [A, ann, B, Bob, #, 7up],
	 * and selector becomes {A:0, B:2, #:4}. Letters with no contacts become "・" in indexStr.
	 */
	public List<Contact> sortIndex(List<Contact> list) {
		indexContactList = new ArrayList<Contact>();
		indexStr = new String[] { "A", "B", "C", "D", "E","F", "G", "H", "I", "J", "K", "L","M", "N", "O", "P", "Q", "R","S", "T", "U", "V", "W", "X","Y", "Z", "#" };
		String indexNew = "";
		String indexOld = "";
		// indexOld and, further down, indexNew only collect the labels as space-separated text.
		for (int i = 0; i < indexStr.length; i++) {
			indexOld += " " + indexStr[i];
		}

		String presentIndex = "";

		for (int i = 0; i < indexStr.length; i++) {
			boolean flag = false;
			String index_section = indexStr[i];
			List<Contact> list_section = new ArrayList<Contact>();
			for (int k = 0; k < list.size(); k++) {
				Contact con = list.get(k);
				char initial = con.getName().charAt(0);

				if (i == indexStr.length - 1) {
					if (initial >= 'A' && initial <= 'z' && (initial <= 'Z' || initial >= 'a')) {
					} else {
						list_section.add(con);
					}
				} else {
					if (index_section.equalsIgnoreCase(String.valueOf(initial))) {
						list_section.add(con);
					}
				}
			}

			if (list_section.size() == 0) {
				flag = false;
			} else {
				flag = true;
			}
			if (flag) {
				Contact con = new Contact("-1", index_section);
				indexContactList.add(con);
				presentIndex += index_section;
				for (int m = 0; m < list_section.size(); m++) {
					indexContactList.add(list_section.get(m));
				}
			}

		}
		for (int i = 0; i < indexStr.length; i++) {
			if (!presentIndex.contains(indexStr[i])) {
				indexStr[i] = "・";
			}
		}

		for (int i = 0; i < indexStr.length; i++) {
			indexNew += " " + indexStr[i];
		}

		// For each label, the header row whose name equals it is found and its position is stored.
		// Labels that became "・" have no header row and get no entry, so touching them does
		// nothing.
		selector = new HashMap<String, Integer>();
		for (int i = 0; i < indexStr.length; i++) {
			for (int j = 0; j < indexContactList.size(); j++) {
				if (indexContactList.get(j).getName()
						.equalsIgnoreCase(indexStr[i])) {// 索引标题所在位置
					selector.put(indexStr[i], j);
				}
			}
		}

		// The strip is rebuilt here because indexStr has just changed. It uses the height measured
		// after layout.
		getIndexView();
		return indexContactList;
	}


	private int lastKnownPosition;

	private final BroadcastReceiver mContactUpdateBroadcastReceiver= new ContactUpdateBroadcastReceiver();
	private class ContactUpdateBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any contacts update reloads the list with receiver 0, so a pending SearchStr is not
			// applied here.
			if(intent.getAction().equals("CONTACT_UPDATE")){
				invalidate(0);
			}
		}
	}
}
