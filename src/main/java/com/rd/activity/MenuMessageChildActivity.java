package com.rd.activity;

import android.webkit.JavascriptInterface;

import com.rd.model.IVideoItemInfo;
import com.rd.web.WebUtils;

/**
 * One kind of the account's messages, by the char extra "请求分类a关注_p评论_x喜欢": 'a' new
 * followers, 'p' comments, 'x' likes. Users and videos named in them go to the members
 * subclasses give.
 */
public abstract class MenuMessageChildActivity extends WebPageActivity {

	protected abstract void onUserClicked(String userId);

	protected abstract void openVideo(IVideoItemInfo data);

	@Override
	protected String getPageUrl() {
		return WebUtils.messagelist(getIntent().getCharExtra("请求分类a关注_p评论_x喜欢", 'a'));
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
				WebUtils.onPlayVideo(MenuMessageChildActivity.this, dataUrl, new WebUtils.Loader() {
					@Override
					public void onPlayVideo(IVideoItemInfo info) {
						openVideo(info);
					}
				});
			}
		};
	}
}
