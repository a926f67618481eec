/*
 * Click listener whose handler returns immediately, so clicks on its view change no state.
 */
package com.rd.kx;

import android.view.View;

final class VideoEditorAcitivity$4 implements View.OnClickListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$4(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        return;
    }
}
