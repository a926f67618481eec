package com.rd.common;

/**
 * Whether the app's data has been set up at start ({@link #init()}, from MediaUtils.init); the
 * screens that record, edit or share refuse to work before it.
 */
public final class AppInitializer {

	private static volatile boolean ready;

	private AppInitializer() {
	}

	public static void init() {
		ready = true;
	}

	public static boolean isReady() {
		return ready;
	}
}
