/*
 * Stand-in, not the real service: the editing SDK's material server (api.example/app/openapi). From a
 * small catalogue of its own it serves the store pages that the editor shows in its web views (themes,
 * the music library's singers and their music, transitions; the pages call the app's "android" bridge
 * and are told downloads' progress), the JSON lists of caption styles, sticker styles and fonts, and the
 * files they name: theme archives (the opening and closing titles and a frame round the video, in the
 * sections the theme loader reads), transition archives, style archives (captions with a text area,
 * stickers animated over two frames), silent MP3 music, icons, and a font (a copy of the machine's
 * DejaVu Sans).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkStore implements StubServer.Area {

	static final String HOST = "api.example";
	static final String BASE = "/app/openapi/";
	static final String URL = "http://" + HOST + BASE;
	static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

	/** id, folder, name, colour */
	private static final Object[][] THEMES = { { 1, "fresh", "清新", 0x81C784 }, { 2, "retro", "复古", 0xA1887F } };
	/** id, name (also its description), colour */
	private static final Object[][] TRANSITIONS = { { 1, "心形", 0xE57373 }, { 2, "百叶窗", 0x64B5F6 } };
	/** id, name, colour */
	private static final Object[][] SINGERS = { { 1, "晨星乐队", 0xFFB74D }, { 2, "小雨", 0x9575CD } };
	/** id, singer, name, seconds */
	private static final Object[][] MUSIC = { { 101, 1, "晨光", 8 }, { 102, 1, "夜曲", 6 }, { 201, 2, "雨后", 5 } };
	/** id, name, colour; the caption styles ("zimu") and the sticker styles ("special") */
	private static final Object[][] CAPTIONS = { { 1, "气泡", 0xFFFFFF }, { 2, "云朵", 0x4FC3F7 } };
	private static final Object[][] STICKERS = { { 1, "星星", 0xFFD54F }, { 2, "爱心", 0xF06292 } };
	private static final long TIME = 1450000000L;

	@Override
	public boolean handle(HttpExchange exchange, String host, String path, Map<String, String> query)
			throws IOException {
		if (!host.equals(HOST) || !path.startsWith(BASE)) {
			return false;
		}
		String[] p = path.substring(BASE.length()).split("/");
		try {
			switch (p.length == 1 ? p[0] : p[0] + "/" + p[1]) {
			case "sdk/themelist":
				page(exchange, "主题商店", themes(ids(query.get("themeidstr"))));
				return true;
			case "sdk/transitionlist":
				page(exchange, "转场商店", transitions(ids(query.get("transitidstr"))));
				return true;
			case "music/singerlist":
				page(exchange, "音乐库", singers());
				return true;
			case "music/musiclist":
				page(exchange, "音乐", music(Integer.parseInt(query.getOrDefault("singer", "0")),
						ids(query.get("midstr"))));
				return true;
			case "sdk/zimulist":
				StubServer.reply(exchange, 200, "application/json", styles(CAPTIONS, "zimu").toString());
				return true;
			case "sdk/speciallist":
				StubServer.reply(exchange, 200, "application/json", styles(STICKERS, "special").toString());
				return true;
			case "sdk/fontlist":
				JSONObject font = new JSONObject().put("name", "DejaVu Sans").put("icon", URL + "sdk/icon/font/1.png")
						.put("url", URL + "sdk/font/dejavu.ttf").put("fileName", "dejavu.ttf");
				StubServer.reply(exchange, 200, "application/json",
						new JSONObject().put("code", 0).put("data", new JSONArray().put(font)).toString());
				return true;
			default:
				return file(exchange, p);
			}
		} catch (JSONException | RuntimeException e) {
			StubServer.reply(exchange, 400, "text/plain", String.valueOf(e));
			return true;
		}
	}

	/** The downloads: archives, music, icons and the font; false when there is no such file. */
	private static boolean file(HttpExchange exchange, String[] p) throws IOException, JSONException {
		if (p.length != 3 && !(p.length == 4 && p[1].equals("icon"))) {
			return false;
		}
		String name = p[p.length - 1];
		int id = name.indexOf('.') > 0 && name.matches("\\d+\\..*") ? Integer.parseInt(name.substring(0, name.indexOf('.')))
				: -1;
		byte[] data = null;
		if (p[1].equals("icon")) {
			data = png(0x40 * id + 0x5C6BC0, 64, 64);
		} else if (p[1].equals("theme") && row(THEMES, id) != null) {
			Object[] t = row(THEMES, id);
			String folder = t[1] + "/";
			data = zip(folder + t[1] + ".json", theme(t).toString().getBytes(StandardCharsets.UTF_8), folder + "music.mp3",
					mp3(10), folder + "icon.png", png((Integer) t[3], 96, 96), folder + "frame/frame0.png",
					frame((Integer) t[3], 64, 36), folder + "frame/frame1.png", frame((Integer) t[3], 64, 36));
		} else if (p[1].equals("transition") && row(TRANSITIONS, id) != null) {
			Object[] t = row(TRANSITIONS, id);
			data = zip(t[1] + ".png", png((Integer) t[2], 64, 64), "icon.png", png((Integer) t[2], 50, 50));
		} else if (p[0].equals("music") && p[1].equals("file") && row(MUSIC, id) != null) {
			data = mp3((Integer) row(MUSIC, id)[3]);
		} else if (p[1].equals("zimu") || p[1].equals("special")) {
			Object[] t = row(p[1].equals("zimu") ? CAPTIONS : STICKERS, id);
			if (t != null) {
				String folder = p[1] + id + "/";
				JSONArray frames = new JSONArray().put(new JSONObject().put("time", 0).put("pic", "0.png"));
				JSONObject config = new JSONObject().put("type", p[1].equals("zimu") ? 0 : 1).put("width", 200)
						.put("height", 80).put("duration", 1000).put("frames", frames)
						.put("timeArrays", new JSONArray().put(new JSONArray().put(0).put(1000)))
						.put("text", new JSONObject().put("hint", p[1].equals("zimu") ? "请输入文字" : "").put("color", "#ffffff")
								.put("start", new JSONArray().put(0.1).put(0.2)).put("end", new JSONArray().put(0.9).put(0.8)));
				if (p[1].equals("zimu")) {
					data = zip(folder + "config.json", config.toString().getBytes(StandardCharsets.UTF_8), folder + "0.png",
							png((Integer) t[2], 200, 80));
				} else {
					// a sticker is animated: its second frame, half a second in, in the inverse colour
					frames.put(new JSONObject().put("time", 500).put("pic", "1.png"));
					data = zip(folder + "config.json", config.toString().getBytes(StandardCharsets.UTF_8), folder + "0.png",
							png((Integer) t[2], 200, 80), folder + "1.png", png(~(Integer) t[2] & 0xffffff, 200, 80));
				}
			}
		} else if (p[1].equals("font") && name.equals("dejavu.ttf") && new File(FONT).isFile()) {
			data = Files.readAllBytes(new File(FONT).toPath());
		}
		if (data == null) {
			return false;
		}
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
		return true;
	}

	/**
	 * A theme's config: its name as the opening title (seconds 0 to 2) and the closing one (2 to 3),
	 * and over the first two seconds a frame in its colour (two pictures) around the video.
	 */
	private static JSONObject theme(Object[] t) throws JSONException {
		return new JSONObject().put("theme", t[2]).put("music", "music.mp3")
				.put("piantou", new JSONObject().put("duration", 2).put("titles", new JSONArray().put(title((String) t[2], 0, 2))))
				.put("mid", new JSONObject().put("effects", new JSONArray().put(new JSONObject().put("filter", "png")
						.put("begintime", 0).put("duration", 2).put("path", "frame").put("images", 2).put("imageName", "frame"))))
				.put("end", new JSONObject().put("duration", 1).put("titles", new JSONArray().put(title("完", 2, 1))));
	}

	private static JSONObject title(String text, double begin, double duration) throws JSONException {
		return new JSONObject().put("title", text).put("fontname", "DejaVu Sans").put("fontsize", 32).put("begintime", begin)
				.put("duration", duration).put("x", 320).put("y", 180).put("w", 320).put("h", 60);
	}

	/** A picture frame: a border of a tenth of the height in the colour, clear inside. */
	private static byte[] frame(int rgb, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int border = height / 10;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				boolean edge = x < border || y < border || x >= width - border || y >= height - border;
				image.setRGB(x, y, edge ? 0xff000000 | rgb : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Object[] row(Object[][] table, int id) {
		for (Object[] row : table) {
			if ((Integer) row[0] == id) {
				return row;
			}
		}
		return null;
	}

	private static List<String> ids(String list) {
		return list == null ? Arrays.asList() : Arrays.asList(list.split(","));
	}

	private static JSONObject styles(Object[][] table, String kind) throws JSONException {
		JSONArray data = new JSONArray();
		for (Object[] s : table) {
			data.put(new JSONObject().put("code", URL + "sdk/" + kind + "/" + s[0] + ".zip")
					.put(kind.equals("zimu") ? "zimu" : "caption", s[1]).put("icon", URL + "sdk/icon/" + kind + "/" + s[0] + ".png")
					.put("timeunix", TIME));
		}
		return new JSONObject().put("code", 0).put("data", data);
	}

	private static String themes(List<String> downloaded) {
		StringBuilder html = new StringBuilder();
		for (Object[] t : THEMES) {
			String id = String.valueOf(t[0]);
			html.append(item(id, (String) t[2], "sdk/icon/theme/" + id + ".png", downloaded.contains(id) ? null
					: "android.DownTheme('" + id + "','" + t[2] + "','" + URL + "sdk/theme/" + id + ".zip')"));
		}
		return html.toString();
	}

	private static String transitions(List<String> downloaded) {
		StringBuilder html = new StringBuilder();
		String all = String.join(",", downloaded);
		for (Object[] t : TRANSITIONS) {
			String id = String.valueOf(t[0]);
			html.append(item(id, (String) t[1], "sdk/icon/transition/" + id + ".png", downloaded.contains(id)
					? "android.useTheTranstion('" + id + "','" + all + "')"
					: "android.DownTranstion('" + id + "','" + t[1] + "','" + URL + "sdk/transition/" + id + ".zip','" + t[1]
							+ "')"));
		}
		return html.toString();
	}

	private static String singers() {
		StringBuilder html = new StringBuilder();
		for (Object[] s : SINGERS) {
			html.append(item(String.valueOf(s[0]), (String) s[1], "music/icon/singer/" + s[0] + ".png",
					"android.PersonalMusic('" + URL + "music/musiclist?os=2&singer=" + s[0] + "')"));
		}
		return html.toString();
	}

	private static String music(int singer, List<String> downloaded) {
		StringBuilder html = new StringBuilder();
		String all = String.join(",", downloaded);
		for (Object[] m : MUSIC) {
			if ((Integer) m[1] != singer) {
				continue;
			}
			String id = String.valueOf(m[0]);
			int size = mp3((Integer) m[3]).length;
			html.append(item(id, m[2] + " " + m[3] + "秒", "music/icon/music/" + id + ".png", downloaded.contains(id)
					? "android.SelectedMusic('" + id + "','" + all + "')"
					: "android.DowningMusic('" + URL + "music/file/" + id + ".mp3','" + id + "'," + size + ",'" + m[2]
							+ "','')"));
		}
		return html.toString();
	}

	/** One entry: icon, name, status and the button that calls the app (none once downloaded). */
	private static String item(String id, String name, String icon, String action) {
		return "<li><img src='" + URL + icon + "' width='48'> " + name + " <span id='s" + id + "'>"
				+ (action == null ? "已下载" : "<button onclick=\"" + action + "\">" + (action.contains("Down") ? "下载" : "使用")
						+ "</button>")
				+ "</span></li>\n";
	}

	/** A page with the functions that the app calls to report its downloads. */
	private static void page(HttpExchange exchange, String title, String items) throws IOException {
		String script = "function set(id,t){var e=document.getElementById('s'+id);if(e)e.innerHTML=t;}\n"
				+ "function progress(id,p){set(id,p+'%');}\nfunction progress1(id,p){set(id,p+'%');}\n"
				+ "function downend(id){set(id,'已下载');}\nfunction downfailed(id){set(id,'下载失败');}\n"
				+ "function recover(){}\nfunction closemusic(){}\n";
		StubServer.reply(exchange, 200, "text/html", "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title
				+ "</title><script>" + script + "</script></head><body><ul>\n" + items + "</ul></body></html>");
	}

	static byte[] png(int rgb, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Silence: MPEG-1 layer III frames of 128 kbit/s at 44.1 kHz with empty bodies, for that many seconds. */
	static byte[] mp3(int seconds) {
		byte[] data = new byte[seconds * 16000 / 417 * 417];
		for (int i = 0; i + 4 <= data.length; i += 417) {
			data[i] = (byte) 0xff;
			data[i + 1] = (byte) 0xfb;
			data[i + 2] = (byte) 0x90;
			data[i + 3] = (byte) 0x64;
		}
		return data;
	}

	/** An archive of name, content, name, content... */
	private static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				out.write((byte[]) entries[i + 1]);
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
