/*
 * Shows the about screen: a title bar whose back button closes it, the app's label, and its
 * version name formatted into the about_version string.
 */
package com.rd.kx;

import android.os.Bundle;
import android.view.View;

import com.rd.kx.utils.MediaUtils;
import com.rd.lib.storage.AppInfo;

/**
 * 关于: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity's page tracking reports pageName to the analysis proxy; it is also reused
		// as the title.
		pageName = getString(R.string.about_title);
		setContentView(R.layout.activity_about);
		setTextById(R.id.title_text, pageName);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTextById(R.id.about_name, MediaUtils.getAppLabel(this, ""));
		setTextById(R.id.about_version, getString(R.string.about_version, AppInfo.getVersionName(this)));
	}
}
