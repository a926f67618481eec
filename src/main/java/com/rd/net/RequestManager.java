package com.rd.net;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ties requests to the screen that made them, so that a screen going away can drop the replies
 * still on their way to it.
 */
public final class RequestManager {

	private static final Map<Context, List<Tracked>> requests = new WeakHashMap<Context, List<Tracked>>();

	private RequestManager() {
	}

	/**
	 * A callback for a request made for the context: it hands every hook on to the given callback
	 * until {@link #cancelRequests(Context)} is called for that context.
	 */
	public static HttpCallback track(Context context, HttpCallback callback) {
		Tracked tracked = new Tracked(callback);
		synchronized (requests) {
			List<Tracked> list = requests.get(context);
			if (list == null) {
				list = new ArrayList<Tracked>();
				requests.put(context, list);
			}
			tracked.owner = list;
			list.add(tracked);
		}
		return tracked;
	}

	/** The requests made for the context deliver nothing more. */
	public static void cancelRequests(Context context) {
		List<Tracked> list;
		synchronized (requests) {
			list = requests.remove(context);
		}
		if (list != null) {
			for (Tracked tracked : list) {
				tracked.cancelled = true;
			}
		}
	}

	private static final class Tracked extends HttpCallback {
		private final HttpCallback target;
		private List<Tracked> owner;
		volatile boolean cancelled;

		Tracked(HttpCallback target) {
			this.target = target;
		}

		@Override
		public void onStart() {
			if (!cancelled && target != null) {
				target.onStart();
			}
		}

		@Override
		public void onSuccess(int statusCode, String content) {
			if (!cancelled && target != null) {
				target.onSuccess(statusCode, content);
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (!cancelled && target != null) {
				target.onFailure(error, content);
			}
		}

		@Override
		public void onFinish() {
			synchronized (requests) {
				if (owner != null) {
					owner.remove(this);
					owner = null;
				}
			}
			if (!cancelled && target != null) {
				target.onFinish();
			}
		}
	}
}
