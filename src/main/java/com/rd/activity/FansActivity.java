package com.rd.activity;

import android.webkit.JavascriptInterface;

import com.rd.web.WebUtils;

/**
 * A user's fans (extra "fans_url_fguid": the user's guid). A tap on a fan opens
 * {@link #onUserClicked(String)}.
 */
public abstract class FansActivity extends WebPageActivity {

	public abstract void onUserClicked(String userId);

	@Override
	protected String getPageUrl() {
		return WebUtils.fanlist(getIntent().getStringExtra("fans_url_fguid"));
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
