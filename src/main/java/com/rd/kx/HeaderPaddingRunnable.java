/*
 * Pads the no-video layout's top by the header's height, so it must run after layout, since an
 * unmeasured view reports 0.
 */
package com.rd.kx;

final class HeaderPaddingRunnable implements Runnable
{
		final LocalVideosActivity activity;

		HeaderPaddingRunnable(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}

        @Override
		public final void run()
		{
        	this.activity.noVideoLayout.setPadding(0, activity.headerView.getHeight(), 0, 0);
		}
	}
