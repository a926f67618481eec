package com.rd.activity;

import android.webkit.JavascriptInterface;

import com.rd.web.WebUtils;

/**
 * The users the account has blocked. A tap on one opens {@link #onUserClicked(String)}.
 */
public abstract class BlackListActivity extends WebPageActivity {

	public abstract void onUserClicked(String userId);

	@Override
	protected String getPageUrl() {
		return WebUtils.blacklist();
	}

	@Override
	protected Object createBridge() {
		return new Object() {
			@JavascriptInterface
			public void UserHome(String userId) {
				onUserClicked(userId);
			}
		};
	}
}
