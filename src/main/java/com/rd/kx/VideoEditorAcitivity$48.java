package com.rd.kx;

import com.rd.common.DialogHelper;
import com.rd.kx.data.VideoManager;

/**
 * Saves the video, then snapshots it as savedVideoItem. The progress dialog is dismissed either
 * way.
 */
final class VideoEditorAcitivity$48 implements Runnable {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$48(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            VideoManager.getInstance().save(this.activity.videoItem, "0");
            this.activity.savedVideoItem = this.activity.videoItem.copy();
            DialogHelper.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.dismiss();
        }
    }
}
