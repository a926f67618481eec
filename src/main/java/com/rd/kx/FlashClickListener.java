/*
 * Click handler that toggles the torch through the activity, which inverts the current torch state
 * and stores it.
 */
package com.rd.kx;

import android.view.View;

final class FlashClickListener  extends Object implements View.OnClickListener{

	final LiveCameraActivity activity;
	
	FlashClickListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.onFlashModeClicked();
	}

}
