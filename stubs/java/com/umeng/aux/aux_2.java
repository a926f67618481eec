/*
 * Stand-in, not the real library: Umeng analytics' event call (obfuscated names kept). It sends
 * nothing; it counts each event by id and writes it to the log (see count()).
 */
package com.umeng.aux;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class aux_2 {

	private static final Map<String, Integer> counts = new HashMap<String, Integer>();

	private aux_2() {
	}

	public static synchronized void b(Context context, String eventId) {
		Integer n = counts.get(eventId);
		counts.put(eventId, n == null ? 1 : n + 1);
		Log.i("umeng", "event " + eventId);
	}

	/** How often the event was sent. */
	public static synchronized int count(String eventId) {
		Integer n = counts.get(eventId);
		return n == null ? 0 : n;
	}
}
