/*
 * Shows a category's video list page and turns its JavaScript calls into the abstract members: a
 * user tap, a like list, and playing or sharing a video. For play and share the page passes a data
 * address, which WebUtils resolves into the video before the member is called.
 */
package com.rd.activity;

import android.webkit.JavascriptInterface;

import com.rd.model.IVideoItemInfo;
import com.rd.web.WebUtils;

/**
 * A category's videos: the page whose address the extra "类别url" holds. Its authors, videos,
 * shares and like lists go to the members subclasses give.
 */
public abstract class ListVideoActivity extends WebPageActivity {

	protected abstract void onUserClicked(String userId);

	protected abstract void openZanList(String url);

	protected abstract void openVideo(IVideoItemInfo item);

	protected abstract void shareVideo(IVideoItemInfo info);

	@Override
	protected String getPageUrl() {
		return getIntent().getStringExtra("类别url");
	}

	@Override
	protected Object createBridge() {
		return new Object() {
			// Only methods marked @JavascriptInterface can be called by the page, and such calls
			// arrive on a WebView thread, not the main thread.
			@JavascriptInterface
			public void UserHome(String userId) {
				onUserClicked(userId);
			}

			@JavascriptInterface
			public void ZanList(String url) {
				openZanList(url);
			}

			@JavascriptInterface
			public void PlayVideo(String dataUrl) {
				WebUtils.onPlayVideo(ListVideoActivity.this, dataUrl, new WebUtils.Loader() {
					@Override
					public void onPlayVideo(IVideoItemInfo info) {
						openVideo(info);
					}
				});
			}

			@JavascriptInterface
			public void ShareVideo(String dataUrl) {
				WebUtils.onPlayVideo(ListVideoActivity.this, dataUrl, new WebUtils.Loader() {
					@Override
					public void onPlayVideo(IVideoItemInfo info) {
						shareVideo(info);
					}
				});
			}
		};
	}
}
