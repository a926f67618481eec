/*
 * Takes one still image of an external camera texture on a dedicated looper thread that shares the
 * caller's EGL context. startCapture starts that thread if needed, waits until its handler exists,
 * then queues the setup, the texture id and a frame message that carries the SurfaceTexture
 * transform. The handler draws the texture, writes it to the configured file, reports success or
 * failure through ScreenShotCallback on the worker thread, then releases its EGL objects and quits
 * the looper. stateLock guards running, ready and handler; run() sets them on start and clears
 * them once the looper ends.
 */
package com.rd.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

final class TextureScreenShot implements Runnable {
	/**
	 * Assigned only under stateLock. It is volatile so the handler's own reads of it outside the
	 * lock see the latest value.
	 */
	private volatile PreviewerHandler handler;

	private Object stateLock = new Object();
	/**
	 * ready is true from the moment the handler exists until a frame has been handled. running
	 * stays true until the looper has actually ended.
	 */
	private boolean ready;
	private boolean running;
	private com.android.aux.con eglCore;
	private com.android.aux.prn textureDrawer;
	private int textureId;
	/**
	 * The same array is used for every frame and reaches the worker by reference inside the frame
	 * message.
	 */
	private float[] transformMatrix = new float[16];

	private com.android.aux.com2 encoder;
	private int quality;
	private String filePath;
	private ScreenShotCallback callback;

	public interface ScreenShotCallback {
		public void onFinished(boolean success, String path);
	}

	public TextureScreenShot(ScreenShotCallback callback) {
		this.callback = callback;
	}

	/**
	 * Blocks until the worker's handler exists, then queues setup, texture id and frame in that
	 * order. The looper handles them one at a time, so setup runs before the draw. If a worker is
	 * already running, its old setup is released and redone with the new config first.
	 */
	public final void startCapture(EGLContext sharedContext, int width,
			int height, int textureId, SurfaceTexture surfaceTexture,
			String filePath, int quality) {
		TexturePreviewConfig config = new TexturePreviewConfig(width, height,
				sharedContext, filePath, quality);
		boolean started = false;
		synchronized (stateLock) {
			// Waits out a worker that is still starting up or already shutting down.
			while (running && !ready) {
				try {
					stateLock.wait();
				} catch (InterruptedException ie) {
				}
			}
			if (running) {
				Log.w("EglShotView", "Previewer thread already running");
			} else {
				running = true;
				new Thread(this, "ScreenShot").start();
				while (!ready) {
					try {
						stateLock.wait();
					} catch (InterruptedException ie) {
					}
				}
				started = true;
			}
			// Everything is queued while the lock is held, so the worker cannot begin shutting
			// down between the ready check and the sends.
			if (!started) {
				// The running worker drops its old setup so the new config takes its place.
				handler.sendMessage(handler
						.obtainMessage(PreviewerHandler.MessageWhat_release));
			}
			handler.sendMessage(handler.obtainMessage(
					PreviewerHandler.MessageWhat_start_capture, config));
			if (ready) {
				handler.sendMessage(handler.obtainMessage(
						PreviewerHandler.MessageWhat_on_preview_frame,
						textureId, 0, null));
			}
			if (!ready) {
				return;
			}
			surfaceTexture.getTransformMatrix(transformMatrix);
			long timestamp = surfaceTexture.getTimestamp();
			// A zero timestamp means no frame has been produced yet, so no frame message is queued
			// and no image is written for this call.
			if (timestamp == 0) {
				Log.w("EglShotView", "HEY: got SurfaceTexture with timestamp of zero");
			} else {
				// The 64-bit timestamp is split into its high and low 32 bits to fit arg1 and
				// arg2.
				handler.sendMessage(handler
						.obtainMessage(PreviewerHandler.MessageWhat_frame_available,
								(int) (timestamp >> 32), (int) timestamp,
								transformMatrix));
			}
		}
	}

	@Override
	public final void run() {
		// The handler is created on this thread after Looper.prepare, so its messages run here.
		Looper.prepare();
		synchronized (stateLock) {
			handler = new PreviewerHandler(this);
			ready = true;
			stateLock.notifyAll();
		}
		Looper.loop();
		// Reached after MessageWhat_clean quits the loop. The state is cleared and waiters are
		// woken, so the next startCapture starts a new thread.
		synchronized (stateLock) {
			running = false;
			ready = false;
			handler = null;
			stateLock.notifyAll();
		}
	}

	private static final class TexturePreviewConfig {
		final int width;
		final int height;
		final EGLContext eglContext;
		final int quality;
		final String filePath;

		public TexturePreviewConfig(int width, int height,
				EGLContext sharedContext, String filePath, int quality) {
			this.width = width;
			this.height = height;
			this.filePath = filePath;
			this.quality = quality;
			this.eglContext = sharedContext;
		}

		public final String toString() {
			StringBuilder sb = new StringBuilder("TexturePreviewConfig [");
			sb.append("mWidth=");
			sb.append(width);
			sb.append(", mHeight=");
			sb.append(height);
			sb.append(", mfilepath=");
			sb.append(filePath);
			sb.append(", mEglContext=");
			sb.append(eglContext);
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * Holds the screenshot weakly so queued messages do not keep it alive; messages that arrive
	 * after it has been collected are dropped.
	 */
	private static final class PreviewerHandler extends Handler {
		public static final int MessageWhat_start_capture = 0;
		public static final int MessageWhat_release = 1;
		private static final int MessageWhat_frame_available = 2;
		private static final int MessageWhat_on_preview_frame = 3;
		private static final int MessageWhat_preview_context_updated = 4;
		private static final int MessageWhat_clean = 5;
		private WeakReference<TextureScreenShot> screenShotRef;

		public PreviewerHandler(TextureScreenShot previewer) {
			screenShotRef = new WeakReference<TextureScreenShot>(previewer);
		}

		@Override
		public final void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;
			TextureScreenShot previewer = screenShotRef.get();
			if (previewer == null) {
				Log.w("EglShotView",
						"PreviewerHandler.handleMessage: Previewer is null");
				return;
			}
			switch (what) {
			// Builds the EGL core on the shared context, then the encoder sized to the config,
			// then the texture drawer. Release tears them down in reverse order.
			case MessageWhat_start_capture:
				TexturePreviewConfig config = (TexturePreviewConfig) obj;
				previewer.filePath = config.filePath;
				previewer.quality = config.quality;
				previewer.eglCore = new com.android.aux.con(config.eglContext);
				previewer.encoder = new com.android.aux.com2(previewer.eglCore,
						(int) (config.width), (int) (config.height));
				previewer.encoder.b();
				previewer.textureDrawer = new com.android.aux.prn(
						new com.android.aux.com3(
								com.android.aux.com3.aux_2.TEXTURE_EXT));
				break;
			case MessageWhat_release:
				// Each object is nulled after teardown, so a repeated release is harmless.
				if (previewer.textureDrawer != null) {
					previewer.textureDrawer.a();
					previewer.textureDrawer = null;
				}
				if (previewer.encoder != null) {
					previewer.encoder.a();
					previewer.encoder = null;
				}
				if (previewer.eglCore != null) {
					previewer.eglCore.a();
					previewer.eglCore = null;
				}
				break;
			case MessageWhat_frame_available:
				// Draws with the texture id stored by the preview-frame message, which
				// startCapture queues before this one.
				float[] transformMatrix = (float[]) obj;
				previewer.textureDrawer.a(previewer.textureId,
						transformMatrix);
				previewer.encoder.c();

				try {
					File file = new File(previewer.filePath);
					previewer.encoder.a(file, previewer.quality);
					if (previewer.callback != null) {
						previewer.callback.onFinished(true, previewer.filePath);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (previewer.callback != null) {
						previewer.callback.onFinished(false, null);
					}
				}

				// Release and clean are queued behind the file write, so teardown follows the
				// callback, which itself runs on this worker thread.
				// Once not ready, a later startCapture waits for this thread to end and starts anew.
				synchronized (previewer.stateLock) {
					previewer.ready = false;
				}
				if (previewer.handler != null) {
					previewer.handler
							.sendMessage(previewer.handler
									.obtainMessage(PreviewerHandler.MessageWhat_release));
					previewer.handler
							.sendMessage(previewer.handler
									.obtainMessage(PreviewerHandler.MessageWhat_clean));
				}
				break;
			case MessageWhat_on_preview_frame:
				// The id arrives in arg1; arg2 and obj are not read.
				previewer.textureId = msg.arg1;
				break;
			case MessageWhat_clean:
				// Quitting ends Looper.loop in run, which then clears running, ready and handler.
				Looper.myLooper().quit();
				break;
			case MessageWhat_preview_context_updated:
				EGLContext sharedContext = (EGLContext) (msg.obj);
				previewer.textureDrawer.a();
				previewer.encoder.a();
				previewer.eglCore.a();
				previewer.eglCore = new com.android.aux.con(sharedContext);
				previewer.encoder.b();
				previewer.textureDrawer = new com.android.aux.prn(
						new com.android.aux.com3(
								com.android.aux.com3.aux_2.TEXTURE_EXT));
				break;
			default:
				// Any other what value crashes the worker thread.
				throw new RuntimeException("Unhandled msg what=" + what);
			}
		}
	}
}
