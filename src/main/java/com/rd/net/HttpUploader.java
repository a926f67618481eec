package com.rd.net;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Posts files with form fields as multipart/form-data, on the calling thread.
 */
public final class HttpUploader {

	private static final int TIMEOUT = 30000;
	private static final String CHARSET = "UTF-8";
	private static final String LINE = "\r\n";

	private HttpUploader() {
	}

	/**
	 * @param files each pair names the form field and the path of the file sent in it; a path
	 *            that is no file is left out
	 * @param params the plain form fields
	 * @return the reply's body, or null when the request failed or the status was not 2xx
	 */
	public static String upload(String url, List<NameValuePair> files, NameValuePair[] params) {
		return upload(url, files, params, null);
	}

	/** Told the count of file bytes sent so far. */
	public interface ProgressListener {
		void onProgress(long sent, long total);
	}

	/**
	 * Like {@link #upload(String, List, NameValuePair[])}, telling the listener (may be null) how
	 * many file bytes have gone out.
	 */
	public static String upload(String url, List<NameValuePair> files, NameValuePair[] params,
			ProgressListener listener) {
		String boundary = "----rdform" + Long.toHexString(System.nanoTime());
		HttpURLConnection connection = null;
		try {
			long total = 0;
			if (files != null) {
				for (NameValuePair pair : files) {
					File file = pair.getValue() == null ? null : new File(pair.getValue());
					if (file != null && file.isFile()) {
						total += file.length();
					}
				}
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setChunkedStreamingMode(8192);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			if (params != null) {
				for (NameValuePair pair : params) {
					write(out, "--" + boundary + LINE + "Content-Disposition: form-data; name=\""
							+ pair.getName() + "\"" + LINE + LINE);
					write(out, (pair.getValue() == null ? "" : pair.getValue()) + LINE);
				}
			}
			long sent = 0;
			if (files != null) {
				byte[] buffer = new byte[8192];
				for (NameValuePair pair : files) {
					File file = pair.getValue() == null ? null : new File(pair.getValue());
					if (file == null || !file.isFile()) {
						continue;
					}
					write(out, "--" + boundary + LINE + "Content-Disposition: form-data; name=\""
							+ pair.getName() + "\"; filename=\"" + file.getName() + "\"" + LINE
							+ "Content-Type: application/octet-stream" + LINE + LINE);
					InputStream in = new FileInputStream(file);
					try {
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							sent += n;
							if (listener != null) {
								listener.onProgress(sent, total);
							}
						}
					} finally {
						in.close();
					}
					write(out, LINE);
				}
			}
			write(out, "--" + boundary + "--" + LINE);
			out.close();
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				return null;
			}
			return HttpPoster.read(connection.getInputStream());
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(CHARSET));
	}
}
