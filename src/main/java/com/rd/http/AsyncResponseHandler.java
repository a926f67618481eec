package com.rd.http;

import android.os.Looper;

import com.rd.net.HttpCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A callback of {@link com.rd.net.HttpPoster} that parses a successful reply with
 * {@link #parseResponse(String)} and hands the result on by its type: a JSON object or a JSON
 * array to the matching onSuccess, anything else (or a parse error) to
 * {@link #onFailure(Throwable, String)}.
 */
public class AsyncResponseHandler extends HttpCallback {

	public AsyncResponseHandler(Looper looper) {
		super(looper);
	}

	/** The reply as it is; subclasses turn it into JSON. */
	protected Object parseResponse(String content) throws JSONException {
		return content;
	}

	@Override
	public void onSuccess(int statusCode, String content) {
		Object result;
		try {
			result = parseResponse(content == null ? "" : content);
		} catch (JSONException e) {
			onFailure(e, content);
			return;
		}
		if (result instanceof JSONObject) {
			onSuccess(statusCode, (JSONObject) result);
		} else if (result instanceof JSONArray) {
			onSuccess(statusCode, (JSONArray) result);
		} else {
			onFailure(new JSONException("Unexpected response: " + result), content);
		}
	}

	public void onSuccess(int statusCode, JSONObject response) {
	}

	public void onSuccess(int statusCode, JSONArray response) {
	}
}
