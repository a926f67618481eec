/*
 * Re-centres the preview layout in its RelativeLayout parent. The new params keep its current
 * width and height and add CENTER_IN_PARENT, replacing any earlier rules or margins.
 */
package com.rd.kx;

import android.widget.RelativeLayout;

final class VideoEditorAcitivity$31 implements Runnable {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$31(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        int w = this.activity.previewLayout.getWidth();
        int h = this.activity.previewLayout.getHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.addRule(13);
        this.activity.previewLayout.setLayoutParams(params);
    }
}
