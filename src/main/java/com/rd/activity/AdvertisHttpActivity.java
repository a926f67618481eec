/*
 * Shows a web page under an action bar. Its title comes first from the intent and then from each
 * loaded page's own title. The intent supplies the address, and every "%s" in it is replaced by
 * AppInfo.getUrlParam before loading; a fixed default page is used when the address is null or
 * empty. Links open inside the same WebView and JavaScript alerts become app dialogs. The back key
 * walks the WebView history before leaving, and a menu item opens the same address in an external
 * browser.
 */
package com.rd.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rd.common.DialogUtils;
import com.rd.web.WebUtils;
import com.rd.lib.storage.AppInfo;
import com.landerix.lib.R;

public class AdvertisHttpActivity extends Activity {

	private WebView webView = null;

	/**
	 * 为"1"时关闭页面不播放切换动画
	 */
	private String mode;

	private boolean needUpdate;

	private String url;
	ActionBar actionBar;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Feature 9 is Window.FEATURE_ACTION_BAR_OVERLAY, so the action bar overlays the content.
		// The delayed margin below moves the content out from under it.
		requestWindowFeature(9);
		actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(R.drawable.kxsp_back_button_selector);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		Intent intent = getIntent();
		needUpdate = intent.getBooleanExtra("needUpdate", false);
		mode = intent.getStringExtra("快秀");
		url = intent.getStringExtra("httpURL");
		String title = intent.getStringExtra("title");
		actionBar.setTitle(title);

		// Finds the platform's own action_bar_title view by resource name so the title text can be
		// recolored.
		TextView actionBarTitle = (TextView) findViewById(Resources.getSystem()
				.getIdentifier("action_bar_title", "id", "android"));
		actionBarTitle.setTextColor(getResources()
				.getColor(R.color.title_text_color));
		actionBar.show();

		final View contentView = LayoutInflater.from(this).inflate(
				R.layout.activity_advertis_http, null);
		setContentView(contentView);
		// Runs after 100 ms so the action bar has a measured height. That height becomes the
		// content's top margin, so the page starts below the overlaid bar.
		contentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				int i = actionBar.getHeight();
				FrameLayout.LayoutParams effectParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				effectParams.setMargins(0, i, 0, 0);
				contentView.setLayoutParams(effectParams);
			}
		}, 100);

		webView = (WebView) findViewById(R.id.webview);
		WebUtils.init(webView, this);
		webView.setWebViewClient(new AdvertViewClient());
		webView.setWebChromeClient(new AdvertChromeClient());
		// The null and empty checks fall back to the default page. Otherwise every "%s"
		// placeholder is filled with the app's URL parameters.
		if (!"".equals(url) && null != url) {
			webView.loadUrl(url.replace("%s", AppInfo.getUrlParam(this)));
		} else {
			webView.loadUrl(String.format("http://www.baidu.com",
					AppInfo.getUrlParam(this)));
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.advertis_http, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.open_in_browser) {
			// Builds the same address as onCreate, so the external browser opens the page shown
			// here.
			Uri uri = Uri.parse(TextUtils.isEmpty(url) ? "http://www.baidu.com"
					: url.replace("%s", AppInfo.getUrlParam(this)));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		if (!"1".equals(mode)) {
			overridePendingTransition(R.anim.close_enter,
					R.anim.close_exit);
		}

	}

	/**
	 * Keeps every link inside this WebView by loading it here and reporting the navigation as
	 * handled.
	 */
	private static final class AdvertViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		};
	}

	/**
	 * Alerts are shown through DialogUtils and confirmed at once, so the page script continues
	 * without waiting for the user.
	 */
	private static final class AdvertChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			DialogUtils.showDialog(view.getContext(), "", message, "",null, "", null);
			result.confirm();
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Replaces the intent title with the page's own title when the page provides one.
			if (!TextUtils.isEmpty(title)) {
				((Activity) view.getContext()).getActionBar().setTitle(title);
			}
			super.onReceivedTitle(view, title);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first. It leaves the screen only when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	
}
