/*
 * Stand-in, not the real library: ShareSDK's Sina Weibo platform (see Platform). Posts need an
 * account and hold at most 140 characters; friends and profiles come in Weibo's fields ("users",
 * "total_number"; "id", "name", "screen_name", "avatar_hd").
 */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context, true, 140);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> friendPage(List<String> friends, int count, int page) {
		ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
		for (int i = Math.max(0, page * count); i < friends.size() && i < (page + 1) * count; i++) {
			users.add(userInfo(friends.get(i), idOf(friends.get(i)), ""));
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("users", users);
		res.put("total_number", friends.size());
		return res;
	}

	@Override
	protected HashMap<String, Object> userInfo(String name, String id, String icon) {
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("id", id);
		user.put("name", name);
		user.put("screen_name", name);
		user.put("avatar_hd", icon == null ? "" : icon);
		user.put("profile_image_url", icon == null ? "" : icon);
		return user;
	}
}
