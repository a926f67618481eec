/*
 * Toggles the local popup anchored on the kx video radio, using popupDismissed as it stands when
 * run.
 */
package com.rd.kx;

final class ShowPopupRunnable implements Runnable
{
		final LocalVideosActivity activity;
		ShowPopupRunnable(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}

        @Override
		public final void run()
		{
			activity.toggleLocalPopup(this.activity.popupDismissed, this.activity.kxVideoRadio);
		}
	}
