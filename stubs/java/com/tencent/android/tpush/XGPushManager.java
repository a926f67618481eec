/*
 * Stand-in, not the real library: Tencent XG push's manager. registerPush binds this install's
 * token (XGPushConfig) and tells the app's XGPushBaseReceiver (FEEDBACK, type 1). A notification
 * the user opens starts the app's activity with the message in the intent ("xg_title",
 * "xg_content", "xg_custom_content"): onActivityStarted hands it over as an XGPushClickedResult
 * (null when the activity was not opened from one) until onActivityStoped marks it seen.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class XGPushManager {

	private XGPushManager() {
	}

	public static void registerPush(Context context) {
		Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", XGPushBaseReceiver.REGISTER);
		intent.putExtra("errCode", 0);
		intent.putExtra("token", XGPushConfig.getToken(context));
		context.sendBroadcast(intent);
	}

	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null || !intent.hasExtra("xg_content") && !intent.hasExtra("xg_custom_content")) {
			return null;
		}
		return new XGPushClickedResult(intent.getStringExtra("xg_title"), intent.getStringExtra("xg_content"),
				intent.getStringExtra("xg_custom_content"));
	}

	public static void onActivityStoped(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent != null) {
			intent.removeExtra("xg_title");
			intent.removeExtra("xg_content");
			intent.removeExtra("xg_custom_content");
		}
	}
}
