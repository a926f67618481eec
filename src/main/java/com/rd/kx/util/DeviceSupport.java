package com.rd.kx.util;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Whether this device can run the recorder and the editor: a recent enough system and a processor
 * that the native video libraries are built for.
 */
public final class DeviceSupport {

	/** The processor types of the native libraries. */
	private static final List<String> ABIS = Arrays.asList("armeabi-v7a", "arm64-v8a", "x86", "x86_64");

	private DeviceSupport() {
	}

	/** Android 4.0 or later: the OpenGL ES 2 views and the media APIs that the editor uses. */
	public static boolean isSystemSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isDeviceSupported() {
		for (String abi : Build.SUPPORTED_ABIS) {
			if (ABIS.contains(abi)) {
				return true;
			}
		}
		return false;
	}
}
