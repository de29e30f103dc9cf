/*
 * A radio button with a showPoint flag that setChecked keeps equal to the checked state and that
 * triggers a redraw whenever it is set. Drawing itself is left to the radio button.
 */
package com.pelterel.wificalling.subscriber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class TabRadioButton extends RadioButton {

	private static final float lineWidth =5;
	private static final  int padding = 10;
	/**
	 * No initializer: one would run after the super constructor and reset the checked state that
	 * its setChecked applied here.
	 */
	private boolean showPoint;
	private Paint paint;


	public TabRadioButton(Context context) {
		super(context);
		paint = new Paint();
	}

	public TabRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
	}

	public void showPoint(boolean show) {
		showPoint = show;
		// postInvalidate can be called from any thread and queues a redraw rather than drawing at
		// once.
		postInvalidate();
	}

	public boolean isShowPoint(){
		return showPoint;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		showPoint(checked);
	}
	
	 @Override

	    protected void onDraw(Canvas canvas) {

		  super.onDraw(canvas);

	    }
}
