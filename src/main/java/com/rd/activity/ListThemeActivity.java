package com.rd.activity;

import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * An event's topics: the page whose address the extra "listtheme...." holds. A chosen topic goes
 * to {@link #openTheme(Intent)} as an intent carrying its name ("theme....") and id
 * ("theme.id...").
 */
public abstract class ListThemeActivity extends WebPageActivity {

	protected abstract void openTheme(Intent data);

	@Override
	protected String getPageUrl() {
		return getIntent().getStringExtra("listtheme....");
	}

	@Override
	protected Object createBridge() {
		return new Object() {
			@JavascriptInterface
			public void ListTheme(String theme, int themeId) {
				Intent data = new Intent();
				data.putExtra("theme....", theme);
				data.putExtra("theme.id...", themeId);
				openTheme(data);
			}
		};
	}
}
