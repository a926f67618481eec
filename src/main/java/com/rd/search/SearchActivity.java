/*
 * Video search screen built on a web page: getPageUrl names the page, and createBridge gives it an
 * object whose two script-callable methods turn a tapped author into onUserClicked and a tapped
 * video into openVideo.
 */
package com.rd.search;

import android.webkit.JavascriptInterface;

import com.rd.activity.WebPageActivity;
import com.rd.model.IVideoItemInfo;
import com.rd.web.WebUtils;

/**
 * The video search page. The videos and authors it finds go to the members subclasses give.
 */
public abstract class SearchActivity extends WebPageActivity {

	protected abstract void openVideo(IVideoItemInfo dto);

	protected abstract void onUserClicked(String userId);

	@Override
	protected String getPageUrl() {
		return WebUtils.searchvideo();
	}

	@Override
	protected Object createBridge() {
		return new Object() {
			@JavascriptInterface
			public void UserHome(String userId) {
				onUserClicked(userId);
			}

			@JavascriptInterface
			public void PlayVideo(String dataUrl) {
				// WebUtils.onPlayVideo is given the page's data URL and hands the video item it
				// builds to the Loader, which opens it.
				WebUtils.onPlayVideo(SearchActivity.this, dataUrl, new WebUtils.Loader() {
					@Override
					public void onPlayVideo(IVideoItemInfo info) {
						openVideo(info);
					}
				});
			}
		};
	}
}
