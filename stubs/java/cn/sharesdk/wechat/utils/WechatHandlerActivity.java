/*
 * Stand-in, not the real library: ShareSDK's receiver of WeChat's requests (the app's
 * wxapi.WXEntryActivity extends it). WeChat starts it with the request in the intent: int extra
 * "wx_command" (3: WeChat asks for a message, 4: WeChat asks the app to show one) and the message
 * as "wx_title", "wx_description" and "wx_ext_info" (an app-extend payload). It hands the message
 * to onGetMessageFromWXReq or onShowMessageFromWXReq, then closes.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

	private static final int GET_MESSAGE = 3;
	private static final int SHOW_MESSAGE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = intent.getStringExtra("wx_title");
		msg.description = intent.getStringExtra("wx_description");
		String ext = intent.getStringExtra("wx_ext_info");
		if (ext != null) {
			msg.mediaObject = new WXAppExtendObject(ext);
		}
		int command = intent.getIntExtra("wx_command", 0);
		if (command == GET_MESSAGE) {
			onGetMessageFromWXReq(msg);
		} else if (command == SHOW_MESSAGE) {
			onShowMessageFromWXReq(msg);
		}
		finish();
	}

	/** WeChat asks this app for a message to send; the default sends none. */
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	/** WeChat asks this app to show a message; the default shows none. */
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
