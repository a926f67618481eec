/*
 * Runnable that refreshes the preview bitmap using the position and selected flag fixed at
 * construction, so later changes in the caller do not affect this refresh.
 */
package com.rd.kx;

final class VideoEditorAcitivity$20 implements Runnable {
    final VideoEditorAcitivity activity;
    final int position;
    final boolean selected;

    VideoEditorAcitivity$20(VideoEditorAcitivity videoEditorAcitivity, int i, boolean z) {
        this.activity = videoEditorAcitivity;
        this.position = i;
        this.selected = z;
    }

    @Override
    public final void run() {
        this.activity.refreshPreviewBitmap(this.position, this.selected);
    }
}
