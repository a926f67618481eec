package com.rd.kx.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;

import com.rd.common.Logger;
import com.rd.common.ThreadPolicy;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helpers of the player, editor and recorder screens: drawables, what the device is fast enough
 * for, the recorder's quality, free memory, and a stopwatch for the long conversions.
 */
public final class PlayerUtils {

	private static boolean highQuality = true;
	private static long startTime;

	private PlayerUtils() {
	}

	public static Drawable toDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/** The drawable with its bounds set to its own size, ready for setCompoundDrawables. */
	public static Drawable loadDrawable(Context context, int resId) {
		Drawable drawable = context.getDrawable(resId);
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		return drawable;
	}

	/** Cropping re-encodes the video, which needs at least two cores. */
	public static boolean supportsCrop() {
		return ThreadPolicy.getLevel() <= 1;
	}

	/** The recorder's high-quality (native) path needs four cores; others use the fallback. */
	public static boolean supportsHighQuality() {
		return ThreadPolicy.getLevel() == 0 && DeviceSupport.isDeviceSupported();
	}

	/** The recorder's quality for this run, chosen when it opens. */
	public static void setHighQuality(boolean enabled) {
		highQuality = enabled;
	}

	/** Filters change during a recording only on the native path, which switches them itself. */
	public static boolean isFilterSwitchable() {
		return highQuality;
	}

	/** The camera's colour filters (and the torch beside them) need Android 4.0. */
	public static boolean isFilterEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * The memory that the system can still give, in kilobytes (MemAvailable, or MemFree on older
	 * kernels); the Java heap's free room when the system does not say.
	 */
	public static long getAvailableStorage() {
		long available = -1;
		long memFree = -1;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length >= 2 && "MemAvailable:".equals(parts[0])) {
					available = Long.parseLong(parts[1]);
				} else if (parts.length >= 2 && "MemFree:".equals(parts[0])) {
					memFree = Long.parseLong(parts[1]);
				}
			}
		} catch (IOException e) {
			// no /proc here
		} catch (NumberFormatException e) {
			// an unexpected line
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		if (available >= 0) {
			return available;
		}
		if (memFree >= 0) {
			return memFree;
		}
		Runtime runtime = Runtime.getRuntime();
		return (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1024;
	}

	/** Starts the stopwatch. */
	public static void markStartTime() {
		startTime = SystemClock.uptimeMillis();
	}

	/** The seconds since {@link #markStartTime()}. */
	public static float getElapsedSeconds() {
		return (SystemClock.uptimeMillis() - startTime) / 1000f;
	}

	/** Logs how long the action took since {@link #markStartTime()}. */
	public static void logElapsedTime(String tag, String action) {
		Logger.log(tag, action + " used time:" + (SystemClock.uptimeMillis() - startTime) + "ms");
	}
}
