/*
 * Stand-in, not the real library: ShareSDK's WeChat (friends) platform (see Platform). Sharing goes
 * through the WeChat client and needs no account here; WeChat gives no friend list.
 */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;
import java.util.List;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public Wechat(Context context) {
		super(context, false, 0);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> friendPage(List<String> friends, int count, int page) {
		throw new UnsupportedOperationException("微信不提供好友列表");
	}

	@Override
	protected HashMap<String, Object> userInfo(String name, String id, String icon) {
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("openid", id);
		user.put("nickname", name);
		user.put("headimgurl", icon == null ? "" : icon);
		return user;
	}
}
