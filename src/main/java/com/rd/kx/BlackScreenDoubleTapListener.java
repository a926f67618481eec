/*
 * Gesture callback fed by the black-screen touch listener; a double tap hides the black overlay
 * with GONE and returns true, so the gesture counts as handled.
 */
package com.rd.kx;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class BlackScreenDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
	final LiveCameraActivity activity;

	BlackScreenDoubleTapListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		activity.blackScreenLayout.setVisibility(View.GONE);
		return true;
	}
}
