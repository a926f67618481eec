/*
 * Stand-in, not the real service: a server that is down. While a test names a path here (any host),
 * each request for it is refused with 503 instead of reaching the area that serves it; the requests
 * refused are counted.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Outage implements StubServer.Area {

	private final Map<String, Integer> refused = new ConcurrentHashMap<>();

	Outage() {
	}

	/** Requests for the path (e.g. "/vidora/openapi/upfile/getplayurl") are refused from now on. */
	public void down(String path) {
		refused.putIfAbsent(path, 0);
	}

	/** Every path is served again; the counts are forgotten. */
	public void reset() {
		refused.clear();
	}

	/** How many requests for a path that is down were refused. */
	public int refused(String path) {
		Integer count = refused.get(path);
		return count == null ? 0 : count;
	}

	@Override
	public boolean handle(HttpExchange exchange, String host, String path, Map<String, String> query)
			throws IOException {
		if (refused.computeIfPresent(path, (p, count) -> count + 1) == null) {
			return false;
		}
		StubServer.body(exchange);
		StubServer.reply(exchange, 503, "text/plain", "unavailable: " + path);
		return true;
	}
}
