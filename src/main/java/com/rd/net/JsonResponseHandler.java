/*
 * Parses HTTP response text on the main looper. The text is trimmed and normalized, text starting
 * with "{" or "[" becomes a JSON object or array, and anything else comes back as the string
 * itself.
 */
package com.rd.net;

import android.os.Looper;

import com.rd.http.AsyncResponseHandler;

import org.json.JSONException;
import org.json.JSONTokener;

public class JsonResponseHandler extends AsyncResponseHandler {
	public JsonResponseHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	protected Object parseResponse(String content) throws JSONException {
		Object result = null;
		content = JsonResponse.normalize(content.trim());
		if (content.startsWith("{") || content.startsWith("[")) {
			result = new JSONTokener(content).nextValue();
		}
		if (result == null) {
			result = content;
		}
		return result;
	}

}
