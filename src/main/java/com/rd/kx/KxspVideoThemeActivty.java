/*
 * Handles a theme page: user taps go through openUserPageIfLoggedIn, and videos open their detail
 * page. Recording for a theme first checks MainActivity.hasFreeSpace.
 */
package com.rd.kx;

import com.rd.activity.VideoThemeActivity;
import com.rd.common.ShareUtils;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.MediaUtils;
import com.rd.model.IVideoItemInfo;
import com.rd.xpkuisdk.SdkManager;
import com.rd.xpkuisdk.TitleCallback;

public class KxspVideoThemeActivty extends VideoThemeActivity{
	@Override
	public void onUserClicked(String userId) {
		MediaUtils.openUserPageIfLoggedIn(this, userId);
	}

	@Override
	public void openVideo(IVideoItemInfo info) {
		MediaUtils.openVideoDetail(this, info);
	}

	@Override
	public void recordForTheme(final String topic) {
		// With no free space only a message is shown. Otherwise the recorder opens, and the title
		// it returns goes to the share flow in MODE_RESUME along with the theme's topic.
		if (!MainActivity.hasFreeSpace) {
			ShareUtils.showMessage(this, ResIds.StringIds.noFreeSpace);
		} else {
			SdkManager.openRecorder(this, new TitleCallback() {

				@Override
				public void onTitle(final String title) {
					VideoShareHelper.startVideoShareWithTopic(
							KxspVideoThemeActivty.this, title,VideoShareActivity.MODE_RESUME,topic);
				}


			});
		}
	}
}
