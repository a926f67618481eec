/*
 * Callback given to the preview view through setCallback, for binding the camera, touch handling,
 * starting and stopping preview, and orientation.
 */
package com.rd.recorder;

import android.hardware.Camera;
import android.view.MotionEvent;

public interface PreviewControl {
    void bindCamera(Camera camera);
    boolean onTouch(MotionEvent event);
    void startPreview();
    void stopPreview();
    int getOrientation();
}
