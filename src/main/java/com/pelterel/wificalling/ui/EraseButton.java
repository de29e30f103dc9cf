/*
 * Image button that edits the attached address field. A tap deletes the character before the
 * cursor, or the last one when there is no cursor, and a long press clears the field.
 * setAddressWidget must run before either gesture.
 */
package com.pelterel.wificalling.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class EraseButton extends ImageView
		implements AddressAware, View.OnClickListener, View.OnLongClickListener {
	private AddressText address;

	public EraseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (address.getText().length() > 0) {
			int position = address.getSelectionStart();
			// For "123" with no cursor, position becomes 3 and index 2 is deleted, leaving "12";
			// at position 0 nothing is deleted.
			if (position == -1) {
				position = address.getEditableText().length();
			}
			if (position > 0) {
				address.getEditableText().delete(position - 1, position);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		address.getEditableText().clear();
		return true;
	}

	@Override
	public void setAddressWidget(AddressText a) {
		address = a;
	}
}
