/*
 * Reads still frames from a video through a native snapshot handle, either as single frames or as
 * a horizontal strip of evenly spaced thumbnails built on a worker thread. prepare opens the
 * handle, getFrame and fillBitmap read a frame at a time in milliseconds, and requestSnapshot
 * builds the strip. release stops the worker, closes the handle and recycles the bitmaps. The busy
 * flag, guarded by lock, lets a new strip request cancel a running one and wait for it to finish.
 */
package com.rd.kx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.rd.common.Logger;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.ui.ThumbnailSource;

public class MobileVideoSnapshot implements ThumbnailSource {

	public interface SnapshotListener {
		public void onSnapshot(Bitmap bitmap);
	}

	private native static int startSnapshot(String path);

	/**
	 * Static and synchronized, so calls from every instance and thread are serialized on the class
	 * lock.
	 */
	synchronized static native boolean getSnapshot(int m_nHandle,long cts, Bitmap bmp, boolean bpreview);

	private static native boolean endSnapShot(int m_nHandle);

	View view;
	private String sourcePath;
	int width, height, duration, snapshotHandle;
	SnapshotListener listener;
	Object lock = new Object();
	/**
	 * Becomes true once the strip holds at least two tiles; requestSnapshot returns the strip only
	 * after that.
	 */
	boolean frameReady;
	private boolean busy;
	Thread snapshotThread;

	static {
		try {
			System.loadLibrary("MobileVE");
			System.loadLibrary("MP4Metadata");
			System.loadLibrary("MobileVideoEditorJni");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	int requestHeight = 0;
	int requestWidth = 0;
	Bitmap snapshotBitmap = null;
	private Bitmap frameBitmap = null;

	/**
	 * Recycles both bitmaps, so no bitmap returned earlier may be drawn afterwards.
	 */
	public final void release() {
		listener = null;
		if (snapshotHandle != 0) {
			int cachedHandle = snapshotHandle;
			if (snapshotThread != null) {
				// Zeroing the handle first makes the worker's loop condition fail, so the join
				// returns, and only then is the saved handle closed.
				snapshotHandle = 0;
				try {
					snapshotThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				endSnapShot(cachedHandle);
			} else {
				endSnapShot(snapshotHandle);
				snapshotHandle = 0;
			}
		}
		if (snapshotBitmap != null) {
			snapshotBitmap.recycle();
			snapshotBitmap = null;
		}
		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}
		System.gc();
	}

	public final void prepare(String sourcePath, int duration, int width,
			int height ,SnapshotListener listener) {
		this.sourcePath = sourcePath;
		this.duration = duration;
		this.width = width;
		this.height = height;
		this.listener = listener;
		// With a zero size no handle is opened, and getFrame and fillBitmap then return null or
		// false.
		if (this.width > 0 && this.height > 0)
			snapshotHandle = startSnapshot(this.sourcePath);
	}

	/**
	 * Reuses one bitmap of the source width and height for every call, so the returned frame is
	 * overwritten by the next call. Returns null when there is no handle or the native read fails.
	 */
	public final Bitmap getFrame(int timeMS) {
		if (snapshotHandle != 0) {
			if (frameBitmap == null)
				frameBitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);			
			if (fillBitmap(frameBitmap, timeMS ,true))
				return frameBitmap;
		}
		return null;
	}

	public final boolean fillBitmap(Bitmap bitmap, int timeMS ,boolean quality) {
		return snapshotHandle != 0 && bitmap != null && !bitmap.isRecycled() &&	getSnapshot(snapshotHandle, timeMS, bitmap,quality);
	}

	@Override
	public final Bitmap requestSnapshot(final int width, final int height) {
		// A request whose width or height matches the last one does not rebuild the strip, so
		// after 800 by 100 a request for 800 by 120 returns the existing strip.
		if(width<=0||height<=0||width==requestWidth||height==requestHeight)
			 return frameReady ? snapshotBitmap : null;
		requestWidth = width;
		requestHeight = height;
		// Clearing busy makes the running loop exit. The busy check and the wait both happen under
		// lock, and the worker's notify needs the same lock, so it cannot arrive before the wait.
		if (isBusy()) {
			synchronized (lock) {
				try {
					if (busy) {
						setBusy(false);
						lock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		snapshotThread = new Thread(new Runnable() {
			@Override
			public void run() {
				setBusy(true);
				if (snapshotHandle != 0) {
					// Only strips that are wider than they are tall get built.
					if (requestWidth <= requestHeight) {
						setBusy(false);
						synchronized (lock) {
							lock.notify();
						}
						snapshotThread = null;
						return;
					}
					// Example: a 1280 by 720 source and a 1000 by 99 request give tiles 100 high
					// and 177 wide, rounded up to 178. frameCount is 6, and with a 6000 ms
					// duration frameStep is 1000. Frames at 0 to 5000 ms are drawn at x 0 to 890,
					// and the last is clipped at 1000.
					int bHeight = requestHeight % 2 > 0 ? requestHeight + 1
							: requestHeight;
					int bWidth = bHeight * MobileVideoSnapshot.this.width
							/ MobileVideoSnapshot.this.height;
					bWidth = bWidth % 2 > 0 ? bWidth + 1 : bWidth;
					if (snapshotBitmap != null) {
						snapshotBitmap.recycle();
						snapshotBitmap = null;
						System.gc();
					}
					int frameCount = (requestWidth / bWidth)
							+ (requestWidth % bWidth > 0 ? 1 : 0);
					int frameStep = duration / frameCount;
					snapshotBitmap = Bitmap.createBitmap(requestWidth,
							requestHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(snapshotBitmap);
					Bitmap bitmap = Bitmap.createBitmap(bWidth, bHeight,
							Bitmap.Config.ARGB_8888);
					// The loop stops when a new request clears busy, when release zeroes the
					// handle, or when a native read fails.
					for (int i = 0; i < frameCount && isBusy()&&snapshotHandle!=0; i++) {
						if (getSnapshot(snapshotHandle, i * frameStep,bitmap,false)) {
							Logger.log("MobileVideoSnapshot",
									String.format("getSnapshot %d,%d success!",
											bWidth, bHeight));
							canvas.drawBitmap(bitmap, i * bWidth, 0, null);
							frameReady=(i>0);
							// postInvalidate may be called off the UI thread, so the view redraws
							// as tiles arrive.
							if(view!=null&&frameReady)
								view.postInvalidate();
						} else {
							break;
						}
					}
					if (listener != null)
						listener.onSnapshot(snapshotBitmap);
					bitmap.recycle();
					System.gc();

				} else {
					Log.e("MobileVideoSnapshot",
							"startSnapshot failed!");
				}
				setBusy(false);
				synchronized (lock) {
					lock.notify();
				}
				snapshotThread = null;
			}
		},"MobileVideoSnapshotThread");
		snapshotThread.start();
		// Returns immediately, before the worker finishes; the new strip reaches the listener or a
		// later call.
		return frameReady ? snapshotBitmap : null;
	}

    private native static int nativeGetMediaInfo(String path, int[] videoParams,int[] supportedEffects);

	final boolean isBusy() {
		synchronized (lock) {
			return busy;
		}
	}

	private void setBusy(boolean busy) {
		synchronized (lock) {
			this.busy = busy;
		}
	}

	/**
	 * Passes the arrays returned by the two objects to native code and returns its result; canEdit
	 * treats a positive value as editable.
	 */
	public static int getMediaInfo(String path, VideoInfo inofs ,EffectSettings es) {
		return nativeGetMediaInfo(path, inofs.getVideoParams(),es.getEffects());
	}
}
