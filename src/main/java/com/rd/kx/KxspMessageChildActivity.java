/*
 * Wires the inherited message list so tapping a user opens their profile and tapping a video opens
 * its detail page.
 */
package com.rd.kx;

import com.rd.activity.MenuMessageChildActivity;
import com.rd.kx.utils.MediaUtils;
import com.rd.model.IVideoItemInfo;

public class KxspMessageChildActivity extends MenuMessageChildActivity{

	@Override
	protected void onUserClicked(String userId) {
		MediaUtils.openUserProfile(this, userId);
	}
	@Override
	protected void openVideo(IVideoItemInfo data) {
		MediaUtils.openVideoDetail(this, data);
	}
}
