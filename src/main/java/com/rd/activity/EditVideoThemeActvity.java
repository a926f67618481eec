/*
 * Lets the user choose a topic for a shared video, either from a list the server sends or by
 * typing one, and returns it to the caller as an extra under result code 63. The list starts empty
 * and fills when the themes arrive; until then the tip line stays up and shows any error message.
 */
package com.rd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.common.ApiRequests;
import com.rd.kx.R;

import java.util.ArrayList;

/**
 * Picks the topic of a video being shared: one of the server's topics or one typed in. The
 * topic goes back to the share screen (request 33) as "#topic#" with result 63.
 */
public class EditVideoThemeActvity extends Activity {

	public static final int RESULT_THEME = 63;
	public static final String EXTRA_THEME = "返回ideotheme";

	private ArrayAdapter<String> adapter;
	private TextView tipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_video_theme_actvity);
		((TextView) findViewById(R.id.title_text)).setText(R.string.theme_title);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final EditText input = (EditText) findViewById(R.id.theme_input);
		findViewById(R.id.theme_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnTheme(input.getText().toString());
			}
		});
		tipView = (TextView) findViewById(R.id.theme_tip);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) findViewById(R.id.theme_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnTheme(adapter.getItem(position));
			}
		});
		// The callbacks hand their work to the UI thread with runOnUiThread before touching the
		// adapter and tip view.
		ApiRequests.fetchThemes(new ApiRequests.ThemeCallback() {
			@Override
			public void onThemesLoaded(final ArrayList<String> themes) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.addAll(themes);
						tipView.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onError(final String msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tipView.setText(msg);
					}
				});
			}
		});
	}

	final void returnTheme(String theme) {
		// Null and blank input are ignored and the screen stays open. A topic without a leading #
		// is wrapped, so "travel" becomes "#travel#"; one that already starts with # is returned
		// as typed.
		theme = theme == null ? "" : theme.trim();
		if (TextUtils.isEmpty(theme)) {
			return;
		}
		if (!theme.startsWith("#")) {
			theme = "#" + theme + "#";
		}
		// RESULT_THEME, not RESULT_OK, tells the caller a topic came back.
		setResult(RESULT_THEME, new Intent().putExtra(EXTRA_THEME, theme));
		finish();
	}
}
