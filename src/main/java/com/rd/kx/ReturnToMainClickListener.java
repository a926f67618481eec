/*
 * Opens the main activity with the show-create-layout extra false, then turns off the transition
 * animation. This activity is not finished here.
 */
package com.rd.kx;

import android.content.Intent;
import android.view.View;

final class ReturnToMainClickListener implements View.OnClickListener
{
		final LocalVideosActivity activity;

		ReturnToMainClickListener(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}

		@Override
		public final void onClick(View paramView)
		{
			Intent intent = new Intent(activity, MainActivity.class);
			
			intent.putExtra(LocalVideosActivity.SHOW_CREATE_MAIN_LAYOUT, false);
			activity.startActivity(intent);
			
			// 关闭动画
			activity.overridePendingTransition(0, 0);
		}
	}
