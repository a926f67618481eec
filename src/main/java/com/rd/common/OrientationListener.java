package com.rd.common;

import android.content.Context;
import android.view.OrientationEventListener;

import com.rd.xpkuisdk.util.ExitHelper;

/**
 * Follows how the device is held and tells the callback when it turns to another of 0, 90, 180
 * or 270 degrees (rounded, so it does not flicker near a boundary). Reports come only between
 * {@link #enable()} and {@link #disable()}.
 */
public class OrientationListener extends OrientationEventListener {

	public interface OrientationCallback {
		void onOrientationChanged(int orientation);
	}

	private OrientationCallback callback;
	private int orientation = ORIENTATION_UNKNOWN;

	public OrientationListener(Context context) {
		super(context);
	}

	public void setCallback(OrientationCallback callback) {
		this.callback = callback;
	}

	@Override
	public void enable() {
		// A new run reports the first position it sees.
		orientation = ORIENTATION_UNKNOWN;
		super.enable();
	}

	@Override
	public void onOrientationChanged(int degrees) {
		if (degrees == ORIENTATION_UNKNOWN) {
			return;
		}
		int rounded = ExitHelper.roundOrientation(degrees, orientation);
		if (rounded != orientation) {
			orientation = rounded;
			if (callback != null) {
				callback.onOrientationChanged(rounded);
			}
		}
	}
}
