/*
 * Shows the welcome pages, either as onboarding or, when started with the about flag, as a view
 * the user scrolls through and leaves. In the about case the enter button is hidden and scrolling
 * to the end closes the page. Otherwise the button clears the welcome-page setting and opens
 * MainActivity.
 */
package com.rd.kx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rd.kx.res.ResIds;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.ui.ScrollLayout;

public class WelcomePageActivity extends Activity {

	private Button button;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(ResIds.LayoutIds.welcomePage);
		button = (Button) findViewById(ResIds.ViewIds.enterButton);
		boolean showInAbout = getIntent().getBooleanExtra(
				"wel_page_show_in_about_key", false);

		if (showInAbout) {
			button.setVisibility(View.GONE);
			((ScrollLayout) findViewById(ResIds.ViewIds.scrollLayout)).setOnScrollListener(new ScrollLayout.OnScrollListener() {
				@Override
				public void onScreenSelected(int i) {
				}

				@Override
				public void onScrolled(int scrollX) {
				}

				@Override
				public void onScrollEnd() {
					// Reaching the end of the scroll returns to the caller.
					onBackPressed();
				}
			});
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterMain();
			}
		});
	}

	protected final void enterMain() {
		// 设置为false
		if (AppSettings.isShowWelcomePage()) {
			AppSettings.setShowWelcomePage(false);
		}

		// 进入主界面
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(ResIds.AnimIds.enterAnim,ResIds.AnimIds.exitAnim);
		// Finishing removes this page, so pressing back in MainActivity does not return here.
		finish();
	}

}
