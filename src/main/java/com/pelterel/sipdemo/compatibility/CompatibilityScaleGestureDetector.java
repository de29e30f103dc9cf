/*
 * Wraps a platform ScaleGestureDetector that calls back into this object. Touch events passed to
 * onTouchEvent reach that detector, and each scale step goes on to the listener set with
 * setOnScaleListener, which can read getScaleFactor during the callback.
 */
package com.pelterel.sipdemo.compatibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection handed on to a CompatibilityScaleGestureListener.
 */
public class CompatibilityScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private ScaleGestureDetector detector;
	private CompatibilityScaleGestureListener listener;

	public CompatibilityScaleGestureDetector(Context context) {
		// Passing this registers the wrapper as the detector's listener, so onScale below receives
		// every scale step.
		detector = new ScaleGestureDetector(context, this);
	}

	public void setOnScaleListener(CompatibilityScaleGestureListener newListener) {
		listener = newListener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public float getScaleFactor() {
		return detector.getScaleFactor();
	}

	@Override
	public boolean onScale(ScaleGestureDetector d) {
		// With no listener set this returns false, so the detector treats the step as unhandled
		// and keeps accumulating the factor.
		return listener != null && listener.onScale(this);
	}
}
