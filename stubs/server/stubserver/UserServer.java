/*
 * Stand-in, not the real service: the app's user server (api.vidora.example/vidora/openapi/). From
 * the data in AppData it logs accounts in (password hash as the app sends it) and hands out session
 * tokens; answers profiles, follows, avatar uploads, score records, friend search and people nearby;
 * the videos' play addresses, details, likes, play counts, comments (permission, posting, pages) and
 * the lists of videos (by category, related, nearby, a user's, a user's favourites); the comments
 * new on the account's videos; the topics; weibo bindings; push statistics.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.AppData.Comment;
import stubserver.AppData.Request;
import stubserver.AppData.Score;
import stubserver.AppData.User;
import stubserver.AppData.Video;

import static stubserver.AppData.obj;

public final class UserServer implements StubServer.Area {

	static final String HOST = "api.vidora.example";
	static final String BASE = "/vidora/openapi/";

	private final AppData data;

	UserServer(AppData data) {
		this.data = data;
	}

	@Override
	public boolean handle(HttpExchange exchange, String host, String path, Map<String, String> query)
			throws IOException {
		if (!host.equals(HOST) || !path.startsWith(BASE)) {
			return false;
		}
		Request r = new Request(exchange, query);
		JSONObject reply;
		synchronized (data) {
			reply = answer(path.substring(BASE.length()), r);
		}
		if (reply == null) {
			return false;
		}
		StubServer.reply(exchange, 200, "application/json", reply.toString());
		return true;
	}

	static JSONObject fail(String reason) {
		return obj("result", 0, "data", reason);
	}

	private JSONObject answer(String op, Request r) {
		long now = System.currentTimeMillis();
		User u = data.user(r.get("guid"));
		Video v = data.find(r.get("fid"));
		if (v != null && v.deleted) {
			v = null;
		}
		switch (op) {
		case "user/login": {
			User account = data.userByAccount(r.get("account"));
			if (account == null || r.getInt("logintype", -1) != (account.account.contains("@") ? 0 : 1)) {
				return fail("账号不存在");
			}
			if (!account.passwordHash.equalsIgnoreCase(r.get("password"))) {
				return fail("密码错误");
			}
			String token = AppData.newToken();
			account.tokens.add(token);
			return obj("result", 1, "data", obj("guid", account.guid, "token", token, "nickname", account.nickname,
					"avatar", account.avatarUrl(), "sex", account.sex, "address", account.address, "accountid",
					account.accountId));
		}
		case "user/getmyinfo":
			if (u == null || !u.tokens.contains(r.get("token"))) {
				return fail("登录已失效,请重新登录");
			}
			int friends = 0, videos = 0, favourites = 0;
			for (User fan : fans(u)) {
				friends += u.idols.contains(fan.guid) ? 1 : 0;
			}
			for (Video each : data.videos.values()) {
				videos += each.guid.equals(u.guid) && each.isPublic() ? 1 : 0;
				favourites += u.favourites.contains(each.fid) && !each.deleted ? 1 : 0;
			}
			return obj("result", 1, "data", obj("currentuser", obj("avatar", u.avatarUrl(), "fanscount", fans(u).size(),
					"likecount", data.likesOf(u), "favoritecount", favourites, "friendcount", friends, "idolcount",
					u.idols.size(), "videocount", videos, "summary", u.summary, "sex", u.sex, "vipimg", vip(u, "img"),
					"vipimg_hd", vip(u, "img_hd"), "audiourl", u.hasAudio ? AppData.USER_BASE + "audio/" + u.guid + ".mp3" : "",
					"nickname", u.nickname)));
		case "user/getuserinfo":
			if (u == null) {
				return fail("用户不存在");
			}
			return obj("result", 1, "data", obj("avatar", u.avatarUrl(), "nickname", u.nickname, "sex", u.sex, "status",
					data.isFollowing(r.get("myguid"), u.guid) ? 0 : 1, "uname", u.nickname, "address", u.address,
					"number", Integer.toString(u.accountId)));
		case "user/uploadavatar":
			if (u == null || !u.tokens.contains(r.get("token"))) {
				return fail("登录已失效,请重新登录");
			}
			if (!r.files.containsKey("avatar")) {
				return fail("没有上传头像");
			}
			u.avatarData = r.files.get("avatar").data;
			u.avatarVersion++;
			return obj("result", 1, "data", obj("avatar", u.avatarUrl()));
		case "user/sharescore":
			if (u == null) {
				return fail("请先登录");
			}
			u.scores.add(new Score("分享视频", 5, now));
			return obj("result", 1, "data", "积分+5");
		case "user/addidol":
		case "user/delidol": {
			User idol = data.user(r.get("idolguid"));
			if (u == null) {
				return fail("请先登录");
			}
			if (idol == null) {
				return fail("用户不存在");
			}
			if (idol == u) {
				return fail("不能关注自己");
			}
			if (op.equals("user/addidol")) {
				if (!u.idols.add(idol.guid)) {
					return fail("已经关注过了");
				}
				idol.unreadFans++;
				return obj("result", 1, "data", "关注成功");
			}
			return u.idols.remove(idol.guid) ? obj("result", 1, "data", "已取消关注") : fail("还没有关注");
		}
		case "user/myvideolist": {
			if (u == null) {
				return fail("用户不存在");
			}
			List<Video> list = new ArrayList<>();
			for (Video each : data.videos.values()) {
				if (each.guid.equals(u.guid) && each.isPublic()) {
					list.add(each);
				}
			}
			return data.videoList(newest(list), r, u.guid);
		}
		case "user/myfavoritelist": {
			if (u == null) {
				return fail("用户不存在");
			}
			List<Video> list = new ArrayList<>();
			for (String fid : u.favourites) {
				Video each = data.video(fid);
				if (each != null && !each.deleted) {
					list.add(0, each);
				}
			}
			return data.videoList(list, r, u.guid);
		}
		case "user/myscorelist": {
			if (u == null) {
				return fail("请先登录");
			}
			List<Score> list = new ArrayList<>(u.scores);
			Collections.reverse(list);
			JSONArray page = new JSONArray();
			for (Score s : AppData.page(list, r)) {
				page.put(obj("title", s.title, "score", s.score, "time", AppData.time(s.time)));
			}
			return obj("result", 1, "data", obj("score", balance(u), "amount", earned(u), "vipimg", vip(u, "img"),
					"vipfg", vip(u, "fg"), "vipbg", vip(u, "bg"), "total", list.size(), "list", page));
		}
		case "user/searchfriend": {
			String keyword = r.get("keyword");
			if (keyword.isEmpty()) {
				return fail("请输入要查找的昵称或账号");
			}
			List<User> found = new ArrayList<>();
			for (User each : data.users.values()) {
				if (each != u && (each.nickname.toLowerCase().contains(keyword.toLowerCase())
						|| each.account.equalsIgnoreCase(keyword) || Integer.toString(each.accountId).equals(keyword))) {
					found.add(each);
				}
			}
			JSONArray list = new JSONArray();
			for (User each : AppData.page(found, r)) {
				list.put(obj("guid", each.guid, "nickname", each.nickname, "avatar", each.avatarUrl(), "sex", each.sex,
						"followed", u != null && u.idols.contains(each.guid) ? 1 : 0));
			}
			return obj("result", 1, "data", list, "total", found.size());
		}
		case "user/nearbyuserlist": {
			double lat = r.getDouble("latitude"), lon = r.getDouble("longitude");
			if (Double.isNaN(lat) || Double.isNaN(lon)) {
				return fail("无法获取您的位置");
			}
			List<User> near = new ArrayList<>();
			for (User each : data.users.values()) {
				if (each != u && !Double.isNaN(each.lat)) {
					near.add(each);
				}
			}
			near.sort(Comparator.comparingDouble(each -> AppData.distance(lat, lon, each.lat, each.lon)));
			JSONArray list = new JSONArray();
			for (User each : AppData.page(near, r)) {
				list.put(obj("guid", each.guid, "nickname", each.nickname, "avatar", each.avatarUrl(), "sex", each.sex,
						"distance", AppData.distanceText(AppData.distance(lat, lon, each.lat, each.lon))));
			}
			return obj("result", 1, "data", list, "total", near.size());
		}
		case "user/updateuserweibo":
		case "user/unbinduserweibo":
			if (u == null) {
				return fail("请先登录");
			}
			if (op.equals("user/unbinduserweibo")) {
				return u.weibo.remove(r.get("select")) != null ? obj("result", 1, "data", "解绑成功") : fail("没有绑定");
			}
			Map<String, String> binding = new LinkedHashMap<>(r.form);
			binding.remove("guid");
			u.weibo.put(r.get("select"), binding);
			return obj("result", 1, "data", "绑定成功");
		case "upfile/setauthor":
			if (v == null || !v.guid.equals(r.get("guid"))) {
				return fail("视频不存在");
			}
			v.author = r.get("author");
			v.head = r.get("head");
			return obj("result", 1);
		case "upfile/getplayurl":
			if (v == null) {
				return fail("视频不存在");
			}
			return obj("result", 1, "data", obj(v.source, AppServer.playUrl(v)));
		case "upfile/zan":
			if (u == null) {
				return obj("code", 1, "data", "请先登录");
			}
			if (v == null) {
				return obj("code", 1, "data", "视频不存在");
			}
			if (!v.zans.add(u.guid)) {
				return obj("code", 1, "data", "您已经赞过了！");
			}
			if (!v.guid.equals(u.guid)) {
				data.user(v.guid).unreadLikes++;
			}
			return obj("code", 0, "data", "", "zan", v.zans.size());
		case "upfile/getinfo": {
			// a removed video still answers, marked deleted
			Video info = data.find(r.get("fid"));
			return info == null ? fail("视频不存在") : obj("result", 1, "data", data.json(info, r.get("guid")));
		}
		case "upfile/setplaycount":
			if (v == null) {
				return fail("视频不存在");
			}
			v.views++;
			return obj("result", 1, "data", v.views);
		case "comment/check":
			return u == null ? fail("请先登录") : v == null ? fail("视频不存在") : obj("result", 1);
		case "comment/post": {
			String reason = u == null ? "请先登录" : v == null ? "视频不存在" : r.get("content").isEmpty() ? "评论内容不能为空" : null;
			String replyId = r.get("replyid");
			if (reason == null && !replyId.isEmpty()) {
				reason = "回复的评论不存在";
				for (Comment c : data.comments(v.fid)) {
					reason = Long.toString(c.id).equals(replyId) ? null : reason;
				}
			}
			if (reason != null) {
				return obj("result", 0, "code", 1, "message", "评论失败", "data", reason);
			}
			data.comments.add(new Comment(data.newId(), v.fid, u.guid, r.get("content"), replyId, now));
			if (!v.guid.equals(u.guid)) {
				data.user(v.guid).unreadDiscuss++;
			}
			return obj("result", 1, "code", 0, "message", "评论成功");
		}
		case "comment/list": {
			if (v == null) {
				return fail("视频不存在");
			}
			List<Comment> all = data.comments(v.fid);
			return obj("result", 1, "data", comments(AppData.page(all, r)), "total", all.size());
		}
		case "app/getdiscuss3": {
			if (u == null) {
				return fail("请先登录");
			}
			long last = 0;
			try {
				last = Long.parseLong(r.get("lastid"));
			} catch (NumberFormatException e) {
				// from the first
			}
			List<Comment> fresh = new ArrayList<>();
			for (int i = data.comments.size() - 1; i >= 0; i--) {
				Comment c = data.comments.get(i);
				Video on = data.video(c.fid);
				if (c.id > last && !c.guid.equals(u.guid) && on.guid.equals(u.guid)) {
					fresh.add(c);
				}
			}
			u.unreadDiscuss = 0;
			return obj("result", 1, "data", comments(fresh));
		}
		case "video/typevideolist":
		case "video/relatedvideolist":
		case "video/nearbyvideolist": {
			double lat = r.getDouble("latitude"), lon = r.getDouble("longitude");
			if (op.equals("video/relatedvideolist") && v == null) {
				return fail("视频不存在");
			}
			if (op.equals("video/nearbyvideolist") && (Double.isNaN(lat) || Double.isNaN(lon))) {
				return fail("无法获取您的位置");
			}
			List<Video> list = new ArrayList<>();
			for (Video each : data.videos.values()) {
				boolean in = op.equals("video/typevideolist") ? each.typeId == r.getInt("typeid", -1)
						: op.equals("video/relatedvideolist") ? each != v && (each.typeId == v.typeId || each.guid.equals(v.guid))
								: !Double.isNaN(each.lat);
				if (in && each.isPublic()) {
					list.add(each);
				}
			}
			if (!op.equals("video/nearbyvideolist")) {
				return data.videoList(newest(list), r, r.get("guid"));
			}
			list.sort(Comparator.comparingDouble(each -> AppData.distance(lat, lon, each.lat, each.lon)));
			JSONObject reply = data.videoList(list, r, r.get("guid"));
			JSONArray page = reply.optJSONArray("data");
			for (int i = 0; i < page.length(); i++) {
				JSONObject json = page.optJSONObject(i);
				Video each = data.video(json.optString("fid"));
				AppData.put(json, "distance", AppData.distanceText(AppData.distance(lat, lon, each.lat, each.lon)));
			}
			return reply;
		}
		case "video/videotheme": {
			JSONArray list = new JSONArray();
			for (String topic : data.topics) {
				list.put(obj("name", topic));
			}
			return obj("result", 1, "data", list);
		}
		case "push/statistics":
			if (v == null) {
				return fail("视频不存在");
			}
			data.pushStatistics.add(new LinkedHashMap<>(r.form));
			return obj("result", 1);
		default:
			return null;
		}
	}

	private JSONArray comments(List<Comment> list) {
		JSONArray json = new JSONArray();
		for (Comment c : list) {
			User by = data.user(c.guid);
			json.put(obj("id", Long.toString(c.id), "fid", c.fid, "guid", c.guid, "nickname", by.nickname, "avatar",
					by.avatarUrl(), "content", c.content, "replyid", c.replyId, "time", AppData.time(c.time)));
		}
		return json;
	}

	private List<User> fans(User u) {
		List<User> fans = new ArrayList<>();
		for (User each : data.users.values()) {
			if (each.idols.contains(u.guid)) {
				fans.add(each);
			}
		}
		return fans;
	}

	private static List<Video> newest(List<Video> list) {
		list.sort(Comparator.comparingLong((Video each) -> each.pubTime).reversed());
		return list;
	}

	private static int balance(User u) {
		int sum = 0;
		for (Score s : u.scores) {
			sum += s.score;
		}
		return sum;
	}

	private static int earned(User u) {
		int sum = 0;
		for (Score s : u.scores) {
			sum += Math.max(0, s.score);
		}
		return sum;
	}

	/** The picture of the account's VIP level (a level for each 100 points earned, up to 3). */
	private static String vip(User u, String name) {
		return AppData.USER_BASE + "vip/" + Math.min(3, earned(u) / 100) + "/" + name + ".png";
	}
}
