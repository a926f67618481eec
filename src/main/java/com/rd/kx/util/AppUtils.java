package com.rd.kx.util;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers of the app's video lists.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * A file's size as the lists show it: "12.3M" from a megabyte up, "456K" below; "0K" for a
	 * missing file.
	 */
	public static String getFileSizeText(String path) {
		long bytes = path == null ? 0 : new File(path).length();
		if (bytes >= 1024 * 1024) {
			return String.format(Locale.US, "%.1fM", bytes / 1024f / 1024f);
		}
		return String.format(Locale.US, "%dK", (bytes + 1023) / 1024);
	}
}
