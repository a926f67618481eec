/*
 * Opens the main activity with the show-create-layout extra true, then turns off the transition.
 * This is its only difference from ReturnToMainClickListener.
 */
package com.rd.kx;

import android.content.Intent;
import android.view.View;

final class ReturnToMainWithCreateListener implements View.OnClickListener
{
		final LocalVideosActivity activity;

		ReturnToMainWithCreateListener(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}

		@Override
		public final void onClick(View paramView)
		{
			Intent intent = new Intent(activity, MainActivity.class);
			
			intent.putExtra(LocalVideosActivity.SHOW_CREATE_MAIN_LAYOUT, true);
			activity.startActivity(intent);
			
			// 关闭动画
			activity.overridePendingTransition(0, 0);
		}
	}
