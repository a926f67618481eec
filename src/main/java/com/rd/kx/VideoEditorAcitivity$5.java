/*
 * Click listener forwarding to access$9800, the same call VideoEditorAcitivity$8 makes when a
 * range seek bar thumb is released.
 */
package com.rd.kx;

import android.view.View;

final class VideoEditorAcitivity$5 implements View.OnClickListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$5(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        VideoEditorAcitivity.access$9800(this.activity);
    }
}
