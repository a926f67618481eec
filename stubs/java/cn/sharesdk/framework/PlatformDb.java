/*
 * Stand-in, not the real library: ShareSDK's store of a platform's authorised account (token, expiry,
 * user id, name, icon and the platform's own fields), kept in the app's SharedPreferences
 * "sharesdk_<platform>", or in memory while ShareSDK has no Context.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class PlatformDb {

	private final SharedPreferences prefs;
	private final Map<String, String> values = new HashMap<String, String>();

	PlatformDb(Context context, String platform) {
		prefs = context == null ? null : context.getSharedPreferences("sharesdk_" + platform, Context.MODE_PRIVATE);
		if (prefs != null) {
			for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
				values.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
	}

	public String get(String key) {
		synchronized (values) {
			return values.get(key);
		}
	}

	void put(String key, String value) {
		synchronized (values) {
			values.put(key, value);
			if (prefs != null) {
				prefs.edit().putString(key, value).commit();
			}
		}
	}

	public String getToken() {
		return get("token");
	}

	/** When the token expires, in ms since the epoch. */
	public long getExpiresTime() {
		String t = get("expiresTime");
		return t == null ? 0 : Long.parseLong(t);
	}

	public String getUserId() {
		return get("userId");
	}

	public String getUserName() {
		return get("userName");
	}

	public String getUserIcon() {
		return get("userIcon");
	}

	boolean isValid() {
		String token = getToken();
		return token != null && token.length() > 0 && getExpiresTime() > System.currentTimeMillis();
	}

	void removeAccount() {
		synchronized (values) {
			values.clear();
			if (prefs != null) {
				prefs.edit().clear().commit();
			}
		}
	}
}
