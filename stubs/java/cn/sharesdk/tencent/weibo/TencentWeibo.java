/*
 * Stand-in, not the real library: ShareSDK's Tencent Weibo platform (see Platform). Posts need an
 * account and hold at most 140 characters; friends and profiles come in Tencent's fields ("info",
 * "hasnext": 0 while more pages follow; "name", "nick", "head", "https_head").
 */
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TencentWeibo extends Platform {

	public static final String NAME = "TencentWeibo";

	public TencentWeibo(Context context) {
		super(context, true, 140);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> friendPage(List<String> friends, int count, int page) {
		ArrayList<HashMap<String, Object>> info = new ArrayList<HashMap<String, Object>>();
		int end = Math.min(friends.size(), (page + 1) * count);
		for (int i = Math.max(0, page * count); i < end; i++) {
			info.add(userInfo(friends.get(i), idOf(friends.get(i)), ""));
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("info", info);
		res.put("hasnext", end < friends.size() ? 0 : 1);
		return res;
	}

	@Override
	protected HashMap<String, Object> userInfo(String name, String id, String icon) {
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("name", name);
		user.put("nick", name);
		user.put("openid", id);
		user.put("head", icon == null ? "" : icon);
		user.put("https_head", icon == null ? "" : icon);
		return user;
	}
}
