/*
 * Sets radioSource to 1 so RadioCheckedClickListener skips its toggle, then has the activity
 * select the tab for the new checked id.
 */
package com.rd.kx;

import com.rd.ui.MyRadioGroup;

final class RadioSwitchListener implements MyRadioGroup.OnCheckedChangeListener
{
	final LocalVideosActivity activity;
	RadioSwitchListener(LocalVideosActivity paramLocalVideosActivity) {
		this.activity=paramLocalVideosActivity;
	}
    @Override
	public final void onCheckedChanged(int paramInt)
	{
		activity.radioSource = 1;
		activity.selectTab(paramInt);
	}
}
