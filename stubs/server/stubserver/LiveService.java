/*
 * Stand-in, not the real service: the live service of the recorder SDK (com.rd.recorder.http). It hands
 * out the address where a live stream's cover image is uploaded (api/live/getuploadpath) and stores the
 * multipart uploads sent there, by live id.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveService implements StubServer.Area {

	static final String HOST = "live-service.example";
	static final String UPLOAD_PATH = "/api/live/upload";

	/** One stored upload: the file part's name and bytes. */
	public static final class Upload {
		public final String fileName;
		public final byte[] data;

		Upload(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}
	}

	private final Map<String, Upload> uploads = new LinkedHashMap<>();

	public synchronized void reset() {
		uploads.clear();
	}

	public synchronized Upload upload(String liveId) {
		return uploads.get(liveId);
	}

	@Override
	public synchronized boolean handle(HttpExchange exchange, String host, String path, Map<String, String> query)
			throws IOException {
		if (!host.equals(HOST) || !"POST".equals(exchange.getRequestMethod())) {
			return false;
		}
		try {
			JSONObject reply = new JSONObject();
			if (path.equals("/api/live/getuploadpath")) {
				String liveId = new JSONObject(new String(StubServer.body(exchange), StandardCharsets.UTF_8)).optString("liveid");
				if (liveId.isEmpty() || exchange.getRequestHeaders().getFirst("Appkey") == null) {
					reply.put("code", 400).put("message", "参数错误");
				} else {
					reply.put("code", 200).put("data", new JSONObject().put("path", "http://" + HOST + UPLOAD_PATH));
				}
			} else if (path.equals(UPLOAD_PATH)) {
				Map<String, Part> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), StubServer.body(exchange));
				Part liveId = parts.get("liveid");
				Part file = parts.get("upfile");
				if (liveId == null || file == null || file.fileName == null || file.data.length == 0) {
					reply.put("code", 400).put("message", "没有上传文件");
				} else {
					String id = new String(liveId.data, StandardCharsets.UTF_8);
					uploads.put(id, new Upload(file.fileName, file.data));
					reply.put("code", 200).put("data", new JSONObject().put("liveid", id).put("size", file.data.length));
				}
			} else {
				return false;
			}
			StubServer.reply(exchange, 200, "application/json", reply.toString());
			return true;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static final class Part {
		String fileName;
		byte[] data;
	}

	/** The parts of a multipart/form-data body, by name. */
	static Map<String, Part> multipart(String type, byte[] body) {
		Map<String, Part> parts = new LinkedHashMap<>();
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		byte[] delimiter = ("--" + type.substring(at + 9).split(";")[0].trim().replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersAt = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersAt);
			int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersAt);
			if (next < 0 || blank < 0 || blank > next) {
				break;
			}
			String headers = new String(body, headersAt, blank - headersAt, StandardCharsets.UTF_8);
			String name = attribute(headers, "name");
			if (name != null) {
				Part part = new Part();
				part.fileName = attribute(headers, "filename");
				// The part's data ends with the CRLF before the next delimiter.
				part.data = Arrays.copyOfRange(body, blank + 4, next - 2);
				parts.put(name, part);
			}
			start = next;
		}
		return parts;
	}

	private static String attribute(String headers, String key) {
		for (String item : headers.split("[;\r\n]")) {
			String[] pair = item.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equalsIgnoreCase(key)) {
				return pair[1].replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
