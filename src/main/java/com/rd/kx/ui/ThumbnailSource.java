package com.rd.kx.ui;

import android.graphics.Bitmap;

/**
 * Draws the pictures of a video for a seek bar's track: a strip of frames spread over the whole
 * video, fitted to the size asked for.
 */
public interface ThumbnailSource {

	/**
	 * @return the strip at this size, or null while it is still being made
	 */
	Bitmap requestSnapshot(int width, int height);
}
