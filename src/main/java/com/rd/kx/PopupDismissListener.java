/*
 * Whenever the popup is dismissed, calls toggleLocalPopup with false and no anchor so the
 * activity's popup state follows.
 */
package com.rd.kx;

import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener
{
		final LocalVideosActivity activity;

		PopupDismissListener(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}

        @Override
		public final void onDismiss()
		{
        	activity.toggleLocalPopup(false, null);
		}
	}
