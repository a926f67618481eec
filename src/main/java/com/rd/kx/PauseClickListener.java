/*
 * Click handler for the close/pause button: it pauses or resumes while recording, and otherwise
 * finishes the activity with the shutter animation.
 */
package com.rd.kx;

import android.view.View;

final class PauseClickListener  extends Object implements View.OnClickListener{

	final LiveCameraActivity activity;
	
	PauseClickListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.onPauseClicked();
	}

}
