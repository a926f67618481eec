package com.rd.kx.ui.helper;

import android.view.View;

/**
 * Redraw requests for views that move their content by hand while a gesture runs.
 */
public final class ViewHelper {

	private ViewHelper() {
	}

	/**
	 * Redraws the view on the next animation frame, from any thread.
	 */
	public static void refresh(View view) {
		view.postInvalidateOnAnimation();
	}
}
