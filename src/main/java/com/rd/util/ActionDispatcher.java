package com.rd.util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Tells a screen when the device is turned to another side: 0 upright, 90, 180 or 270 degrees.
 * It listens to the sensor while a listener is set.
 */
public final class ActionDispatcher {

	public interface ActionListener {
		void onOrientationChanged(int orientation);
	}

	private final OrientationEventListener detector;
	private ActionListener listener;
	private int orientation = -1;

	public ActionDispatcher(Context context) {
		detector = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int degrees) {
				if (degrees == ORIENTATION_UNKNOWN) {
					return;
				}
				int side = (degrees + 45) / 90 % 4 * 90;
				if (side != orientation) {
					orientation = side;
					if (listener != null) {
						listener.onOrientationChanged(side);
					}
				}
			}
		};
	}

	/** Starts listening for the listener, or stops when it is null. */
	public void setListener(ActionListener listener) {
		this.listener = listener;
		if (listener != null && detector.canDetectOrientation()) {
			detector.enable();
		} else {
			detector.disable();
		}
	}
}
