/*
 * Click handler that expands or collapses the filter strip through the activity's toggle, which
 * refuses to expand while the button is hidden or disabled.
 */
package com.rd.kx;

import android.view.View;

final class FilterListClickListener extends Object implements View.OnClickListener {
	final LiveCameraActivity activity;

	FilterListClickListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleFilterList();
	}
}
