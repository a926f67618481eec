/*
 * Stand-in, not the real service: the app's other servers and its files. The app server
 * (app.example) tells the newest version of the app (settable) and serves its APK; downloads.example
 * serves the companion app's APK; every download honours a Range header, so an interrupted one can
 * go on. The push server (push.example) keeps the device tokens it is sent; the contact server
 * (contacts.example) answers the profiles of chat partners. The files of the videos in AppData:
 * uploads as sent, the seeded ones as MP4s of uncompressed RGB frames drawn here (what the editing
 * engine's stand-in decodes), at video.example and at the Youku and LeCloud players' addresses;
 * thumbnails, screenshots, avatars, VIP pictures and voice intros (silent MP3). The help pages' update
 * count. Web pages themselves are not served: each page address answers an empty page.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

import stubserver.AppData.Request;
import stubserver.AppData.User;
import stubserver.AppData.Video;

import static stubserver.AppData.obj;

public final class AppServer implements StubServer.Area {

	static final String APP_APK = "http://app.example/download/com.rd.kx.apk";
	static final String COMPANION_APK = "http://downloads.example/video-app.apk";
	/** Hosts of web pages, which answer an empty page. */
	private static final List<String> PAGES = List.of("www.app-site.example", "share.example", "www.baidu.com");

	private final AppData data;
	private final Map<String, byte[]> drawn = new LinkedHashMap<>();
	private final List<String> downloads = new ArrayList<>();
	private final java.util.concurrent.atomic.AtomicInteger breakAfter = new java.util.concurrent.atomic.AtomicInteger(-1);
	private final java.util.concurrent.atomic.AtomicInteger refusals = new java.util.concurrent.atomic.AtomicInteger();
	private final java.util.concurrent.atomic.AtomicBoolean ignoreRange = new java.util.concurrent.atomic.AtomicBoolean();

	AppServer(AppData data) {
		this.data = data;
	}

	/** Where a video plays, by its source (the key of getplayurl's reply). */
	static String playUrl(Video v) {
		switch (v.source) {
		case "youku":
			return "http://v.youku.example/v_show?vid=" + v.vid;
		case "letv":
			return "http://vod.lecloud.example/play?uu=kx2015&vu=" + v.fid;
		case "web":
			return "http://www.app-site.example/play/" + v.fid + ".html";
		default:
			return AppData.FILES + "files/" + v.fid + ".mp4";
		}
	}

	/** The bytes served at an APK's address (the app's carries the newest version), or null. */
	public byte[] apk(String url) {
		if (url.equals(APP_APK)) {
			String version = data.versionName();
			return drawn("apk com.rd.kx " + version, () -> apk("com.rd.kx", version));
		}
		return url.equals(COMPANION_APK) ? drawn("apk com.landerix.kx", () -> apk("com.landerix.kx", "1.0")) : null;
	}

	/** Each APK download so far: its address and the Range asked for ("" for none). */
	public List<String> downloads() {
		synchronized (downloads) {
			return new ArrayList<>(downloads);
		}
	}

	public void reset() {
		synchronized (downloads) {
			downloads.clear();
		}
		breakAfter.set(-1);
		refusals.set(0);
		ignoreRange.set(false);
	}

	@Override
	public boolean handle(HttpExchange exchange, String host, String path, Map<String, String> query)
			throws IOException {
		String url = "http://" + host + path;
		if (host.equals("app.example") && path.equals("/openapi/version/check")) {
			Request r = new Request(exchange, query);
			StubServer.reply(exchange, 200, "application/json", (!r.get("os").equals("2") ? UserServer.fail("不支持的系统")
					: data.versionName() == null ? UserServer.fail("暂无版本信息")
					: obj("result", 1, "data", obj("version", data.versionName(), "versioncode", data.versionCode, "url",
							APP_APK))).toString());
			return true;
		}
		if (url.equals(APP_APK) || url.equals(COMPANION_APK)) {
			String range = exchange.getRequestHeaders().getFirst("Range");
			synchronized (downloads) {
				downloads.add(url + " " + (range == null ? "" : range));
			}
			if (refusals.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				StubServer.reply(exchange, 503, "text/plain", "busy");
				return true;
			}
			send(exchange, apk(url), "application/vnd.android.package-archive", breakAfter.getAndSet(-1),
					!ignoreRange.getAndSet(false));
			return true;
		}
		if (host.equals("push.example") && path.equals("/openapi/verify/uploaddevicetoken")) {
			Request r = new Request(exchange, query);
			synchronized (data) {
				if (r.get("devicetoken").isEmpty()) {
					StubServer.reply(exchange, 200, "application/json", UserServer.fail("缺少设备号").toString());
					return true;
				}
				data.deviceTokens.removeIf(t -> t.get("devicetoken").equals(r.get("devicetoken")));
				data.deviceTokens.add(new LinkedHashMap<>(r.form));
			}
			StubServer.reply(exchange, 200, "application/json", obj("result", 1).toString());
			return true;
		}
		if (host.equals("contacts.example") && path.equals("/service/openapi/mutual/getcontactlist")) {
			Request r = new Request(exchange, query);
			StubServer.reply(exchange, 200, "application/json", contacts(r).toString());
			return true;
		}
		if (PAGES.contains(host) || host.equals("v.youku.example") && path.equals("/v_show")
				|| host.equals("127.0.0.1") && path.equals("/chat/chat_android.php")
				|| host.equals("vod.lecloud.example") && path.equals("/play")) {
			StubServer.reply(exchange, 200, "text/html", "<html><body></body></html>");
			return true;
		}
		if (host.equals("video.example") && path.matches("/android-help-[^/]+/updateCount\\.html")) {
			synchronized (data) {
				StubServer.reply(exchange, 200, "text/html", obj("updateCount", Integer.toString(data.helpUpdateCount)).toString());
			}
			return true;
		}
		String[] p = path.split("/");
		byte[] file;
		synchronized (data) {
			file = file(host, p);
		}
		if (file == null) {
			return false;
		}
		send(exchange, file, p[p.length - 1].endsWith(".mp4") ? "video/mp4" : p[p.length - 1].endsWith(".mp3") ? "audio/mpeg"
				: p[p.length - 1].endsWith(".jpg") ? "image/jpeg" : "image/png");
		return true;
	}

	private org.json.JSONObject contacts(Request r) {
		synchronized (data) {
			User me = data.user(r.get("userId"));
			if (me == null) {
				return UserServer.fail("请先登录");
			}
			JSONArray list = new JSONArray();
			for (String name : r.get("userNames").split(",")) {
				for (User u : data.users.values()) {
					if (u.chatName().equalsIgnoreCase(name.trim())) {
						boolean contact = me.idols.contains(u.guid) || u.idols.contains(me.guid);
						list.put(obj("hxuserid", u.chatName(), "contactobserver", contact ? 1 : 0, "guid", u.guid,
								"nickname", u.nickname, "avatar", u.avatarUrl()));
					}
				}
			}
			return list.length() == 0 ? UserServer.fail("无数据") : obj("result", 1, "data", list);
		}
	}

	/** A file by its address's host and path parts (p[0] is ""), or null. */
	private byte[] file(String host, String[] p) throws IOException {
		String name = p[p.length - 1];
		String id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
		Video v = null;
		if (host.equals("video.example") && p.length >= 3) {
			v = data.video(p[2].replaceFirst("\\..*", ""));
		} else if (host.equals("v.youku.example") && p.length == 3 && p[1].equals("play")
				|| host.equals("vod.lecloud.example") && p.length == 3) {
			v = data.find(id);
		}
		if (v != null && v.deleted) {
			return null;
		}
		if (v != null && (p[1].equals("files") || p[1].equals("play") || host.equals("vod.lecloud.example"))) {
			Video video = v;
			return v.data != null ? v.data : drawn("mp4 " + v.fid, () -> mp4(video.colour, video.duration));
		}
		if (v != null && p[1].equals("thumb")) {
			return v.thumbnail != null ? v.thumbnail : SdkStore.png(v.colour, 160, 90);
		}
		if (v != null && p[1].equals("shot") && p.length == 4) {
			int i = Integer.parseInt(id);
			return i < v.shots.size() ? v.shots.get(i) : i < 3 ? SdkStore.png(v.colour ^ 0x202020 * (i + 1), 160, 90) : null;
		}
		if (host.equals(UserServer.HOST) && p.length >= 4 && p[1].equals("vidora")) {
			User u = data.user(id.replaceFirst("-.*", ""));
			if (p[2].equals("avatar") && u != null) {
				return name.equals(u.guid + ".png") ? SdkStore.png(0x3F51B5 + 0x2F2F * u.accountId % 0xC0C0C0, 96, 96)
						: name.equals(u.guid + "-" + u.avatarVersion + ".jpg") ? u.avatarData : null;
			}
			if (p[2].equals("audio") && u != null && u.hasAudio) {
				return SdkStore.mp3(3);
			}
			if (p[2].equals("vip") && p.length == 5 && p[3].matches("[0-3]")) {
				int level = Integer.parseInt(p[3]);
				return SdkStore.png(0xFFC107 - level * 0x202000, name.startsWith("fg") ? 64 : 320, name.startsWith("fg") ? 64 : 120);
			}
		}
		if (host.equals("app.qlogo.cn") && p.length >= 3 && p[1].equals("mbloghead")) {
			return SdkStore.png(0x9E9E9E, 50, 50);
		}
		return null;
	}

	private interface Maker {
		byte[] make() throws IOException;
	}

	/** Made once, then kept. */
	private byte[] drawn(String key, Maker maker) {
		synchronized (drawn) {
			try {
				if (!drawn.containsKey(key)) {
					drawn.put(key, maker.make());
				}
				return drawn.get(key);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The next count APK downloads are refused (503), as a busy server would. */
	public void refuseNextDownloads(int count) {
		refusals.set(count);
	}

	/** The next APK download breaks off after this many bytes, as a lost connection would. */
	public void breakNextDownloadAfter(int bytes) {
		breakAfter.set(bytes);
	}

	/** The next APK download sends the whole file whatever Range it asks for, as a server without ranges would. */
	public void ignoreNextRange() {
		ignoreRange.set(true);
	}

	static void send(HttpExchange exchange, byte[] bytes, String type) throws IOException {
		send(exchange, bytes, type, -1, true);
	}

	/**
	 * Sends the bytes, or the part that a Range header ("bytes=from-[to]" or "bytes=-last") asks for;
	 * with cut >= 0 the connection ends after that many bytes.
	 */
	static void send(HttpExchange exchange, byte[] bytes, String type, int cut, boolean ranges) throws IOException {
		int from = 0, to = bytes.length - 1, code = 200;
		String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.trim().matches("bytes=(\\d+-\\d*|-\\d+)")) {
			String[] r = range.trim().substring(6).split("-", 2);
			if (r[0].isEmpty()) {
				from = Math.max(0, bytes.length - Integer.parseInt(r[1]));
			} else {
				from = Integer.parseInt(r[0]);
				to = r[1].isEmpty() ? to : Math.min(to, Integer.parseInt(r[1]));
			}
			if (from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		}
		exchange.sendResponseHeaders(code, to < from ? -1 : to - from + 1);
		OutputStream out = exchange.getResponseBody();
		if (cut >= 0 && cut < to - from + 1) {
			out.write(bytes, from, cut);
			out.flush();
			exchange.close();
			return;
		}
		try (out) {
			out.write(bytes, from, to - from + 1);
		}
	}

	/** An APK: a zip naming the package and version, with a payload that makes its size worth a progress bar. */
	private static byte[] apk(String pkg, String version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] payload = new byte[200 * 1024];
		new Random(pkg.hashCode()).nextBytes(payload);
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("package=" + pkg + "\nversionName=" + version + "\n").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("assets/payload.bin"));
			zip.write(payload);
		}
		return bytes.toByteArray();
	}

	/**
	 * A video of 64x36 uncompressed 24-bit RGB frames, one a second: the colour with a light bar that
	 * moves across, laid out as the editing engine's stand-in writes its exports (ftyp, mdat, moov).
	 */
	static byte[] mp4(int rgb, int seconds) {
		int w = 64, h = 36, n = Math.max(1, seconds), size = w * h * 3;
		byte[] frames = new byte[n * size];
		for (int f = 0; f < n; f++) {
			for (int i = 0; i < w * h; i++) {
				int colour = Math.abs(i % w - f * w / n) < 4 ? 0xFFFFFF : rgb;
				frames[f * size + 3 * i] = (byte) (colour >> 16);
				frames[f * size + 3 * i + 1] = (byte) (colour >> 8);
				frames[f * size + 3 * i + 2] = (byte) colour;
			}
		}
		int ms = n * 1000;
		byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), u32(0x200), "isommp41".getBytes(StandardCharsets.US_ASCII));
		byte[] matrix = u32(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
		byte[] stbl = box("stbl",
				box("stsd", u32(0, 1, 86), "raw ".getBytes(StandardCharsets.US_ASCII), new byte[6], u16(1), new byte[16],
						u16(w, h), u32(0x480000, 0x480000, 0), u16(1), new byte[32], u16(24, 0xffff)),
				box("stts", u32(0, 1, n, 1000)), box("stsc", u32(0, 1, 1, n, 1)), box("stsz", u32(0, size, n)),
				box("stco", u32(0, 1, ftyp.length + 8)));
		byte[] minf = box("minf", box("vmhd", u32(1), new byte[8]),
				box("dinf", box("dref", u32(0, 1, 12), "url ".getBytes(StandardCharsets.US_ASCII), u32(1))), stbl);
		byte[] trak = box("trak", box("tkhd", u32(3, 0, 0, 1, 0, ms), new byte[16], matrix, u32(w << 16, h << 16)),
				box("mdia", box("mdhd", u32(0, 0, 0, 1000, ms), u16(0x55c4, 0)),
						box("hdlr", u32(0, 0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[13]), minf));
		byte[] moov = box("moov", box("mvhd", u32(0, 0, 0, 1000, ms, 0x10000), u16(0x100), new byte[10], matrix,
				new byte[24], u32(2)), trak);
		return concat(ftyp, box("mdat", frames), moov);
	}

	private static byte[] box(String type, byte[]... parts) {
		byte[] body = concat(parts);
		return concat(u32(body.length + 8), type.getBytes(StandardCharsets.US_ASCII), body);
	}

	private static byte[] u32(int... values) {
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			for (int k = 0; k < 4; k++) {
				b[4 * i + k] = (byte) (values[i] >> (24 - 8 * k));
			}
		}
		return b;
	}

	private static byte[] u16(int... values) {
		byte[] b = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			b[2 * i] = (byte) (values[i] >> 8);
			b[2 * i + 1] = (byte) values[i];
		}
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
