/*
 * Routes a tap on the dual-purpose button: while its label equals the my-videos string it opens
 * the video list, otherwise it clears the button's icons and calls the quality/black-screen
 * handler.
 */
package com.rd.kx;

import android.view.View;

final class BlackScreenClickListener extends Object implements View.OnClickListener {
	final LiveCameraActivity activity;

	BlackScreenClickListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.blackScreenButton.getText().toString().equals(activity.getString(R.string.myvideos))) {
			activity.openMyVideos();
		}else {
			activity.blackScreenButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			activity.onQualityClicked();
		}
	}
}
