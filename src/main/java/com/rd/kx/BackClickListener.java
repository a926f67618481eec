/*
 * Forwards a back-control click to the activity's onBackPressed, so it acts as the device back key
 * does.
 */
package com.rd.kx;

import android.view.View;

final class BackClickListener implements View.OnClickListener
{
	final LocalVideosActivity activity;
	BackClickListener(LocalVideosActivity paramLocalVideosActivity){
		this.activity=paramLocalVideosActivity;
	}
    @Override
	public final void onClick(View v)
	{
		activity.onBackPressed();
	}
}
