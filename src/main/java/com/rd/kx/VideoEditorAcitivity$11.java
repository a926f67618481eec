/*
 * Touch listener with two roles. Outside record mode it hides the controls and calls access$10700.
 * In record mode the press drives recording: ACTION_DOWN calls access$10800, and ACTION_UP stops
 * the mix-audio recording and then calls access$11000.
 */
package com.rd.kx;

import android.view.MotionEvent;
import android.view.View;

final class VideoEditorAcitivity$11 implements View.OnTouchListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$11(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (!this.activity.recordMode) {
            this.activity.hideControls();
            VideoEditorAcitivity.access$10700(this.activity);
        }
        if (this.activity.recordMode) {
            // Other actions, such as ACTION_MOVE or ACTION_CANCEL, match neither branch.
            if (event.getAction() == 0) {
                VideoEditorAcitivity.access$10800(this.activity);
            } else if (event.getAction() == 1) {
                this.activity.stopRecordForMixAudio();
                VideoEditorAcitivity.access$11000(this.activity);
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
