/*
 * Click listener that only forwards to access$9500 on the activity; the clicked view is not used.
 */
package com.rd.kx;

import android.view.View;

final class VideoEditorAcitivity$51 implements View.OnClickListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$51(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        VideoEditorAcitivity.access$9500(this.activity);
    }
}
