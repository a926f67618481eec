package com.rd.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens an app that a page offers, or, when it is not installed, downloads its package (one at
 * a time) into the app's cache and opens the installer on it. The listener hears the download's
 * progress and end on the main thread.
 */
public final class ApkDownloadConfiguration {

	/** Told how a download goes. */
	public interface OnApkDownloadListener {
		/** @param filePath where the package was saved */
		void downloadApkSuccess(String filePath);

		/** @param size the bytes received so far, of max */
		void downloadApkProgress(int size, int max);

		/** @param url the address that failed */
		void downloadApkFailed(String url);
	}

	private static ApkDownloadConfiguration instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnApkDownloadListener listener;
	private volatile boolean downloading;

	private ApkDownloadConfiguration(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
	}

	public static synchronized ApkDownloadConfiguration getInstance(Context context) {
		if (instance == null) {
			instance = new ApkDownloadConfiguration(context);
		}
		return instance;
	}

	public void setOnApkDownloadListener(OnApkDownloadListener listener) {
		this.listener = listener;
	}

	/** Starts the item's app when installed, else downloads it (unless a download runs). */
	public void onOpenOrDownloadApp(VideoTypeAdvertisItem item) {
		String pkg = item.getApk_package();
		Intent launch = TextUtils.isEmpty(pkg) ? null : context.getPackageManager()
				.getLaunchIntentForPackage(pkg);
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
			return;
		}
		if (downloading) {
			return;
		}
		downloading = true;
		final String url = item.getFileurl();
		final long size = item.getFilesize();
		final File target = new File(new File(context.getCacheDir(), "apk"),
				(TextUtils.isEmpty(pkg) ? "download" : pkg) + ".apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = download(url, size, target);
				downloading = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// the installer reads the cache's file through the app's file provider
							install.setDataAndType(FileProvider.getUriForFile(context,
									context.getPackageName() + ".files", target),
									"application/vnd.android.package-archive");
							install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							context.startActivity(install);
							if (listener != null) {
								listener.downloadApkSuccess(target.getPath());
							}
						} else if (listener != null) {
							listener.downloadApkFailed(url);
						}
					}
				});
			}
		}, "ApkDownload").start();
	}

	boolean download(String url, long expectedSize, File target) {
		HttpURLConnection connection = null;
		try {
			target.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long length = connection.getContentLength();
			final int max = (int) (length > 0 ? length : expectedSize);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				int received = 0;
				int lastPercent = -1;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					received += n;
					int percent = max > 0 ? (int) (received * 100L / max) : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						final int size = received;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.downloadApkProgress(size, max);
								}
							}
						});
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			target.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
