/*
 * Stand-in, not the real library: Tencent XG push's receiver, which the app extends. XG push
 * reaches it through broadcasts to the app's package (the manifest gives the receiver these two
 * actions):
 * - "com.tencent.android.tpush.action.PUSH_MESSAGE": a message, extras "title", "content",
 *   "custom_content";
 * - "com.tencent.android.tpush.action.FEEDBACK": the outcome of a request, int extra "type"
 *   (1 register, 2 unregister, 3 set tag, 4 delete tag, 5 notification shown, 6 notification
 *   clicked), int "errCode" (0 = done), and "token", "tag" or "title"/"content"/"custom_content".
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	static final String ACTION_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	static final int REGISTER = 1, UNREGISTER = 2, SET_TAG = 3, DELETE_TAG = 4, SHOWED = 5, CLICKED = 6;

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		String custom = intent.getStringExtra("custom_content");
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			onTextMessage(context, new XGPushTextMessage(title, content, custom));
			return;
		}
		if (!ACTION_FEEDBACK.equals(intent.getAction())) {
			return;
		}
		int err = intent.getIntExtra("errCode", 0);
		switch (intent.getIntExtra("type", 0)) {
		case REGISTER:
			onRegisterResult(context, err, new XGPushRegisterResult(intent.getStringExtra("token")));
			break;
		case UNREGISTER:
			onUnregisterResult(context, err);
			break;
		case SET_TAG:
			onSetTagResult(context, err, intent.getStringExtra("tag"));
			break;
		case DELETE_TAG:
			onDeleteTagResult(context, err, intent.getStringExtra("tag"));
			break;
		case SHOWED:
			onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom));
			break;
		case CLICKED:
			onNotifactionClickedResult(context, new XGPushClickedResult(title, content, custom));
			break;
		default:
			break;
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);
}
