/*
 * Back-button click: in mode 0 the button's text is first reset to getBackLabel(), and then the
 * activity's onBackPressed handles the navigation.
 */
package com.rd.kx;

import android.view.View;

final class VideoEditorAcitivity$49 implements View.OnClickListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$49(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (this.activity.mode == 0) {
            this.activity.backButton.setText(this.activity.getBackLabel());
        }
        this.activity.onBackPressed();
    }
}
