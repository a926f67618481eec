/*
 * Stand-in, not the real service: the app's video server, under the three addresses that the app
 * calls it by (video-api.example/openapi/, api.example/openapi/ and
 * video.example/app/index.php/openapi/). On the data in AppData it takes uploads (multipart: the
 * file is kept and served by AppServer; the reply names the fid and the platform's vid), registers
 * their details, screenshots and thumbnail, publishes them (sharevideo), tells their statuses,
 * deletes them (the owner's, or with the delete token), keeps favourites, names the platform for
 * uploads, answers video details and heat, and keeps the feedback and the log files sent to it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import stubserver.AppData.Request;
import stubserver.AppData.User;
import stubserver.AppData.Video;

import static stubserver.AppData.obj;

public final class VideoServer implements StubServer.Area {

	/** Host and path before the operation, for each address of the server. */
	private static final String[][] BASES = { { "video-api.example", "/openapi/" }, { "api.example", "/openapi/" },
			{ "video.example", "/app/index.php/openapi/" } };
	private static final List<String> PLATFORMS = Arrays.asList("IQIYI", "YOUKU", "ALIOSS", "RD", "SIMI");

	private final AppData data;

	VideoServer(AppData data) {
		this.data = data;
	}

	@Override
	public boolean handle(HttpExchange exchange, String host, String path, Map<String, String> query)
			throws IOException {
		for (String[] base : BASES) {
			if (host.equals(base[0]) && path.startsWith(base[1])) {
				Request r = new Request(exchange, query);
				Object reply;
				synchronized (data) {
					reply = answer(path.substring(base[1].length()), r);
				}
				if (reply == null) {
					return false;
				}
				StubServer.reply(exchange, 200, reply instanceof String ? "text/plain" : "application/json",
						reply.toString());
				return true;
			}
		}
		return false;
	}

	private Object answer(String op, Request r) {
		User u = data.user(r.get("guid"));
		Video v = data.find(r.get(op.equals("upfile/getstatus") || op.equals("upfile/sharevideo") ? "fid" : "vid"));
		if (v != null && v.deleted) {
			v = null;
		}
		switch (op) {
		case "upfile/getplatform":
			return data.uploadPlatform;
		case "upfile/getstatus":
			return obj("code", 0, "data", obj("fid", r.get("fid"), "status", v == null ? -1 : v.status));
		case "upfile/upload": {
			String platform = r.get("platform").toUpperCase(Locale.US);
			String reason = u == null ? "请先登录" : !r.files.containsKey("file") ? "没有上传文件"
					: !PLATFORMS.contains(platform) ? "不支持的平台" : null;
			if (reason != null) {
				return obj("code", 1, "message", reason);
			}
			v = data.video(r.get("fileid"));
			if (v == null || v.deleted || !v.guid.equals(u.guid)) {
				long id = data.newId();
				v = new Video(id, "f" + id, u.guid);
				data.videos.put(v.fid, v);
			}
			v.platform = platform;
			v.vid = platform.equals("RD") ? v.fid : platform.equals("YOUKU") ? "XM" + v.id : "v" + v.id;
			v.source = platform.equals("YOUKU") ? "youku" : "iqiyi";
			v.data = r.files.get("file").data;
			v.title = r.get("title");
			v.description = r.get("sharetext");
			v.duration = r.getInt("vtime", 0);
			v.author = u.nickname;
			v.head = r.get("touxiang_url").isEmpty() ? u.avatarUrl() : r.get("touxiang_url");
			v.colour = 0x78909C;
			v.status = 8;
			v.statusMessage = "";
			v.pubTime = System.currentTimeMillis();
			v.thumbnail = null;
			v.shots.clear();
			return obj("code", 0, "message", "上传成功", "data", obj("fid", v.fid, "vid", v.vid));
		}
		case "upfile/addextrainfo":
			if (u == null || v == null || !v.guid.equals(u.guid)) {
				return obj("code", 1, "message", u == null ? "请先登录" : "视频不存在");
			}
			if (!r.get("title").isEmpty()) {
				v.title = r.get("title");
			}
			v.duration = r.getInt("duration", v.duration);
			v.shots.clear();
			for (int i = 0; r.files.containsKey("shot" + i); i++) {
				v.shots.add(r.files.get("shot" + i).data);
			}
			if (r.files.containsKey("thumbnail")) {
				v.thumbnail = r.files.get("thumbnail").data;
			}
			return obj("code", 0, "data", obj("fid", v.fid));
		case "upfile/sharevideo":
			if (u == null || v == null || !v.guid.equals(u.guid)) {
				return UserServer.fail(u == null ? "请先登录" : "视频不存在");
			}
			if (!r.get("text").isEmpty()) {
				v.description = r.get("text");
			}
			v.status = 0;
			v.pubTime = System.currentTimeMillis();
			return obj("result", 1, "data", v.shareUrl());
		case "upfile/addfavorite":
			if (u == null || v == null) {
				return UserServer.fail(u == null ? "请先登录" : "视频不存在");
			}
			return u.favourites.add(v.fid) ? obj("result", 1, "data", "收藏成功") : UserServer.fail("已经收藏过了");
		case "upfile/delfavorite":
		case "user/favoritevideodel":
		case "user/myvideodel": {
			if (u == null || v == null) {
				return UserServer.fail(u == null ? "请先登录" : "视频不存在");
			}
			boolean mine = op.equals("user/myvideodel");
			if (mine ? !v.guid.equals(u.guid) : !u.favourites.remove(v.fid)) {
				return UserServer.fail(mine ? "视频不存在" : "没有收藏这个视频");
			}
			v.deleted |= mine;
			int left = 0;
			for (Video each : data.videos.values()) {
				left += (mine ? each.guid.equals(u.guid) && each.isPublic() : u.favourites.contains(each.fid) && !each.deleted)
						? 1 : 0;
			}
			return obj("result", 1, "data", mine ? "删除成功" : "已取消收藏", "videocounts", left);
		}
		case "video/videoinfo":
			return v == null ? new JSONArray() : new JSONArray().put(data.json(v, ""));
		case "video/getvideoinfo": {
			JSONArray list = new JSONArray();
			for (String vid : r.get("vid").split(",")) {
				Video each = data.find(vid.trim());
				if (each != null && !each.deleted) {
					list.put(obj("vid", vid.trim(), "heat", each.views + each.zans.size() + data.comments(each.fid).size()));
				}
			}
			return obj("result", 1, "data", list);
		}
		case "upfile/getlocalstatus": {
			JSONArray list = new JSONArray();
			for (String id : r.get("fileid").split(",")) {
				Video each = data.find(id.trim());
				if (each == null || each.deleted) {
					list.put(obj("fileid", id.trim(), "status", -1, "shareurl", "", "message", "视频不存在"));
				} else {
					String message = !each.statusMessage.isEmpty() ? each.statusMessage
							: each.status == 8 ? "审核中" : each.status == 5 ? "未通过审核" : "";
					list.put(obj("fileid", id.trim(), "status", each.status, "shareurl", each.status == 0 ? each.shareUrl() : "",
							"message", message));
				}
			}
			return obj("code", 0, "data", list);
		}
		case "upfile/deleteupload": {
			String fid = r.get("fileid");
			Video each = data.find(fid);
			String token = AppData.hash(AppData.hash("fdel_" + fid).toLowerCase(Locale.US)).toLowerCase(Locale.US);
			if (!token.equalsIgnoreCase(r.get("token"))) {
				return obj("code", 1, "message", "校验失败");
			}
			if (each == null || each.deleted) {
				return obj("code", 1, "message", "视频不存在");
			}
			each.deleted = true;
			return obj("code", 0, "message", "删除成功");
		}
		case "user/feedback": {
			Map<String, String> form = new LinkedHashMap<>(r.form);
			for (Map.Entry<String, LiveService.Part> file : r.files.entrySet()) {
				form.put(file.getKey(), file.getValue().fileName);
				data.feedbackFiles.put(Integer.toString(data.feedback.size()), file.getValue().data);
			}
			data.feedback.add(form);
			return obj("result", 1, "data", "感谢您的反馈");
		}
		default:
			return null;
		}
	}
}
