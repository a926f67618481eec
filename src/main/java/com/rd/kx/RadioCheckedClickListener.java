/*
 * A click on the checked kx radio toggles the local popup only when radioSource is 0.
 * RadioSwitchListener sets it to 1, and each such click resets it to 0.
 */
package com.rd.kx;

import android.view.View;

final class RadioCheckedClickListener implements View.OnClickListener
{
	final LocalVideosActivity activity;
	RadioCheckedClickListener(LocalVideosActivity paramLocalVideosActivity) {
		this.activity=paramLocalVideosActivity;
	}
    @Override
	public final void onClick(View view)
	{
		if (activity.kxVideoRadio.isChecked()) {
			if (activity.radioSource == 0) {
				activity.toggleLocalPopup(activity.popupDismissed, view);
			}
			activity.radioSource = 0;
		}
	}
}
