/*
 * Lets the user turn the push service on or off; the choice is saved in AppSettings and the
 * service is started or stopped at once to match.
 */
package com.rd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rd.kx.R;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.service.PushService;

/**
 * 消息通知: whether the app keeps its push service (PushService) running.
 */
public class PushSetting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_setting);
		((TextView) findViewById(R.id.title_text)).setText(R.string.push_setting_title);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		CheckBox pushBox = (CheckBox) findViewById(R.id.push_serve_check);
		// Set before the listener is attached, so restoring the saved state does not run the start
		// or stop below.
		pushBox.setChecked(AppSettings.isPushServe());
		pushBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// The setting is saved before the service is touched, whatever that call does
				// next.
				AppSettings.setPushServe(checked);
				if (checked) {
					PushService.startServiceIfNeeded(PushSetting.this);
				} else {
					stopService(new Intent(PushSetting.this, PushService.class));
				}
			}
		});
	}
}
