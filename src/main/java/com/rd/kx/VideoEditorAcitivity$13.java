/*
 * Click listener that only forwards the click to access$11100 on the activity; the clicked view is
 * not used.
 */
package com.rd.kx;

import android.view.View;

final class VideoEditorAcitivity$13 implements View.OnClickListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$13(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        VideoEditorAcitivity.access$11100(this.activity);
    }
}
