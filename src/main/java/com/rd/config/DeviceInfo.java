package com.rd.config;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen that decide which pictures to download.
 */
public final class DeviceInfo {

	/** A screen narrower than 720 pixels, which gets the small pictures instead of the HD ones. */
	public static final boolean lowResolution;

	static {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		lowResolution = Math.min(metrics.widthPixels, metrics.heightPixels) < 720;
	}

	private DeviceInfo() {
	}
}
