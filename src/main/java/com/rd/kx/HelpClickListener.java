/*
 * Click handler that shows the training overlay again, drawn for the last right-angle orientation
 * the activity saw.
 */
package com.rd.kx;

import android.view.View;

final class HelpClickListener  extends Object implements View.OnClickListener {
	final LiveCameraActivity activity;

	HelpClickListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onHelpClicked();
	}
}
