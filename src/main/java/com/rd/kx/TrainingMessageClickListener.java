package com.rd.kx;

import android.view.View;

import com.rd.kx.modal.AppSettings;

final class TrainingMessageClickListener extends Object implements View.OnClickListener {
	final LiveCameraActivity activity;

	TrainingMessageClickListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// A tap hides the overlay. AppSettings.setTrainingShown(false) is called each time it
		// is dismissed.
		activity.trainingMessage.setVisibility(View.GONE);
		AppSettings.setTrainingShown(false);
	}
}
