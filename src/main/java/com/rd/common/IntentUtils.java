package com.rd.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.rd.lib.storage.AppInfo;

/**
 * Hands work to other apps through intents.
 */
public final class IntentUtils {

	private IntentUtils() {
	}

	/** Opens the messaging app with an invitation to the app, addressed to the phone number. */
	public static void invite(Activity activity, String phone) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
		intent.putExtra("sms_body", "我在用" + AppInfo.getAppName(activity) + "拍短视频，一起来玩吧！");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "没有可以发送短信的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
