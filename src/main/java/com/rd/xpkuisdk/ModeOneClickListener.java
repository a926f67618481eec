/*
 * Switches the crop screen to free cropping (mode 1) when its button is clicked.
 */
package com.rd.xpkuisdk;

import android.view.View;

final class ModeOneClickListener implements View.OnClickListener {
	final CropVideoActivity activity;

	ModeOneClickListener(CropVideoActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		this.activity.applyMode(1);
	}
}
