package com.rd.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server reply read as one JSON object.
 */
public class JsonResponse extends JSONObject {

	/**
	 * @throws JSONException when the reply (null, empty or not an object) cannot be read
	 */
	public JsonResponse(String content) throws JSONException {
		super(normalize(content));
	}

	/**
	 * The reply without the byte-order mark that some servers put before it; null becomes "".
	 */
	public static String normalize(String content) {
		if (content == null) {
			return "";
		}
		return content.startsWith("\ufeff") ? content.substring(1) : content;
	}
}
