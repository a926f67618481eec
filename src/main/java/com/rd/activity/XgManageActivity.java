package com.rd.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rd.kx.R;

/**
 * 推送提醒: which reminders the logged-in account gets (push, comments, private messages).
 */
public class XgManageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xgmanage);
		SettingSwitches.bind(this, R.string.xg_manage_title, "xg_manage",
				new int[] {R.id.xg_xg_btn, R.id.xg_comment_btn, R.id.xg_sms_btn},
				new String[] {"xg", "comment", "sms"});
	}
}
