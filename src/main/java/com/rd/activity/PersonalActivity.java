package com.rd.activity;

import android.webkit.JavascriptInterface;

import com.rd.model.IVideoItemInfo;
import com.rd.web.WebUtils;

/**
 * A user's page: the guid comes in the extra
 * "点击头像。获取作者的相关视频,传递用户的guid,localactivity,fansActivty,usercenterActivity专用", the tab
 * shown first (0 shared, 1 friends, 2 idols, 3 liked) in "点击头像。进入网页默认选中项", else in
 * "修改粉丝，关注，好友的下表". Users, videos, shares, like lists and fans go to the members subclasses
 * give.
 */
public abstract class PersonalActivity extends WebPageActivity {

	public abstract void onUserClicked(String userId);

	public abstract void shareVideo(IVideoItemInfo item);

	public abstract void openVideo(IVideoItemInfo info);

	public abstract void openZanList(String url);

	public abstract void openFans(String userId);

	@Override
	protected String getPageUrl() {
		String guid = getIntent().getStringExtra(
				"点击头像。获取作者的相关视频,传递用户的guid,localactivity,fansActivty,usercenterActivity专用");
		int item = getIntent().getIntExtra("点击头像。进入网页默认选中项",
				getIntent().getIntExtra("修改粉丝，关注，好友的下表", 0));
		return WebUtils.personal(guid, item);
	}

	@Override
	protected Object createBridge() {
		return new Object() {
			@JavascriptInterface
			public void UserHome(String userId) {
				onUserClicked(userId);
			}

			@JavascriptInterface
			public void ZanList(String url) {
				openZanList(url);
			}

			@JavascriptInterface
			public void FansListJump(String userId) {
				openFans(userId);
			}

			@JavascriptInterface
			public void PlayVideo(String dataUrl) {
				WebUtils.onPlayVideo(PersonalActivity.this, dataUrl, new WebUtils.Loader() {
					@Override
					public void onPlayVideo(IVideoItemInfo info) {
						openVideo(info);
					}
				});
			}

			@JavascriptInterface
			public void ShareVideo(String dataUrl) {
				WebUtils.onPlayVideo(PersonalActivity.this, dataUrl, new WebUtils.Loader() {
					@Override
					public void onPlayVideo(IVideoItemInfo info) {
						shareVideo(info);
					}
				});
			}
		};
	}
}
