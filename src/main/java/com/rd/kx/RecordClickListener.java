/*
 * Click handler that starts or stops recording through the activity, which does the work on a
 * background task.
 */
package com.rd.kx;

import android.view.View;

final class RecordClickListener implements View.OnClickListener {

	final LiveCameraActivity activity;
	
	RecordClickListener(LiveCameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onRecordClicked();
	}
}
