/*
 * Shows the camera preview in a SurfaceView placed inside this layout, passes each NV21 preview
 * frame to the recorder while recording, and saves a single frame as a JPEG on a background
 * thread. Surface callbacks drive the camera: surfaceCreated opens it, prepareSurface starts the
 * preview with one reused callback buffer, and surfaceDestroyed closes it and stops recording.
 * onPreviewFrame has to give callbackBuffer back to the camera after every frame, or preview
 * callbacks stop. Snapshot frames are copied into frameBuffer while holding this view's monitor,
 * and the snapshot thread holds the same monitor while it encodes them.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.rd.recorder.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

final class CameraCoderView extends CameraBaseView implements Camera.PreviewCallback,
		SurfaceHolder.Callback {
	private final String tag = "CameraCoderView";

	protected ByteBuffer frameBuffer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private byte[] callbackBuffer;
	private SnapshotThread snapshotThread = null;
	public CameraCoderView(Context context) {
		super(context);
		// The SurfaceView is created in a posted runnable, so surfaceView stays null until the
		// view's message queue runs it; prepareSurface relies on it being set by then.
		post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				surfaceView = new SurfaceView(getContext());
				addView(surfaceView, layoutParams);
				surfaceView.getHolder().addCallback(
						CameraCoderView.this);
			}
		});
	}

	@Override
	protected final void prepareSurface() throws IOException {
		surfaceHolder = surfaceView.getHolder();
		if (camera != null) {
			camera.setPreviewDisplay(surfaceHolder);
			// Only one buffer is queued, so frames that arrive while it is in use are dropped
			// instead of new arrays being allocated.
			camera.addCallbackBuffer(callbackBuffer);
			camera.setPreviewCallbackWithBuffer(this);
			camera.setDisplayOrientation(computeDisplayRotation());
			camera.startPreview();
			if (!switching)
				CarRecorderManager.postStateTask("\u6253\u5f00\u9884\u89c8\u6210\u529f");
		}
	}

	@Override
	protected final void setupCamera() {
		super.setupCamera();
		// NV21 preview frame: 12 bits per pixel
		callbackBuffer = new byte[(int) (getSizeConfig().getPreviewWidth() * getSizeConfig().getPreviewHeight() * 12.0 / 8.0)];
		if (getSizeConfig() != null)
			requestAutoFocus();
	}

	@Override
	public final boolean switchCamera() {
		// While switching is set, prepareSurface skips its state broadcast; the finally block
		// clears the flag even when the switch fails.
		this.switching = true;
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		boolean ret = true;
		int n = getCameraCount();
		// Cycles through the cameras; with two cameras, id 1 becomes 0.
		cameraId = (cameraId + 1) % n;
		try {
			// Camera.open(int) exists only from API 9 on, so older devices fall back to the
			// default camera.
			camera = Build.VERSION.SDK_INT > 8 ? Camera.open(cameraId) : Camera.open();
			if (camera == null)
				return false;
			applyPreviewSize();
			recorder.setOrientation(rotation);
			recorder.setVideoConfig(getSizeConfig());
			prepareSurface();
			configureParameters();
			if (callback != null) {
				callback.bindCamera(camera);
				callback.stopPreview();
			}
			invalidate();
			if (recording)
				notifyCallback();
			requestAutoFocus();
		} catch (Exception e) {
			ret = false;
		} finally {
			switching = false;
		}
		return ret;
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			try {
				requestAutoFocus();
			} catch (Exception e) {
				Log.d(tag, e.getMessage());
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected final boolean isCapturing() {
		// Registers the buffer and the callback again so frames reach onPreviewFrame; any failure,
		// including a null camera, returns false.
		try {
			configureParameters();
			camera.addCallbackBuffer(callbackBuffer);
			camera.setPreviewCallbackWithBuffer(this);
		} catch (Exception e) {
			Log.d(tag, "doStartVideoRecord error!");
			return false;
		}
		return true;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	@Override
	public final void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
		surfaceHolder.setFixedSize(w, h);
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
		stopRecording();
	}

	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		// Frames can still arrive after the camera was released; they are ignored and the buffer
		// is not queued again.
		if (this.camera == null)
			return;
		if (recording && recorder.isRecording()) {
			// data is the single queued callbackBuffer, which goes back to the camera on the next
			// line, so the camera may write the next frame into that same array.
			recorder.pushPreviewData(data);
		}
		this.camera.addCallbackBuffer(callbackBuffer);
		if (isSnapshotEnabled()) {
			// The thread copies the frame when it is constructed, so the snapshot holds the frame
			// seen at creation; while state is busy it is not started here, and finishSnapshot may
			// start it later.
			if (snapshotThread == null)
				snapshotThread = new SnapshotThread(data);
			if (!state.isBusy() && snapshotThread != null
					&& snapshotThread.getState() == Thread.State.NEW)
				snapshotThread.start();
		}
	}

	@Override
	public final List<String> getColorEffects() {
		try {
			Camera.Parameters paras = camera.getParameters();
			return paras != null ? paras.getSupportedColorEffects() : null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public final void release() {
		super.release();
		frameBuffer = null;
		surfaceHolder = null;
		surfaceView = null;
	}

    @Override
	public final void applyFilter() {
	}

    private final class SnapshotThread extends Thread {
		public SnapshotThread(byte[] data) {
			synchronized (CameraCoderView.this) {
				if(frameBuffer == null) {
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				// The buffer is replaced only when it is too small; a larger buffer is reused, and
				// rewind makes put write from position 0.
				if(frameBuffer.capacity() < data.length) {
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				((Buffer) frameBuffer).rewind();
				frameBuffer.put(data);
			}
		}

		@Override
		public final void run() {
			String path;
			Bitmap oldbmp, bmp;
			Camera.Size size;
			// The busy flag stops onPreviewFrame and finishSnapshot from starting another thread;
			// every exit path clears it and resets snapshotThread.
			state.setBusy(true);
			try {
				if (camera == null) {
					state.setBusy(false);
					snapshotThread = null;
					return;
				}
				Camera.Parameters parameters = camera.getParameters();
				size = parameters.getPreviewSize();
			} catch (Exception e) {
				state.setBusy(false);
				snapshotThread = null;
				return;
			}
			synchronized (CameraCoderView.this) {
				if (size != null && frameBuffer != null) {
					try {
						YuvImage image = new YuvImage(frameBuffer.array(), ImageFormat.NV21,
								size.width, size.height, null);
						ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
						image.compressToJpeg(new Rect(0, 0, size.width, size.height),
								Math.max(80, state.quality), outputSteam);
						oldbmp = BitmapFactory.decodeByteArray(outputSteam.toByteArray(), 0,
								outputSteam.size());
						outputSteam.close();
						if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
							bmp = BitmapUtil.rotateBitmap(oldbmp, 90);
						} else {
							bmp = BitmapUtil.rotateBitmap(oldbmp, -90);
						}
						oldbmp.recycle();
						// The size is kept when the request is unset or larger than the preview.
						// Example: a 720x1280 bitmap (0.5625) with a 360x480 request (0.75) takes
						// the last branch, giving 360x640.
						double rbmp = bmp.getWidth() / (bmp.getHeight() + 0.0);
						double rjpg = state.width / (state.height + 0.0);
						if (state.height <= 0 || state.width <= 0 || state.height > size.height
								|| state.width > size.width) {
						} else if (rbmp == rjpg) {
							bmp = Bitmap.createScaledBitmap(bmp, state.width, state.height, true);
						} else if (rbmp > rjpg) {
							bmp = BitmapUtil.scaleBitmap(bmp, (int) (rbmp * state.height), state.height);
						} else {
							bmp = BitmapUtil.scaleBitmap(bmp, state.width, (int) (state.width / rbmp));
						}
						path = getOutputPath();
						BitmapUtil.saveBitmap(bmp, state.quality, path);
						synchronized (CameraCoderView.this) {
							// Resets the request to its defaults so that the next snapshot does
							// not inherit this one's size or quality.
							state.width = 0;
							state.height = 0;
							state.quality = 80;
							if (state.notifyOnStop) {
								// Result code 1 carries the saved path and -1 carries null; either
								// is sent only when notifyOnStop was set.
								getContext().sendBroadcast(
										RecorderMessageReceiver.newResultIntent(
												1, path));
								state.notifyOnStop = false;
							}
						}
					} catch (Exception e) {
						synchronized (CameraCoderView.this) {
							if (state.notifyOnStop) {
								getContext().sendBroadcast(
										RecorderMessageReceiver.newResultIntent(
												-1, null));
								state.notifyOnStop = false;
							}
						}
					}
				}
			}
			state.setBusy(false);
			snapshotThread = null;
			synchronized (CameraCoderView.this) {
				// Turning snapshots off stops onPreviewFrame from creating new threads until they
				// are enabled again.
				setSnapshotEnabled(false);
			}
			System.gc();
		}
	}

	@Override
	protected final void finishSnapshot() {
		// Starts a thread that onPreviewFrame created but held back, only when state is idle, auto
		// focus is pending and the thread has not been started yet.
		if (isSnapshotEnabled()) {
			if (!isStateBusy()) {
				if (snapshotThread != null) {
					if (isAutoFocusPending()
							&& snapshotThread.getState() == Thread.State.NEW) {
						snapshotThread.start();
					}
				}
			}
		}
	}

}
