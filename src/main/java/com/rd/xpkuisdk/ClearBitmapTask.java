/*
 * Removes the crop view's overlay bitmap; posted with a delay to hide the tap icon after playback
 * resumes.
 */
package com.rd.xpkuisdk;

final class ClearBitmapTask implements Runnable {
	final CropViewCallback callback;

	ClearBitmapTask(CropViewCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		this.callback.activity.cropView.setBitmap(null);
	}
}
