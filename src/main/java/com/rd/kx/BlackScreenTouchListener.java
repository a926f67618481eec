/*
 * Passes every touch on the black overlay to the activity's gesture detector, whose result decides
 * whether the touch is consumed.
 */
package com.rd.kx;

import android.view.MotionEvent;
import android.view.View;

final class BlackScreenTouchListener extends Object implements View.OnTouchListener {
	final LiveCameraActivity activity;

	BlackScreenTouchListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return activity.gestureDetector.onTouchEvent(event);
	}
}
