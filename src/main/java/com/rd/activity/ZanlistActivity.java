package com.rd.activity;

import android.webkit.JavascriptInterface;

/**
 * Who liked a video: the page whose address the extra "zanlisturl" holds. A tap on a user opens
 * {@link #onUserClicked(String)}.
 */
public abstract class ZanlistActivity extends WebPageActivity {

	public abstract void onUserClicked(String userId);

	@Override
	protected String getPageUrl() {
		return getIntent().getStringExtra("zanlisturl");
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
