package com.rd.kx.ui.helper;

import android.view.MotionEvent;

/**
 * Pointer queries on a touch event, for views that follow one finger through multi-touch
 * gestures.
 */
public final class PointerUtils {

	private PointerUtils() {
	}

	/**
	 * The index of the pointer that went down or up in a POINTER_DOWN or POINTER_UP event.
	 */
	public static int getActionIndex(MotionEvent event) {
		return event.getActionIndex();
	}

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}

	/**
	 * -1 when the pointer is no longer part of the event.
	 */
	public static int findPointerIndex(MotionEvent event, int pointerId) {
		return event.findPointerIndex(pointerId);
	}

	public static float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}
}
