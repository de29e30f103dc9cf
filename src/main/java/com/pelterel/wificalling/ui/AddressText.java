package com.pelterel.wificalling.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The number field of the dialer: the dial pad keys write into it and the erase button deletes
 * from it.
 */
public class AddressText extends EditText {

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
