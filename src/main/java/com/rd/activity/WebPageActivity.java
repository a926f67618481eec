package com.rd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rd.kx.R;
import com.rd.xpkuisdk.ui.RdWebView;

/**
 * A screen showing one page of the app's web site under a title bar with a back button. The page
 * reaches the app through the object {@link #createBridge()} gives, named "android" in its script;
 * the title bar shows the page's title.
 */
public abstract class WebPageActivity extends Activity {

	protected RdWebView webView;
	protected TextView titleView;

	/** The address of the page, built from the intent's extras. */
	protected abstract String getPageUrl();

	/** The object whose @JavascriptInterface methods the page calls. */
	protected abstract Object createBridge();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_activity);
		View back = findViewById(R.id.preview_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titleView = (TextView) findViewById(R.id.preview_title);
		webView = (RdWebView) findViewById(R.id.web_view);
		webView.setTitleListener(new RdWebView.TitleListener() {
			@Override
			public void onTitleChanged(String title) {
				titleView.setText(title);
			}
		});
		webView.addJsInterface(createBridge());
		webView.loadUrl(getPageUrl());
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		webView.release();
		super.onDestroy();
	}
}
