/*
 * Stand-in, not the real service: the editing SDK's app-key check. It reads the key, nonce, time
 * stamp and signature that the SDK sends with its requests and, holding no keys, refuses every
 * request (code 403; code 400 when those are missing). It keeps the last form it was sent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkVerify implements StubServer.Area {

	static final String HOST = "sdk-verify.example";

	private Map<String, String> lastForm;

	/** The form of the last request, or null. */
	public synchronized Map<String, String> lastForm() {
		return lastForm;
	}

	@Override
	public synchronized boolean handle(HttpExchange exchange, String host, String path, Map<String, String> query)
			throws IOException {
		if (!host.equals(HOST) || !path.equals("/api/appverify/signature")) {
			return false;
		}
		lastForm = StubServer.parse(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
		boolean complete = true;
		for (String key : new String[] { "Appkey", "Nonce", "Timestamp", "Signature", "os", "packname" }) {
			complete &= lastForm.get(key) != null && !lastForm.get(key).isEmpty();
		}
		try {
			JSONObject reply = complete ? new JSONObject().put("code", 403).put("msg", "appkey not exists")
					: new JSONObject().put("code", 400).put("msg", "missing parameters");
			StubServer.reply(exchange, 200, "application/json", reply.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}
}
