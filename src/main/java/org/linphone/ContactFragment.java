/*
 * Reads the serialized Contact and the search string from the arguments and reloads the contact
 * from the contacts provider. It then fills the layout: the name, the company from a separate Data
 * query, the photo with a default picture, and one table row per number or SIP address. The
 * fragment is the click listener for back, edit and every number row. Rows are the clicks matching
 * neither id, and each carries its number in its tag. Each action goes to the LinphoneActivity
 * singleton.
 */
package org.linphone;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelterel.domain.PhoneNumberType;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.AvatarWithShadow;

/**
 * A contact's page: photo, name, company and the numbers with their types; a tap on a number
 * calls it. Edit opens the contact editor; back returns to the list with the search it was
 * opened from.
 */
public class ContactFragment extends Fragment implements OnClickListener {
	private Contact contact;
	private String searchStr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contact = (Contact) getArguments().getSerializable("Contact");
		searchStr = getArguments().getString("SearchStr");
		// Refresh runs before any view is filled, so the page shows the provider's current name,
		// photo and numbers.
		contact.refresh(getActivity().getContentResolver());

		View view = inflater.inflate(R.layout.contact, container, false);
		view.findViewById(R.id.back).setOnClickListener(this);
		view.findViewById(R.id.editContact).setOnClickListener(this);
		((TextView) view.findViewById(R.id.contactName)).setText(contact.getName());
		((TextView) view.findViewById(R.id.contactCompany)).setText(findCompany());
		AvatarWithShadow picture = (AvatarWithShadow) view.findViewById(R.id.contactPicture);
		LinphoneUtils.setImagePictureFromUri(getActivity(), picture.getView(), contact.getPhotoUri(), R.drawable.profilepic);

		TableLayout numbers = (TableLayout) view.findViewById(R.id.numbersAndAddresses);
		for (PhoneNumberType pnt : contact.getNumerosOrAddresses()) {
			View row = inflater.inflate(R.layout.contact_number_row, numbers, false);
			// SIP entries get a fixed "SIP" label. Other entries use the platform label for their
			// type, which for a custom type is the stored custom label.
			String type = pnt.getType() == PhoneNumberType.TYPE_SIP ? "SIP"
					: Phone.getTypeLabel(getResources(), pnt.getType(), pnt.getCustomLabel()).toString();
			((TextView) row.findViewById(R.id.numberType)).setText(type);
			((TextView) row.findViewById(R.id.number)).setText(pnt.getNumberOrAddress());
			// onClick reads this tag back to dial, so each row carries its own number.
			row.setTag(pnt.getNumberOrAddress());
			row.setOnClickListener(this);
			numbers.addView(row);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneActivity.instance().hideStatusBar();
	}

	private String findCompany() {
		Cursor c = getActivity().getContentResolver().query(Data.CONTENT_URI, new String[] { Organization.COMPANY },
				Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] { contact.getID(), Organization.CONTENT_ITEM_TYPE }, null);
		String company = null;
		if (c != null) {
			// Only the first organization row is used. The result is null when the contact has
			// none, which leaves the company field empty.
			if (c.moveToFirst()) company = c.getString(0);
			c.close();
		}
		return company;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.editContact) {
			LinphoneActivity.instance().editContact(contact, null);
		} else if (v.getId() == R.id.back) {
			LinphoneActivity.instance().backToContacts(searchStr);
		} else {
			LinphoneActivity.instance().setAddresGoToDialerAndCall((String) v.getTag(), contact.getName(), contact.getPhotoUri());
		}
	}
}
