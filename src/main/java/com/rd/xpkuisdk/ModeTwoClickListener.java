/*
 * Switches the crop screen to square cropping (mode 2) when its button is clicked.
 */
package com.rd.xpkuisdk;

import android.view.View;

final class ModeTwoClickListener implements View.OnClickListener {
	final CropVideoActivity activity;

	ModeTwoClickListener(CropVideoActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		this.activity.applyMode(2);
	}
}
