/*
 * Receives a head image URL from the avatar uploader and loads it into the user head view through
 * runOnUiThread, because view changes belong on the UI thread.
 */
package com.rd.kx;

import com.rd.account.AvatarUploader;

final class UserHeadCallback implements AvatarUploader.OnHeadUrlListener{
	final LocalVideosActivity activity;
	UserHeadCallback(LocalVideosActivity paramLocalVideosActivity){
		this.activity = paramLocalVideosActivity;
	}
	@Override
	public void onHeadUrl(String headUrl) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.userHeadImageLoader
				.loadImage(headUrl, activity.userHeadView);					
			}
		});
	}
}
