package com.rd.kx;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;

/**
 * Two-finger touches on the camera preview: spreading or pinching zooms the camera in or out.
 * Other touches are left to the view's gestures (tap to focus, swipe for filters). While
 * recording, the zoom moves smoothly where the camera can, so the clip does not jump.
 */
final class TouchController {
	/** Spread of the fingers, in pixels, per zoom step. */
	private final float zoomStep;
	private Camera camera;
	private int zoom;
	private boolean enabled = true;
	private boolean recording;
	private boolean pinching;
	private float startSpan;
	private int startZoom;

	TouchController(Context context) {
		zoomStep = 20 * context.getResources().getDisplayMetrics().density;
	}

	final void setCamera(Camera camera) {
		this.camera = camera;
	}

	final void setRecording(boolean recording) {
		this.recording = recording;
	}

	/** Touches no longer zoom; they all go to the view's gestures. */
	final void disable() {
		enabled = false;
		pinching = false;
	}

	/** The zoom goes back to none, on the bound camera too. */
	final void reset() {
		pinching = false;
		zoom = 0;
		applyZoom();
	}

	/** A capture started with the parameters just applied: a pinch in progress starts over. */
	final void onCaptureStarted() {
		pinching = false;
	}

	/** The zoom the camera parameters are applied with. */
	final int getZoom() {
		return zoom;
	}

	/**
	 * @return true when the touch was a zoom (two fingers), which the gestures then do not see
	 */
	final boolean handleTouch(MotionEvent event) {
		if (!enabled || event.getPointerCount() < 2) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				pinching = false;
			}
			return false;
		}
		float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		if (!pinching || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			pinching = true;
			startSpan = span;
			startZoom = zoom;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int value = startZoom + (int) ((span - startSpan) / zoomStep);
			if (value != zoom) {
				zoom = value;
				applyZoom();
			}
		}
		return true;
	}

	private void applyZoom() {
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			if (!parameters.isZoomSupported()) {
				zoom = 0;
				return;
			}
			zoom = Math.max(0, Math.min(zoom, parameters.getMaxZoom()));
			if (recording && parameters.isSmoothZoomSupported()) {
				camera.startSmoothZoom(zoom);
			} else {
				parameters.setZoom(zoom);
				camera.setParameters(parameters);
			}
		} catch (RuntimeException e) {
			// the camera was released (the surface went away); the zoom is applied with the
			// parameters of the next one
		}
	}
}
