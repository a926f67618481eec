/*
 * Sends url-encoded POST forms, either on the calling thread or on a shared cached pool whose
 * outcome reaches an HttpCallback on its looper. A static generation counter ties each queued
 * request to the state of the last cancelAll. The worker checks it before starting, and every
 * posted hook checks it again when it runs, so cancelAll silences queued requests, requests under
 * way and hooks already posted. The running set holds open connections so cancelAll can break them
 * off.
 */
package com.rd.net;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form parameters to a server: the common parameters set once (key, signature, ...) and
 * then the request's own pairs, url-encoded in UTF-8.
 */
public final class HttpPoster {

	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 20000;
	private static final String CHARSET = "UTF-8";

	private static final List<NameValuePair> commonParams = new ArrayList<NameValuePair>();
	private static final Set<HttpURLConnection> running = Collections
			.synchronizedSet(new HashSet<HttpURLConnection>());
	/**
	 * Replaced by cancelAll, so post reads it under the class lock.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();
	/** Raised by cancelAll: requests of an earlier generation deliver nothing. */
	private static volatile int generation;

	private HttpPoster() {
	}

	/**
	 * The pairs sent before the request's own pairs with every later request.
	 */
	public static void setCommonParams(List<? extends NameValuePair> params) {
		// execute holds the same lock while it builds a form, so a request sees either the old
		// list whole or the new one.
		synchronized (commonParams) {
			commonParams.clear();
			if (params != null) {
				commonParams.addAll(params);
			}
		}
	}

	/**
	 * Posts on the calling thread.
	 * 
	 * @return the reply's body, or null when the request failed or the status was not 2xx
	 */
	public static String post(String url, NameValuePair... params) {
		try {
			Reply reply = execute(url, params);
			// Both a non-2xx status and an IOException give null, and the body of an error reply
			// is lost.
			return reply.ok() ? reply.body : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Posts on a worker thread and hands the outcome to the callback on its looper.
	 */
	public static void post(final String url, final HttpCallback callback,
			final NameValuePair... params) {
		// Captured when the request is queued. A cancelAll before the worker runs makes the check
		// below drop the request without any hook.
		final int gen = generation;
		ExecutorService pool;
		synchronized (HttpPoster.class) {
			pool = executor;
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				if (gen != generation) {
					return;
				}
				deliver(callback, gen, new Runnable() {
					@Override
					public void run() {
						callback.onStart();
					}
				});
				Reply reply = null;
				IOException error = null;
				try {
					reply = execute(url, params);
				} catch (IOException e) {
					error = e;
				}
				final Reply r = reply;
				final IOException e = error;
				deliver(callback, gen, new Runnable() {
					@Override
					public void run() {
						// A status of 2xx goes to onSuccess. Any other status, e.g. 500, goes to
						// onFailure with an IOException "HTTP 500" and the error body. A request
						// that threw goes to onFailure with a null body.
						if (r != null && r.ok()) {
							callback.onSuccess(r.status, r.body);
						} else if (r != null) {
							callback.onFailure(new IOException("HTTP " + r.status), r.body);
						} else {
							callback.onFailure(e, null);
						}
						// onFinish runs in the same posted task, so it always follows the outcome
						// hook.
						callback.onFinish();
					}
				});
			}
		});
	}

	/**
	 * Drops the requests still waiting and breaks off those under way; none of them reaches its
	 * callback.
	 */
	public static void cancelAll() {
		// The generation is raised before the pool is swapped, under the same lock post reads it
		// with. shutdownNow discards queued tasks and interrupts workers, and the fresh pool
		// serves later posts.
		synchronized (HttpPoster.class) {
			generation++;
			executor.shutdownNow();
			executor = Executors.newCachedThreadPool();
		}
		synchronized (running) {
			for (HttpURLConnection connection : running) {
				// Disconnecting makes a blocked execute throw, and its failure is then dropped by
				// the generation check.
				connection.disconnect();
			}
			running.clear();
		}
	}

	private static void deliver(HttpCallback callback, final int gen, final Runnable hook) {
		if (callback == null) {
			return;
		}
		callback.deliver(new Runnable() {
			@Override
			public void run() {
				// Checked again when the hook runs on the looper, which drops hooks posted just
				// before a cancelAll.
				if (gen == generation) {
					hook.run();
				}
			}
		});
	}

	private static final class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}

		boolean ok() {
			return status >= 200 && status < 300;
		}
	}

	private static Reply execute(String url, NameValuePair[] params) throws IOException {
		StringBuilder form = new StringBuilder();
		synchronized (commonParams) {
			// The common pairs come first, so common key=a and the pair page=1 give
			// "key=a&page=1".
			for (NameValuePair pair : commonParams) {
				append(form, pair);
			}
		}
		if (params != null) {
			for (NameValuePair pair : params) {
				append(form, pair);
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The connection is registered before any I/O so cancelAll can break it off, and the
		// finally block always removes it.
		running.add(connection);
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + CHARSET);
			byte[] body = form.toString().getBytes(CHARSET);
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int status = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream, which may be null; read
			// then returns "".
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return new Reply(status, read(in));
		} finally {
			running.remove(connection);
			connection.disconnect();
		}
	}

	private static void append(StringBuilder form, NameValuePair pair) throws IOException {
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
		// A null value is sent as "name=" with nothing after it.
		if (pair.getValue() != null) {
			form.append(URLEncoder.encode(pair.getValue(), CHARSET));
		}
	}

	static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The body is always decoded as UTF-8, whatever charset the reply declares.
			return out.toString(CHARSET);
		} finally {
			in.close();
		}
	}
}
