package com.rd.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.kx.R;

/**
 * The account's on/off settings of a settings screen: each check box keeps its state in the
 * screen's preferences under the account's guid (on until turned off).
 */
final class SettingSwitches {

	private SettingSwitches() {
	}

	static void bind(final Activity activity, int titleId, String prefsName, int[] boxIds, String[] keys) {
		((TextView) activity.findViewById(R.id.title_text)).setText(titleId);
		activity.findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		final SharedPreferences prefs = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		for (int i = 0; i < boxIds.length; i++) {
			final String key = UserSession.getUserId() + "_" + keys[i];
			CheckBox box = (CheckBox) activity.findViewById(boxIds[i]);
			box.setChecked(prefs.getBoolean(key, true));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					prefs.edit().putBoolean(key, checked).commit();
				}
			});
		}
	}
}
