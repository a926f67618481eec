/*
 * Shows the help page for the app's channel in a WebView and lets the user force a fresh copy. The
 * page URL is filled with the channel from AppInfo and loaded with cache-first settings, so a
 * stored copy is preferred over the network. reloadHelpPage, run by the refresh button or at start
 * when the needUpdate extra is true, deletes cache files, clears the WebView cache and reloads,
 * but only when the network type is not 0. Links inside the page open in an external viewer, and
 * the back key steps through the WebView's history before closing the screen.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rd.lib.storage.AppInfo;
import com.rd.lib.ui.ExtButton;

import java.io.File;

/**
 * 帮助页面
 * 
 */
public class HelpActivity extends BaseActivity {

	private ExtButton backButton;
	private ExtButton refreshButton;
	private WebView webView = null;

	private boolean needUpdate;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// Defaults to false, so the cached page is shown unless the caller asks for an update.
		needUpdate = this.getIntent().getBooleanExtra("needUpdate", false);
		pageName = getString(R.string.activity_page_name_help);
		((TextView) findViewById(R.id.tvTitle)).setText(pageName);
		backButton = (ExtButton) findViewById(R.id.btnNavigationPrevious);
		backButton.setText(R.string.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				finish();
			}
		});
		// The navigation's next button is restyled as the refresh control.
		refreshButton = (ExtButton) findViewById(R.id.btnNavigationNext);
		refreshButton.setStyle(0);
		refreshButton.setBackgroundResource(R.drawable.help_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 刷新
				reloadHelpPage();
			}
		});

		webView = (WebView) findViewById(R.id.wv);

		webView.loadUrl(String.format(
				"http://www.app-site.example/android-help-%s/index.html",
				AppInfo.getChannel(HelpActivity.this)));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Cache-first loading can keep showing an old page, which is why refresh clears the cache
		// before loading again.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setWebViewClient(new ExternalLinkClient());
		if (needUpdate) {
			reloadHelpPage();
		}

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_in_from_left,
				R.anim.activity_out_to_right);
	}

	/**
	 * 清理缓存后重新刷新页面
	 */
	private void reloadHelpPage() {
		// When the network type is 0 the refresh does nothing, leaving the cached page in place.
		int networkType = AppInfo.getNetworkType(HelpActivity.this);
		if (networkType != 0) {
			// Passing the current time as the limit removes nearly every file under the cache
			// directory before the WebView's own cache is cleared.
			deleteExpiredFiles(getCacheDir(), System.currentTimeMillis());
			webView.clearCache(true);
			webView.loadUrl(String.format(
					"http://www.app-site.example/android-help-%s/index.html",
					AppInfo.getChannel(HelpActivity.this)));
		}
	}

	/**
	 * Every link the page tries to load is handed to an ACTION_VIEW activity; returning true keeps
	 * the WebView from loading it itself.
	 */
	private final class ExternalLinkClient extends WebViewClient {

		public final boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(url));
			startActivity(intent);
			return true;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back first walks the WebView history; only with no history left does the activity handle
		// the key and close.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			consumed = true;
			webView.goBack();
			return consumed;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	/**
	 * 递归删除目录及子目录下修改时间早于 now 的文件
	 * 
	 * @param dir
	 *            将要清理的文件目录
	 * @param now
	 *            时间界限（毫秒）
	 * @return 删除的文件数目
	 */
	private int deleteExpiredFiles(File dir, long now) {
		int count = 0;
		// A null path or a plain file yields 0 without touching anything.
		if (dir != null && dir.isDirectory()) {
			try {
				// Subdirectories are emptied first, so the following delete on the directory
				// itself can succeed once it is empty; a folder with two old files yields 3.
				for (File innerFile : dir.listFiles()) {
					if (innerFile.isDirectory()) {
						/* 递规的方式删除文件夹 */
						count += deleteExpiredFiles(innerFile, now);
					}
					// Any exception, such as listFiles returning null, stops the scan but keeps
					// the count gathered so far.
					if (innerFile.lastModified() < now && innerFile.delete()) {
						count++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}
}
