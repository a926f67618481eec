/*
 * Stand-in, not the real library: Tencent XG push's settings. getToken is this install's device
 * token (40 hex digits), made on first use and kept in the SharedPreferences "XGPush".
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class XGPushConfig {

	private XGPushConfig() {
	}

	public static synchronized String getToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("XGPush", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			byte[] bytes = new byte[20];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			token = sb.toString();
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}
}
