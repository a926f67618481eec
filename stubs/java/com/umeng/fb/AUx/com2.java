/*
 * Stand-in, not the real library: Umeng feedback's conversation (obfuscated names kept), kept in the
 * app's SharedPreferences "umeng_feedback". a(String) adds the user's reply, a() lists the replies
 * oldest first, a(nul) syncs: the waiting replies are sent (marked sent and kept) and the listener
 * hears, on the main thread, the developer's new replies (a(List)) and that the sending is done
 * (a()). No developer answers here, so that list stays empty.
 */
package com.umeng.fb.AUx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class com2 {

	public interface nul {
		/** The user's replies have been sent. */
		void a();

		/** The developer's replies that arrived. */
		void a(List<com4> replies);
	}

	private final SharedPreferences prefs;
	private final List<com5> replies = new ArrayList<com5>();

	public com2(Context context) {
		prefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
		try {
			JSONArray saved = new JSONArray(prefs.getString("conversation", "[]"));
			for (int i = 0; i < saved.length(); i++) {
				JSONObject r = saved.getJSONObject(i);
				replies.add(r.optBoolean("dev") ? new com4(r.getString("content"), r.getLong("time"))
						: new com5(r.getString("content"), r.getLong("time"), r.optBoolean("sent")));
			}
		} catch (JSONException e) {
			Log.w("umeng_feedback", "conversation unreadable", e);
		}
	}

	public synchronized List<com5> a() {
		return Collections.unmodifiableList(new ArrayList<com5>(replies));
	}

	public synchronized void a(String content) {
		replies.add(new com5(content, System.currentTimeMillis(), false));
		save();
	}

	public void a(final nul listener) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (com2.this) {
					for (com5 r : replies) {
						r.sent = true;
					}
					save();
				}
				if (listener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.a(new ArrayList<com4>());
							listener.a();
						}
					});
				}
			}
		}, "umeng feedback sync").start();
	}

	private void save() {
		JSONArray out = new JSONArray();
		try {
			for (com5 r : replies) {
				JSONObject o = new JSONObject();
				o.put("content", r.content);
				o.put("time", r.time);
				o.put("sent", r.sent);
				o.put("dev", r instanceof com4);
				out.put(o);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs.edit().putString("conversation", out.toString()).commit();
	}
}
