package com.rd.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rd.kx.R;

/**
 * 隐私设置: who may comment on or message the logged-in account, and which of its lists are
 * public.
 */
public class YinSiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yinsi);
		SettingSwitches.bind(this, R.string.yinsi_title, "yinsi",
				new int[] {R.id.yinsi_comment_manage, R.id.yinsi_chat_manage, R.id.yinsi_fav_public,
						R.id.yinsi_friend_public, R.id.yinsi_idol_public},
				new String[] {"comment", "chat", "fav", "friend", "idol"});
	}
}
