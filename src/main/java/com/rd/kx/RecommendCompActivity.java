/*
 * Builds a one-line post from the intent's extras and shares it through ShareSDK. onCreate picks
 * the platform and fills the editable box, and the send button calls send, which sets a result
 * listener on the platform and shares whatever text the box holds at that moment. The SDK's
 * results are moved to the main thread before any toast or finish.
 */
package com.rd.kx;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.rd.common.ShareUtils;
import com.rd.kx.utils.MediaUtils;

import java.util.HashMap;

/**
 * Recommends the app to one Weibo friend: a post that names the friend (extra "name", the
 * friend's nick) on Sina or Tencent Weibo (extra "sinaOrTencent": "sina" or "tencent"), as
 * AppRecommendActivity opens it.
 */
public class RecommendCompActivity extends BaseActivity {

	private EditText contentEdit;
	private String platformName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getString(R.string.recommend_comp_title);
		setContentView(R.layout.activity_recommend_comp);
		setTextById(R.id.title_text, pageName);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Any value other than "tencent", a missing extra included, picks Sina Weibo.
		platformName = "tencent".equals(getIntent().getStringExtra("sinaOrTencent")) ? TencentWeibo.NAME
				: SinaWeibo.NAME;
		contentEdit = (EditText) findViewById(R.id.recommend_content);
		// The friend's nick goes first as an @-mention; a missing "name" extra is written as
		// "@null" by string concatenation.
		contentEdit.setText("@" + getIntent().getStringExtra("name") + " "
				+ getString(R.string.recommend_comp_text, MediaUtils.getAppLabel(this, "")));
		findViewById(R.id.recommend_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	/** Posts the text on the friend's platform; a post that went out closes the screen. */
	final void send() {
		Platform platform = ShareSDK.getPlatform(platformName);
		// The listener is set again on every send, replacing the earlier one. An error only shows
		// a toast and keeps the screen, so the user can edit and send again; a cancel does
		// nothing.
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				// runOnUiThread moves the toast and finish to the main thread, whichever thread
				// the SDK calls back on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShareUtils.showToast(RecommendCompActivity.this, R.string.help_recommend_scuess_chichek);
						finish();
					}
				});
			}

			@Override
			public void onError(Platform p, int action, Throwable t) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShareUtils.showToast(RecommendCompActivity.this, R.string.help_recommend_faild_chichek);
					}
				});
			}

			@Override
			public void onCancel(Platform p, int action) {
			}
		});
		Platform.ShareParams params = new Platform.ShareParams();
		// The text is read at send time, so the user's edits to the prefilled post are what gets
		// posted.
		params.setText(contentEdit.getText().toString());
		platform.share(params);
	}
}
