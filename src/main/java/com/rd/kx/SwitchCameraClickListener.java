/*
 * Click handler that switches cameras through the activity, which then shows the flash button only
 * if the new camera has a flash.
 */
package com.rd.kx;

import android.view.View;

final class SwitchCameraClickListener  extends Object implements View.OnClickListener{
	final LiveCameraActivity activity;
	
	
	SwitchCameraClickListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onSwitchCameraClicked();
	}

}
