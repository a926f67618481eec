/*
 * Posts an invitation to Sina Weibo through ShareSDK. The text box starts with the invitation; the
 * @ button opens the account's followings and appends each chosen name as " @name", so picking two
 * friends adds " @a @b". Send shares the trimmed text, and the result is shown in a toast, closing
 * the screen only on success.
 */
package com.rd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rd.kx.R;

import java.util.ArrayList;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.FollowList;
import cn.sharesdk.sina.weibo.SinaWeibo;

/**
 * Invites Sina Weibo friends: the invitation, with the friends picked from the account's
 * followings named (@), is posted to Sina Weibo.
 */
public class InviteSinaActivity extends Activity {

	private EditText textEdit;
	private Platform weibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_sina);
		// ShareSDK is initialised before the Weibo platform is fetched from it.
		ShareSDK.initSDK(this);
		weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		textEdit = (EditText) findViewById(R.id.invite_text);
		textEdit.setText(R.string.invite_text);
		findViewById(R.id.invite_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.invite_at).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFriends();
			}
		});
		findViewById(R.id.invite_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	final void pickFriends() {
		FollowList list = new FollowList();
		list.setPlatform(weibo);
		list.setAtSelectListener(new FollowList.AtSelectListener() {
			@Override
			public void onSelectFinish(ArrayList<String> selected) {
				StringBuilder text = new StringBuilder(textEdit.getText());
				for (String name : selected) {
					text.append(" @").append(name);
				}
				textEdit.setText(text);
			}
		});
		list.show(this, null);
	}

	final void send() {
		String text = textEdit.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// Empty text is not posted. The listener is set before share so that this post's outcome
		// reaches it; a cancel shows nothing and leaves the screen open.
		weibo.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				tell(getString(R.string.invite_sent), true);
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				// The failure message is the string resource followed by the error's own message.
				tell(getString(R.string.invite_failed) + t.getMessage(), false);
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText(text);
		weibo.share(params);
	}

	/**
	 * runOnUiThread posts the toast and finish to the UI thread when called from another thread,
	 * so tell works wherever the platform reports from.
	 */
	final void tell(final String message, final boolean close) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(InviteSinaActivity.this, message, Toast.LENGTH_SHORT).show();
				if (close) {
					finish();
				}
			}
		});
	}
}
