/*
 * A keypad view group whose digit keys share one DTMF-playback flag and one address field. The
 * constructors take the flag from an argument or from the Numpad styleable attribute. They inflate
 * the tablet layout only when getModel matches one of two Common model constants. onFinishInflate
 * then pushes the flag into every Digit found by a recursive walk of the view tree. changeToKeyPad
 * swaps in another layout and repeats that push, and setAddressWidget forwards the address field
 * the same way to each AddressAware leaf.
 */
package com.pelterel.wificalling.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;

import java.util.ArrayList;
import java.util.Collection;

public class TabletNumpad extends LinearLayout implements AddressAware {
	private boolean mPlayDtmf;

	/**
	 * Keeps the flag for later inflations (onFinishInflate reads mPlayDtmf) and also applies it at
	 * once to the Digit keys already present.
	 */
	public void setPlayDtmf(boolean playDtmf) {
		mPlayDtmf = playDtmf;
		for (Digit v : retrieveChildren(this, Digit.class))
			v.setPlayDtmf(playDtmf);
	}

	public TabletNumpad(Context context, boolean playDtmf) {
		super(context);
		Log.d("NumpadTablet", "-------------------playDtmf------------------");
		mPlayDtmf = playDtmf;
		if (UIHelper.getModel().equals(Common.SM_P605)
				|| UIHelper.getModel().equals(Common.SM_T705)) {
			LayoutInflater.from(context).inflate(R.layout.numpad_tablet, this);
			Log.v("NumpadTablet", "sm p605");
		}
		setLongClickable(true);
		// The framework calls onFinishInflate only after inflating this view from XML, so this
		// code-built path calls it itself to hand the flag to the keys it just inflated.
		onFinishInflate();

	}


	public TabletNumpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d("NumpadTablet", "-------------------attrs------------------");

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Numpad);

		// Reads index 0 of the Numpad styleable with default 1, so the flag is on unless the
		// attribute is set to something other than 1; for example, 0 turns tone playback off.
		mPlayDtmf = (1 == a.getInt(0, 1));
		a.recycle();
		if (UIHelper.getModel().equals(Common.SM_P605)
				|| UIHelper.getModel().equals(Common.SM_T705)) {
			LayoutInflater.from(context).inflate(R.layout.numpad_tablet, this);
			Log.v("NumpadTablet", "sm p605");
		}
		setLongClickable(true);

	}

	public void changeToKeyPad(Context context) {

		// numpad2's keys replace the existing children; as in the constructor, onFinishInflate
		// passes them the DTMF flag.
		removeAllViews();
		LayoutInflater.from(context).inflate(R.layout.numpad2, this);
		onFinishInflate();
	}

	@Override
	protected final void onFinishInflate() {
		for (Digit v : retrieveChildren(this, Digit.class))
			v.setPlayDtmf(mPlayDtmf);

		super.onFinishInflate();
	}

	public void setAddressWidget(AddressText text) {
		for (AddressAware v : retrieveChildren(this, AddressAware.class))
			v.setAddressWidget(text);
	}

	/**
	 * Depth-first walk: a ViewGroup child is always descended into and never added itself, even if
	 * it is an instance of t, so only leaf views of type t are collected, in child order.
	 */
	private final <T> Collection<T> retrieveChildren(ViewGroup root, Class<T> t) {
		Collection<T> childs = new ArrayList<T>();
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof ViewGroup)
				childs.addAll(retrieveChildren((ViewGroup) v, t));
			else if (t.isInstance(v))
				childs.add(t.cast(v));
		}

		return childs;
	}

}
