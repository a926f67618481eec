/*
 * Handles a click outside record mode: it hides the controls, posts a deferred playback start
 * through AsyncTaskHelper when nothing is playing, and then calls access$10600 whether or not
 * playback was running. In record mode the click is ignored.
 */
package com.rd.kx;

import android.view.View;

import com.rd.common.AsyncTaskHelper;

final class VideoEditorAcitivity$10 implements View.OnClickListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$10(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (!this.activity.recordMode) {
            this.activity.hideControls();
            if (!this.activity.playbackView.isPlaying()) {
                AsyncTaskHelper.post(new VideoEditorAcitivity$10$1(this));
            }
            VideoEditorAcitivity.access$10600(this.activity);
        }
    }
}
