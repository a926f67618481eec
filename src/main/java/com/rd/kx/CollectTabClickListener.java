/*
 * Switches the screen to the local-video option. It moves the selection off the kx option, points
 * the shared adapter at the local page with the activity's thumbnail loader, and then shows that
 * page.
 */
package com.rd.kx;

import android.view.View;

final class CollectTabClickListener implements View.OnClickListener
{
		final LocalVideosActivity activity;

		CollectTabClickListener(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}

		@Override
		public final void onClick(View paramView)
		{
			this.activity.kxVideoOption.setSelected(false);
			this.activity.localVideoOption.setSelected(true);
			
			this.activity.videoAdapter.setPage(this.activity.localVideoPage, this.activity.thumbnailLoader);
			
			// Cached items are only redrawn, and a null or empty list starts a fresh load instead.
			if((this.activity.localVideoPage.getItems() != null) && (this.activity.localVideoPage.getItems().size() != 0)) {
				this.activity.refreshPage(this.activity.localVideoPage);
			} else {
				this.activity.loadVideoList();
			}
		}
	}
