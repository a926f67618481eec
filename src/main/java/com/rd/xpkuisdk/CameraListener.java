package com.rd.xpkuisdk;

import android.hardware.Camera;
import android.view.MotionEvent;

import com.rd.recorder.PreviewControl;

/**
 * The camera screen's touches on the preview: two fingers spread or pinched zoom the camera in or
 * out. The recorder binds each camera it opens, opens it with this zoom and resets the zoom after
 * opening another camera.
 */
final class CameraListener implements PreviewControl {
    /**
     * Spread of the fingers, in pixels, per zoom step.
     */
    private final float zoomStep;
    private Camera camera;
    private int zoom;
    private float startSpan;
    private int startZoom;

    CameraListener(LiveCameraActivity activity) {
        zoomStep = 20 * activity.getResources().getDisplayMetrics().density;
    }

    @Override
    public void bindCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return false;
        }
        float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            startSpan = span;
            startZoom = zoom;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setZoom(startZoom + (int) ((span - startSpan) / zoomStep));
        }
        return true;
    }

    /**
     * Recording goes on with a newly opened camera: it takes the zoom.
     */
    @Override
    public void startPreview() {
        setZoom(zoom);
    }

    /**
     * Another camera was opened: the zoom starts again.
     */
    @Override
    public void stopPreview() {
        zoom = 0;
    }

    /**
     * The zoom the recorder opens the camera with.
     */
    @Override
    public int getOrientation() {
        return zoom;
    }

    private void setZoom(int value) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            zoom = Math.max(0, Math.min(value, parameters.getMaxZoom()));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
    }
}
