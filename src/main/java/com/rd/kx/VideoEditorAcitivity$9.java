/*
 * Click listener that only forwards to access$10300 on the activity; the clicked view is not used.
 */
package com.rd.kx;

import android.view.View;

final class VideoEditorAcitivity$9 implements View.OnClickListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$9(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        VideoEditorAcitivity.access$10300(this.activity);
    }
}
