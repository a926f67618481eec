package com.rd.model;

import android.text.TextUtils;

import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The request for the profiles of the account's recent chat partners (contact list server), and
 * the reading of its reply: {result: 1, data: [{hxuserid, contactobserver, guid, nickname,
 * avatar}, ...]}, or another result with the reason in data.
 */
public class MainMessageRecentlyContactJsonDataAnalysis {

	/** The reason given when the partners have no profiles. */
	public static final String NO_DATA = "无数据";

	private final String url;
	private final String userId;
	private final String userNames;

	/**
	 * @param userNames the partners' chat user names, comma-separated
	 */
	public MainMessageRecentlyContactJsonDataAnalysis(String url, String userId, String userNames) {
		this.url = url;
		this.userId = userId;
		this.userNames = userNames;
	}

	/**
	 * Asks for the profiles, on the calling thread.
	 * 
	 * @throws Exception with the reason when there are none (its message then is
	 *             {@link #NO_DATA}) or the request failed
	 */
	public ArrayList<IContactInfo> load() throws Exception {
		ArrayList<IContactInfo> contacts = new ArrayList<IContactInfo>();
		if (TextUtils.isEmpty(userNames)) {
			throw new Exception(NO_DATA);
		}
		String content = HttpPoster.post(url, new BasicNameValuePair("userId", userId),
				new BasicNameValuePair("userNames", userNames));
		if (content == null) {
			throw new Exception("网络繁忙,稍后再试");
		}
		try {
			JsonResponse response = new JsonResponse(content);
			if (response.getInt("result") != 1) {
				throw new Exception(response.optString("data", NO_DATA));
			}
			JSONArray data = response.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject json = data.getJSONObject(i);
				contacts.add(new ContactEntity(json.getString("hxuserid"), json.optInt(
						"contactobserver"), json.optString("guid"), json.optString("nickname"), json
						.optString("avatar")));
			}
		} catch (JSONException e) {
			throw new Exception("服务器繁忙,请稍后重试");
		}
		if (contacts.isEmpty()) {
			throw new Exception(NO_DATA);
		}
		return contacts;
	}
}
