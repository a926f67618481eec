/*
 * Click listener that only forwards to access$9400 on the activity; the clicked view is not used.
 */
package com.rd.kx;

import android.view.View;

final class VideoEditorAcitivity$50 implements View.OnClickListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$50(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        VideoEditorAcitivity.access$9400(this.activity);
    }
}
