/*
 * Stand-in, not the real library: ShareSDK's entry point. It knows the platforms the app names
 * (Sina Weibo, Tencent Weibo, WeChat) and keeps one of each per application.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareSDK {

	private static final String[] NAMES = { SinaWeibo.NAME, TencentWeibo.NAME, Wechat.NAME };
	private static Context context;
	private static final Map<String, Platform> platforms = new LinkedHashMap<String, Platform>();

	private ShareSDK() {
	}

	public static synchronized void initSDK(Context c) {
		Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		if (app != context) {
			context = app;
			platforms.clear();
		}
	}

	public static Platform getPlatform(String name) {
		return getPlatform(null, name);
	}

	/** null for a name ShareSDK does not know. */
	public static synchronized Platform getPlatform(Context c, String name) {
		if (c != null) {
			initSDK(c);
		}
		Platform p = platforms.get(name);
		if (p == null) {
			if (SinaWeibo.NAME.equals(name)) {
				p = new SinaWeibo(context);
			} else if (TencentWeibo.NAME.equals(name)) {
				p = new TencentWeibo(context);
			} else if (Wechat.NAME.equals(name)) {
				p = new Wechat(context);
			}
			if (p != null) {
				platforms.put(name, p);
			}
		}
		return p;
	}

	public static synchronized Platform[] getPlatformList(Context c) {
		Platform[] list = new Platform[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			list[i] = getPlatform(c, NAMES[i]);
		}
		return list;
	}
}
