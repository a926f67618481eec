/*
 * Stand-in, not the real service: the campus Wi-Fi portal that the portal client (com.selmeno.main) logs in
 * to, and the internet check page that such a network intercepts until the user has logged in.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Portal implements StubServer.Area {

	/** The host whose page the client reads to tell whether it is online. */
	static final String CHECK_HOST = "www.sina.com.cn";
	/** The access controller that this portal stands behind. */
	static final String AC_NAME = "NAS-01";
	static final String AC_IP = "10.0.0.1";

	static final class Account {
		final String password;
		final double maxFlow;
		final double maxTime;
		double usedFlow;
		double usedTime;
		long loginAt;

		Account(String password, double maxFlow, double maxTime, double usedFlow, double usedTime) {
			this.password = password;
			this.maxFlow = maxFlow;
			this.maxTime = maxTime;
			this.usedFlow = usedFlow;
			this.usedTime = usedTime;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> online = new LinkedHashMap<>();

	Portal() {
		reset();
	}

	/** Back to the accounts it holds at start, none of them online. */
	public synchronized void reset() {
		accounts.clear();
		online.clear();
		accounts.put("20150001", new Account("123456", 10240, 6000, 2048.6, 1234));
		accounts.put("20150002", new Account("abcdef", 5120, 3000, 100, 60));
	}

	public synchronized boolean isOnline(String account) {
		return online.containsKey(account);
	}

	@Override
	public synchronized boolean handle(HttpExchange exchange, String host, String path, Map<String, String> query)
			throws IOException {
		if (host.equals(CHECK_HOST)) {
			// Until someone has logged in, the network answers every page with a jump to its portal.
			String page = online.isEmpty()
					? "<html><head><script>\nlocation.replace('http://1.1.1.1:8000/ext_portal.magi');\n</script></head></html>"
					: "<html><head><title>news</title></head><body>today's news</body></html>";
			StubServer.reply(exchange, 200, "text/html", page);
			return true;
		}
		try {
			switch (path) {
			case "/ext_portal.magi":
				String userIp = exchange.getRemoteAddress().getAddress().getHostAddress();
				StubServer.reply(exchange, 200, "text/html", "<html><head><script>\nlocation.replace('http://" + host
						+ "/portal/index.jsp?wlanuserip=" + userIp + "&wlanacname=" + AC_NAME + "');\n</script></head></html>");
				return true;
			case "/quickauth.do":
				StubServer.reply(exchange, 200, "application/json", login(query).toString());
				return true;
			case "/servlet/getAccountInfo":
				StubServer.reply(exchange, 200, "application/json", accountInfo(query.get("account")).toString());
				return true;
			case "/quickauthdisconn.do":
				StubServer.reply(exchange, 200, "application/json", logout(query.get("userid")).toString());
				return true;
			default:
				return false;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject login(Map<String, String> query) throws JSONException {
		JSONObject json = new JSONObject();
		Account account = accounts.get(query.get("userid"));
		if (account == null) {
			return json.put("code", "1").put("rec", "1001:账号不存在");
		}
		if (!account.password.equals(query.get("passwd"))) {
			return json.put("code", "1").put("rec", "1002:密码错误");
		}
		account.loginAt = System.currentTimeMillis();
		online.put(query.get("userid"), account);
		return json.put("code", "0").put("rec", "认证成功").put("wlanacIp", AC_IP).put("version", "2.0");
	}

	private JSONObject accountInfo(String name) throws JSONException {
		Account account = online.get(name);
		JSONObject json = new JSONObject();
		if (account == null) {
			return json.put("result", "1").put("message", "用户未登录");
		}
		double minutes = (System.currentTimeMillis() - account.loginAt) / 60000.0;
		return json.put("result", "0").put("message", "查询成功")
				.put("dmaxFlow", String.valueOf(account.maxFlow))
				.put("dmaxTime", String.valueOf(account.maxTime))
				.put("sumFlow", String.valueOf(account.usedFlow))
				.put("sumSesTime", String.valueOf(minutes))
				.put("usertime", String.valueOf(account.usedTime + minutes));
	}

	private JSONObject logout(String name) throws JSONException {
		JSONObject json = new JSONObject();
		Account account = online.remove(name);
		if (account == null) {
			return json.put("code", "1").put("rec", "用户不在线");
		}
		account.usedTime += (System.currentTimeMillis() - account.loginAt) / 60000.0;
		return json.put("code", "0").put("rec", "下线成功");
	}
}
