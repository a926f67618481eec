/*
 * Fills the activity's popupLocation array with the video list's on-screen x and y.
 */
package com.rd.kx;

final class LocationUpdateRunnable implements Runnable
{
	final LocalVideosActivity activity;
	LocationUpdateRunnable(LocalVideosActivity paramLocalVideosActivity)
	{
		this.activity = paramLocalVideosActivity;
	}

    @Override
	public final void run()
	{
		this.activity.videoListView.getLocationOnScreen(this.activity.popupLocation);
	}
}
