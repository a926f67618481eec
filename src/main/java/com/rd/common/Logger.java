package com.rd.common;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's debug log: each line goes to the system log and, once {@link #setLogPath(String)}
 * has named a file (the day's file in AppCacheDir's log folder, which feedback uploads), is
 * appended there with its time and tag.
 */
public final class Logger {

	private static final String TAG = "kx";

	private static String logPath;

	private Logger() {
	}

	/** The file that the lines are appended to; null stops writing to a file. */
	public static synchronized void setLogPath(String path) {
		logPath = path;
	}

	public static void log(String tag, String message) {
		Log.d(tag, String.valueOf(message));
		write("D", tag, message);
	}

	/** {@link #log(String, String)} under the app's own tag. */
	public static void log(String message) {
		log(TAG, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
		write("I", tag, message);
	}

	private static synchronized void write(String level, String tag, String message) {
		if (logPath == null) {
			return;
		}
		File file = new File(logPath);
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + "/"
					+ tag + ": " + message + "\n");
		} catch (IOException e) {
			Log.w(TAG, "log file " + logPath + ": " + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
