/*
 * Receives push-service callbacks, and most of them only log whether they succeeded along with the
 * error code. On a successful registration it uploads the device token, a product code and an OS
 * code from a background task. When a notification is shown, it parses the notification's custom
 * JSON content. Depending on "ptype", it then either reports a view statistic or replaces the
 * interaction counters and broadcasts that they changed.
 */
package com.rd.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rd.common.ApiRequests;
import com.rd.common.Logger;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.account.CountStats;
import com.rd.account.UserSession;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * 自定义消息接收器
 * */
public class PushReceiver extends XGPushBaseReceiver {

	/**
	 * 手机绑定时的回调,推送服务器注册结果
	 */
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Error code 0 means success; any other value is only logged together with the message.
		if (errorCode == 0) {
			text = message + "注册成功";

			final String token = message.getToken();
            Logger.log("PushReceiver", token);
			// The token upload runs as a background task, so the HTTP post does not run on the
			// thread delivering this callback.
			BackgroundTask.execute(new Runnable() {

				@Override
				public void run() {
					ArrayList<NameValuePair> urlParams = new ArrayList<NameValuePair>();
					urlParams.add(new BasicNameValuePair("devicetoken", token));
					// The session is initialised before its context is read for the process name.
					UserSession.init();
					// The product code is 3 when the process name is exactly "com.rd.kxlp" and 2
					// otherwise; the os value is sent as 2 in every case.
					String product = Integer
							.toString(UserSession.getContext()
									.getApplicationInfo().processName
									.equals("com.rd.kxlp") ? 3 : 2);
					urlParams.add(new BasicNameValuePair("product", product));
					String os = Integer.toString(2);
					urlParams.add(new BasicNameValuePair("os", os));
					String url = "http://push.example/openapi/verify/uploaddevicetoken";
					HttpPoster.post(url,
							urlParams.toArray(new NameValuePair[urlParams.size()]));
				}
			});
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		// The log text is built in both branches before this line, so success and failure are both
		// recorded.
		Logger.log("PushReceiver", text);
	}

	/**
	 * 手机反注册时的回调, 解除推送服务器的绑定
	 */
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		Logger.log("PushReceiver", text);
	}

	/**
	 * 设置标签结果的回调
	 */
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		Logger.log("PushReceiver", text);

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode,
			String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		Logger.log("PushReceiver", text);

	}

	/**
	 * 文本类型消息推送到达设备时的回调
	 */
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		Logger.log("PushReceiver", "onTextMessage===========" + message.getContent() + "///"
				+ message.getCustomContent() + "..message.toString()"
				+ message.toString());

		if (context == null || message == null) {
			return;
		}

		String customContent = message.getCustomContent();

		Logger.log("PushReceiver", "收到消息:" + message.toString());
	}

	/**
	 * 通知展示时的回调,自定义内容为JSON格式
	 */
	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "onNotifactionShowedResult通知被展示 ，title:"
				+ message.getTitle() + ",content:" + message.getContent()
				+ ",custom_content:" + message.getCustomContent();
        String jsonString = message.getCustomContent();
        // Only non-empty custom content is parsed. A JSONException from bad JSON or a missing
        // field is printed and skips the rest of the branch, but the final log line still runs.
        if (!TextUtils.isEmpty(jsonString)) {
            Logger.log("XgParseUtils", "Parse" + jsonString);
            try {
                JsonResponse response = new JsonResponse(jsonString);
                if (response.has("ptype")) {
                    String ptype = response.optString("ptype");
                    // For ptype "S" or "R", the "fid" value is reported as a view. getString
                    // throws if "fid" is absent, and an empty fid is skipped.
                    if ("S".equals(ptype) || "R".equals(ptype)) {
                        String fid = response.getString("fid");
                        if (!TextUtils.isEmpty(fid)) {
                            ApiRequests.reportViewStatistic(fid);
                        }
                    }
                    // reset runs before the three integer fields are read. If one of them is
                    // missing, the counters stay reset, and the update and both broadcasts are
                    // skipped.
                    if ("M".equals(ptype)) {
                        CountStats.reset();
                        CountStats.update(
                                response.getInt("fanscount"),
                                response.getInt("likecount"),
                                response.getInt("discusscount")
                        );
                        // These two broadcasts use their literal strings as action names, so
                        // receivers must register for exactly these strings to hear about the new
                        // counts.
                        context.sendBroadcast(new Intent("tuisongcountreceiver"));
                        context.sendBroadcast(new Intent("点击msg中选项,清除对应的count"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
		Logger.log("PushReceiver", text);
	}

	/**
	 * 通知被点击时的回调
	 */
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		Logger.log("PushReceiver", "onNotifactionClickedResult///////////" + message.getContent()
				+ "......." + message.getCustomContent());
		if (context == null || message == null) {
			return;
		}
		String text = "通知被打开 :" + message;
		Logger.log("PushReceiver", text);
	}

}
