package com.rd.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rd.http.AsyncResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubhost.Host;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
// HttpPoster driven alone, without the app's own start (which sends a key check of its own).
@Config(application = android.app.Application.class)
public class HttpPosterTest {

	private static final String VERIFY = "http://sdk-verify.example/api/appverify/signature";

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		List<BasicNameValuePair> common = new ArrayList<BasicNameValuePair>();
		common.add(new BasicNameValuePair("Appkey", "key 1"));
		common.add(new BasicNameValuePair("Nonce", "1234566"));
		common.add(new BasicNameValuePair("Timestamp", "1700000000000"));
		common.add(new BasicNameValuePair("Signature", "签名"));
		HttpPoster.setCommonParams(common);
	}

	/** The app-key check as the SDK makes it: common parameters and its own pairs, reply to the callback. */
	@Test
	public void postsCommonParametersAndPairsAndHandsTheReplyOn() throws Exception {
		final List<String> calls = new ArrayList<String>();
		HttpPoster.post(VERIFY, new HttpCallback() {
			@Override
			public void onStart() {
				calls.add("start");
			}

			@Override
			public void onSuccess(String data) {
				calls.add(data);
			}

			@Override
			public void onFinish() {
				calls.add("finish");
			}
		}, new BasicNameValuePair("os", "2"), new BasicNameValuePair("packname", "com.rd.kx"));
		Host.waitFor(() -> calls.contains("finish"));

		assertEquals(3, calls.size());
		assertEquals("start", calls.get(0));
		assertEquals(403, new JSONObject(calls.get(1)).getInt("code"));
		Map<String, String> form = StubServer.sdkVerify.lastForm();
		assertEquals("key 1", form.get("Appkey"));
		assertEquals("签名", form.get("Signature"));
		assertEquals("2", form.get("os"));
		assertEquals("com.rd.kx", form.get("packname"));

		// The same on the calling thread; the common parameters go with it too.
		String reply = HttpPoster.post(VERIFY, new NameValuePair[] { new BasicNameValuePair("os", "2") });
		assertEquals(400, new JsonResponse(reply).getInt("code"));
		assertEquals("1234566", StubServer.sdkVerify.lastForm().get("Nonce"));
		assertNull(HttpPoster.post("http://sdk-verify.example/none"));
	}

	/** A JSON handler gets the parsed object; a reply with an error status goes to onFailure. */
	@Test
	public void jsonHandlerGetsObjectsAndFailures() {
		final List<Object> results = new ArrayList<Object>();
		AsyncResponseHandler handler = new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				results.add(response.optInt("code"));
			}

			@Override
			public void onFailure(Throwable error, String content) {
				results.add(content);
			}
		};
		HttpPoster.post(VERIFY, handler, new BasicNameValuePair("os", "2"));
		HttpPoster.post("http://sdk-verify.example/none", handler);
		Host.waitFor(() -> results.size() == 2);
		assertTrue(results.contains(400));
		assertTrue(results.contains("not found: sdk-verify.example/none"));
	}
}
