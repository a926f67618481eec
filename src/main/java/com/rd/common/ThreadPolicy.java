package com.rd.common;

import com.rd.kx.util.DeviceSupport;

/**
 * How much video work this device takes on, from its processor: whether the editor runs at all,
 * and a level (0 for four or more cores, 1 for two or three, 2 for one) that the editor's
 * extras and the native converter's threading follow.
 */
public final class ThreadPolicy {

	private ThreadPolicy() {
	}

	public static boolean isSupported() {
		return DeviceSupport.isSystemSupported() && DeviceSupport.isDeviceSupported();
	}

	public static int getLevel() {
		int cores = Runtime.getRuntime().availableProcessors();
		return cores >= 4 ? 0 : cores >= 2 ? 1 : 2;
	}
}
