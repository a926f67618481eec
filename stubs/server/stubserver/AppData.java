/*
 * Stand-in, not the real service: the data behind the app's own servers (UserServer, VideoServer,
 * AppServer). It keeps the accounts (passwords as the app sends them: the upper-case hex MD5 that
 * com.rd.util.StringHasher makes), their sessions, follows, favourites, score records, weibo
 * bindings and unread counts; the videos with their files, likes, comments and upload statuses; the
 * device tokens, push statistics and feedback sent to it. It starts from a few accounts and videos
 * of its own (reset) and changes only by what it is sent; tests read and seed it through the public
 * methods.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppData {

	public static final String USER_BASE = "http://api.vidora.example/vidora/";
	public static final String FILES = "http://video.example/";

	public static final class User {
		public final String guid;
		/** The e-mail address (log-in type 0) or phone number (type 1). */
		public final String account;
		public final int accountId;
		public String passwordHash;
		public String nickname;
		public int sex;
		public String address;
		public String summary = "";
		public double lat = Double.NaN, lon = Double.NaN;
		/** An uploaded avatar (JPEG) and its number, which names its address; null for the drawn one. */
		public byte[] avatarData;
		public int avatarVersion;
		public boolean hasAudio;
		public final Set<String> tokens = new LinkedHashSet<>();
		public final Set<String> idols = new LinkedHashSet<>();
		/** Favourite videos by fid, oldest first. */
		public final Set<String> favourites = new LinkedHashSet<>();
		public final List<Score> scores = new ArrayList<>();
		/** Weibo bindings by "select" (1 Sina, 2 other): the fields sent. */
		public final Map<String, Map<String, String>> weibo = new LinkedHashMap<>();
		public int unreadFans, unreadLikes, unreadDiscuss;

		User(String guid, String account, int accountId, String password, String nickname, int sex, String address) {
			this.guid = guid;
			this.account = account;
			this.accountId = accountId;
			this.passwordHash = hash(password);
			this.nickname = nickname;
			this.sex = sex;
			this.address = address;
		}

		/** The chat server's user name. */
		public String chatName() {
			return "kx" + accountId;
		}

		public String avatarUrl() {
			return USER_BASE + "avatar/" + guid + (avatarData == null ? ".png" : "-" + avatarVersion + ".jpg");
		}
	}

	public static final class Score {
		public final String title;
		public final int score;
		public final long time;

		Score(String title, int score, long time) {
			this.title = title;
			this.score = score;
			this.time = time;
		}
	}

	public static final class Video {
		public final long id;
		public final String fid;
		public final String guid;
		public String vid;
		public String platform;
		public String title = "";
		public String description = "";
		public String author = "";
		public String head = "";
		public int typeId;
		public int duration;
		public long pubTime;
		public int views;
		public final Set<String> zans = new LinkedHashSet<>();
		public String location = "";
		public double lat = Double.NaN, lon = Double.NaN;
		/**
		 * As getlocalstatus tells it: 8 uploaded and waiting to be shared (in review), 0 published,
		 * 5 pulled, 7 with a message of its own.
		 */
		public int status = 8;
		public String statusMessage = "";
		public boolean deleted;
		/** The uploaded file, or null for a seeded video, whose file is drawn (colour). */
		public byte[] data;
		public int colour;
		/** The thumbnail and screenshots sent with addextrainfo. */
		public byte[] thumbnail;
		public final List<byte[]> shots = new ArrayList<>();
		/** Where it plays: "iqiyi" (a file here), "youku", "letv" or "web" (a page). */
		public String source = "iqiyi";

		Video(long id, String fid, String guid) {
			this.id = id;
			this.fid = fid;
			this.guid = guid;
		}

		public boolean isPublic() {
			return !deleted && status == 0 && !"SIMI".equals(platform);
		}

		public String shareUrl() {
			return "http://share.example?i=" + fid;
		}
	}

	public static final class Comment {
		public final long id;
		public final String fid;
		public final String guid;
		public final String content;
		public final String replyId;
		public final long time;

		Comment(long id, String fid, String guid, String content, String replyId, long time) {
			this.id = id;
			this.fid = fid;
			this.guid = guid;
			this.content = content;
			this.replyId = replyId;
			this.time = time;
		}
	}

	/** A request's fields (query, form or multipart) and its files, by name. */
	static final class Request {
		final Map<String, String> form = new LinkedHashMap<>();
		final Map<String, LiveService.Part> files = new LinkedHashMap<>();

		Request(HttpExchange exchange, Map<String, String> query) throws IOException {
			form.putAll(query);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = StubServer.body(exchange);
			if (type != null && type.startsWith("multipart/")) {
				for (Map.Entry<String, LiveService.Part> e : LiveService.multipart(type, body).entrySet()) {
					if (e.getValue().fileName == null) {
						form.put(e.getKey(), new String(e.getValue().data, StandardCharsets.UTF_8));
					} else if (e.getValue().data.length > 0) {
						files.put(e.getKey(), e.getValue());
					}
				}
			} else {
				form.putAll(StubServer.parse(new String(body, StandardCharsets.UTF_8)));
			}
		}

		String get(String name) {
			String value = form.get(name);
			return value == null ? "" : value.trim();
		}

		int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(get(name));
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		double getDouble(String name) {
			try {
				return Double.parseDouble(get(name));
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Video> videos = new LinkedHashMap<>();
	final List<Comment> comments = new ArrayList<>();
	final List<Map<String, String>> deviceTokens = new ArrayList<>();
	final List<Map<String, String>> pushStatistics = new ArrayList<>();
	final List<Map<String, String>> feedback = new ArrayList<>();
	final Map<String, byte[]> feedbackFiles = new LinkedHashMap<>();
	final List<String> topics = new ArrayList<>();
	String uploadPlatform;
	String versionName;
	int versionCode;
	int helpUpdateCount;
	long nextId;

	AppData() {
		reset();
	}

	/** Back to the seeded accounts and videos; everything sent is forgotten. */
	public synchronized void reset() {
		users.clear();
		videos.clear();
		comments.clear();
		deviceTokens.clear();
		pushStatistics.clear();
		feedback.clear();
		feedbackFiles.clear();
		topics.clear();
		uploadPlatform = "";
		versionName = "2.1.0";
		versionCode = 210;
		helpUpdateCount = 1;
		nextId = 2001;
		long day = 86400000L, now = System.currentTimeMillis();
		User a = addUser(new User("u10001", "demo@kx.example", 10001, "123456", "小秀", 0, "北京市朝阳区"), 39.9042, 116.4074);
		User b = addUser(new User("u10002", "13800000001", 10002, "abcdef", "晨曦", 1, "上海市徐汇区"), 31.2304, 121.4737);
		User c = addUser(new User("u10003", "lens@kx.example", 10003, "654321", "旅行镜头", 0, "杭州市西湖区"), 30.2741, 120.1551);
		a.summary = "记录生活的每一秒";
		a.hasAudio = true;
		c.summary = "带你看风景";
		b.idols.add(a.guid);
		a.idols.add(c.guid);
		c.idols.add(a.guid);
		a.scores.add(new Score("注册奖励", 100, now - 30 * day));
		a.scores.add(new Score("分享视频", 10, now - 10 * day));
		a.scores.add(new Score("兑换会员", -50, now - 5 * day));
		Video v1 = seed(1001, a, "IQIYI", "海边日落", 1, 12, "iqiyi", 0xFF8A65, now - 6 * day);
		Video v2 = seed(1002, b, "YOUKU", "街头美食", 2, 10, "youku", 0xFFD54F, now - 5 * day);
		v2.vid = "XNzgyODExNDY4";
		seed(1003, c, "ALIOSS", "西湖漫步", 3, 8, "letv", 0x4DB6AC, now - 4 * day);
		seed(1004, a, "RD", "猫咪日常", 1, 6, "iqiyi", 0xBA68C8, now - 3 * day);
		seed(1005, b, "IQIYI", "晨跑", 2, 9, "web", 0x64B5F6, now - 2 * day);
		seed(1006, c, "RD", "山间云海", 3, 10, "iqiyi", 0x90A4AE, now - day);
		v1.zans.add(b.guid);
		a.favourites.add(v2.fid);
		comments.add(new Comment(nextId++, v1.fid, b.guid, "好美的日落！", "", now - 6 * day + 3600000));
		comments.add(new Comment(nextId++, v1.fid, c.guid, "在哪里拍的？", "", now - 5 * day));
		for (String topic : new String[] { "我的假期", "美食", "萌宠", "旅行", "运动" }) {
			topics.add(topic);
		}
	}

	private User addUser(User user, double lat, double lon) {
		user.lat = lat;
		user.lon = lon;
		users.put(user.guid, user);
		return user;
	}

	private Video seed(int n, User author, String platform, String title, int typeId, int seconds, String source,
			int colour, long time) {
		Video v = new Video(n, "f" + n, author.guid);
		v.vid = "RD".equals(platform) ? v.fid : "v" + n;
		v.platform = platform;
		v.title = title;
		v.description = title;
		v.author = author.nickname;
		v.head = author.avatarUrl();
		v.typeId = typeId;
		v.duration = seconds;
		v.source = source;
		v.colour = colour;
		v.pubTime = time;
		v.views = 10 * n % 97 + 20;
		v.status = 0;
		v.location = author.address;
		v.lat = author.lat;
		v.lon = author.lon;
		videos.put(v.fid, v);
		return v;
	}

	/** A new account (log-in type by its form: an e-mail address or a phone number). */
	public synchronized User addUser(String account, String password, String nickname) {
		int id = 10001 + users.size();
		while (users.containsKey("u" + id)) {
			id++;
		}
		User user = new User("u" + id, account, id, password, nickname, 0, "");
		users.put(user.guid, user);
		return user;
	}

	public synchronized User user(String guid) {
		return guid == null ? null : users.get(guid);
	}

	public synchronized User userByAccount(String account) {
		for (User user : users.values()) {
			if (user.account.equalsIgnoreCase(account)) {
				return user;
			}
		}
		return null;
	}

	public synchronized Video video(String fid) {
		return fid == null ? null : videos.get(fid);
	}

	/** The video with that fid, or else with that id on its platform (vid): the app names videos by either. */
	public synchronized Video find(String id) {
		if (id == null || id.isEmpty() || videos.containsKey(id)) {
			return video(id);
		}
		for (Video v : videos.values()) {
			if (id.equals(v.vid)) {
				return v;
			}
		}
		return null;
	}

	public synchronized List<Video> videos() {
		return new ArrayList<>(videos.values());
	}

	/** The video's comments, newest first. */
	public synchronized List<Comment> comments(String fid) {
		List<Comment> list = new ArrayList<>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			if (comments.get(i).fid.equals(fid)) {
				list.add(comments.get(i));
			}
		}
		return list;
	}

	public synchronized boolean isFollowing(String guid, String idolGuid) {
		User user = user(guid);
		return user != null && user.idols.contains(idolGuid);
	}

	public synchronized List<Map<String, String>> deviceTokens() {
		return new ArrayList<>(deviceTokens);
	}

	public synchronized List<Map<String, String>> pushStatistics() {
		return new ArrayList<>(pushStatistics);
	}

	/** The feedback forms, oldest first; their files by the form's index (feedbackFile). */
	public synchronized List<Map<String, String>> feedback() {
		return new ArrayList<>(feedback);
	}

	public synchronized byte[] feedbackFile(int index) {
		return feedbackFiles.get(Integer.toString(index));
	}

	/** What getlocalstatus tells of the video from now on. */
	public synchronized void setVideoStatus(String fid, int status, String message) {
		Video v = video(fid);
		v.status = status;
		v.statusMessage = message == null ? "" : message;
	}

	/** The platform that getplatform names for the next uploads; "" keeps each video's own. */
	public synchronized void setUploadPlatform(String platform) {
		uploadPlatform = platform == null ? "" : platform;
	}

	/** The newest version of the app, as the version check tells it and its APK carries it. */
	public synchronized void setVersion(String name, int code) {
		versionName = name;
		versionCode = code;
	}

	public synchronized String versionName() {
		return versionName;
	}

	/** The count that the help pages' updateCount.html gives. */
	public synchronized void setHelpUpdateCount(int count) {
		helpUpdateCount = count;
	}

	/** The account's unread counts as a push message of type "M", as the push service sends it. */
	public synchronized String pushCounts(String guid) {
		User u = user(guid);
		return obj("ptype", "M", "fanscount", u.unreadFans, "likecount", u.unreadLikes, "discusscount",
				u.unreadDiscuss).toString();
	}

	// ---- helpers for the areas

	static String hash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}

	/** A JSON object of name, value, name, value... */
	static JSONObject obj(Object... pairs) {
		try {
			JSONObject json = new JSONObject();
			for (int i = 0; i < pairs.length; i += 2) {
				json.put((String) pairs[i], pairs[i + 1]);
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request's page of the list (page from 1, pagesize 20 unless sent). */
	static <T> List<T> page(List<T> all, Request r) {
		int size = Math.max(1, r.getInt("pagesize", 20));
		int from = (Math.max(1, r.getInt("page", 1)) - 1) * size;
		return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
	}

	/** Metres between two places. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static String distanceText(double metres) {
		return metres < 1000 ? Math.round(metres) + "m" : String.format(Locale.US, "%.1fkm", metres / 1000);
	}

	/** The likes that the user's videos have had. */
	int likesOf(User user) {
		int n = 0;
		for (Video v : videos.values()) {
			if (v.guid.equals(user.guid) && !v.deleted) {
				n += v.zans.size();
			}
		}
		return n;
	}

	/** The video as the servers describe it, with "like" and "idol" as seen by the viewer (a guid or ""). */
	JSONObject json(Video v, String viewer) {
		User viewing = user(viewer);
		JSONArray shots = new JSONArray();
		int count = v.data == null || v.shots.isEmpty() ? 3 : v.shots.size();
		for (int i = 0; i < count; i++) {
			shots.put(FILES + "shot/" + v.fid + "/" + i + (v.shots.isEmpty() ? ".png" : ".jpg"));
		}
		int cmts = comments(v.fid).size();
		JSONObject json = obj("id", v.id, "fid", v.fid, "vid", v.vid, "platform", v.platform, "title", v.title,
				"description", v.description, "guid", v.guid, "author", v.author, "head", v.head,
				"thumbnail", FILES + "thumb/" + v.fid + (v.thumbnail == null ? ".png" : ".jpg"),
				"videourl", FILES + "files/" + v.fid + ".mp4", "shareurl", v.status == 0 ? v.shareUrl() : "",
				"location", v.location, "pubtime", time(v.pubTime), "formattime", time(v.pubTime),
				"formatcount", Integer.toString(v.views), "viewcount", Integer.toString(v.views), "zan", v.zans.size(),
				"cmtcount", cmts, "like", viewing != null && v.zans.contains(viewer) ? 1 : 0,
				"idol", viewing != null && viewing.idols.contains(v.guid) ? 1 : 0, "deleted", v.deleted ? 1 : 0,
				"duration", v.duration, "videoshots", shots);
		if (!Double.isNaN(v.lat)) {
			put(json, "lat", Double.toString(v.lat), "lon", Double.toString(v.lon));
		}
		return json;
	}

	static JSONObject put(JSONObject json, Object... pairs) {
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				json.put((String) pairs[i], pairs[i + 1]);
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The reply {result: 1, data: [videos of the page], total}. */
	JSONObject videoList(List<Video> all, Request r, String viewer) {
		JSONArray data = new JSONArray();
		for (Video v : page(all, r)) {
			data.put(json(v, viewer));
		}
		return obj("result", 1, "data", data, "total", all.size());
	}

	/** A new video id: fids and vids count on from here. */
	long newId() {
		return nextId++;
	}
}
