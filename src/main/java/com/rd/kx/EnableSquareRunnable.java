/*
 * When run, re-enables the show-square and create-video views, skipping either one that is still
 * null.
 */
package com.rd.kx;

final class EnableSquareRunnable implements Runnable
{
		final LocalVideosActivity activity;
		EnableSquareRunnable(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}

        @Override
		public final void run()
		{
			if(this.activity.showSquareView != null){
				this.activity.showSquareView.setEnabled(true);
			}
			
			if(this.activity.createVideoView != null){
				this.activity.createVideoView.setEnabled(true);
			}
		}
	}
