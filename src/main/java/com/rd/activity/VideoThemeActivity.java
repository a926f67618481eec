package com.rd.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.rd.kx.R;
import com.rd.model.IVideoItemInfo;
import com.rd.web.WebUtils;

/**
 * A topic's videos: the topic's name in the extra "theme....", its id in "theme.id...". The
 * title bar's button records a video for the topic ({@link #recordForTheme(String)}); authors and
 * videos go to the members subclasses give.
 */
public abstract class VideoThemeActivity extends WebPageActivity {

	public abstract void onUserClicked(String userId);

	public abstract void openVideo(IVideoItemInfo info);

	public abstract void recordForTheme(String topic);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String theme = getIntent().getStringExtra("theme....");
		titleView.setText(theme);
		TextView recordButton = (TextView) findViewById(R.id.btn_preview_right);
		recordButton.setText(R.string.theme_record);
		recordButton.setVisibility(View.VISIBLE);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordForTheme(theme);
			}
		});
	}

	@Override
	protected String getPageUrl() {
		return WebUtils.themevideolist(this, getIntent().getIntExtra("theme.id...", 0), false);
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
				WebUtils.onPlayVideo(VideoThemeActivity.this, dataUrl, new WebUtils.Loader() {
					@Override
					public void onPlayVideo(IVideoItemInfo info) {
						openVideo(info);
					}
				});
			}
		};
	}
}
