/*
 * Switches to the kx video option. It moves the selection off the local option, points the shared
 * adapter at the kx page with the thumbnail loader, and reloads.
 */
package com.rd.kx;

import android.view.View;

final class KxVideoTabClickListener implements View.OnClickListener
{
		final LocalVideosActivity activity;

		KxVideoTabClickListener(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}

		@Override
		public final void onClick(View paramView)
		{
			activity.localVideoOption.setSelected(false);
			activity.kxVideoOption.setSelected(true);
			activity.videoAdapter.setPage(this.activity.kxVideoPage, this.activity.thumbnailLoader);
			activity.reloadVideos();
		}
	}
