/*
 * On click, has the activity update its my-videos list only when the login manager reports a
 * logged-in user; otherwise the click does nothing.
 */
package com.rd.kx;

import android.view.View;

import com.rd.service.LoginManager;

final class LoginClickListener implements View.OnClickListener
{
		final LocalVideosActivity activity;

		LoginClickListener(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}
        @Override
		public final void onClick(View paramView)
		{
        	LoginManager.getInstance();
			boolean bool = LoginManager.isLogin();
			
			if (bool){
				activity.updateMyVideos();
			}
		}
	}
