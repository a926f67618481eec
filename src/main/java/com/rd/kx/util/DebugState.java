package com.rd.kx.util;

/**
 * The switches of a release build: native debug output off, the plain surface renderer in the
 * editor's preview instead of the texture view, and the native player for the app's own player.
 */
public final class DebugState {

	private static final boolean DEBUG = false;

	private DebugState() {
	}

	/** Whether the native libraries write their debug output (and log file). */
	public static boolean isDebug() {
		return DEBUG;
	}

	/** Whether the editor's preview may draw into a TextureView, a debugging path. */
	public static boolean isTextureViewEnabled() {
		return DEBUG;
	}

	/** Whether the media player sets up its native player. */
	public static boolean isNativeSetupEnabled() {
		return true;
	}
}
