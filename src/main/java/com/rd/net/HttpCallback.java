package com.rd.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the outcome of one request of {@link HttpPoster}. Every hook runs on the looper given
 * to the constructor (the main looper by default), in the order onStart, then onSuccess or
 * onFailure, then onFinish. Each hook does nothing unless overridden.
 */
public class HttpCallback {

	private final Handler handler;

	public HttpCallback() {
		this(Looper.getMainLooper());
	}

	protected HttpCallback(Looper looper) {
		handler = new Handler(looper);
	}

	public void onStart() {
	}

	public void onSuccess(String content) {
	}

	/**
	 * A reply with a 2xx status. Hands the body on to {@link #onSuccess(String)}.
	 */
	public void onSuccess(int statusCode, String content) {
		onSuccess(content);
	}

	public void onFailure(Throwable error) {
	}

	/**
	 * A request that could not be made, or a reply with any other status (content then holds its
	 * body). Hands the error on to {@link #onFailure(Throwable)}.
	 */
	public void onFailure(Throwable error, String content) {
		onFailure(error);
	}

	public void onFinish() {
	}

	/** Runs the hook on this callback's looper. */
	final void deliver(Runnable hook) {
		handler.post(hook);
	}
}
