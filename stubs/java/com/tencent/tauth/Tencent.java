/*
 * Stand-in, not the real library: Tencent QQ's open API for one app id. publishToQzone publishes
 * the video named by the bundle's "videoPath" to QZone: with the file on the device it answers
 * {"ret":0} and the video's name and size, otherwise a UiError; the answer comes on the main thread,
 * as QQ's does when the user returns from it.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Tencent {

	private static final Map<String, Tencent> instances = new HashMap<String, Tencent>();
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static synchronized Tencent createInstance(String appId, Context context) {
		Tencent t = instances.get(appId);
		if (t == null) {
			t = new Tencent(appId);
			instances.put(appId, t);
		}
		return t;
	}

	public void publishToQzone(Activity activity, Bundle params, final IUiListener listener) {
		final String path = params.getString("videoPath");
		final File file = path == null ? null : new File(path);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (file == null || !file.isFile()) {
					listener.onError(new UiError(-6, "文件不存在", path));
					return;
				}
				try {
					JSONObject res = new JSONObject();
					res.put("ret", 0);
					res.put("appid", appId);
					res.put("name", file.getName());
					res.put("size", file.length());
					listener.onComplete(res);
				} catch (JSONException e) {
					listener.onError(new UiError(-4, e.getMessage(), path));
				}
			}
		});
	}
}
