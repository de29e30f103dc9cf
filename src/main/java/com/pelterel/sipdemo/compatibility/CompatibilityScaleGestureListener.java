/*
 * Callback that receives scale gestures from a CompatibilityScaleGestureDetector.
 */
package com.pelterel.sipdemo.compatibility;

public interface CompatibilityScaleGestureListener {

	public boolean onScale(CompatibilityScaleGestureDetector detector);
}
