/*
 * Applies an edited list of special items. The timeline editor takes the list, and its resulting
 * special data is copied into the video item. The player is then reloaded, paused, passed through
 * access$3800 and resumed.
 */
package com.rd.kx;

import android.util.Log;

import com.rd.kx.modal.SpecialItemInfo;

import java.util.ArrayList;

final class VideoEditorAcitivity$15 implements SpecialEditor.OnSpecialChangedListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$15(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSpecialChanged(ArrayList<SpecialItemInfo> specialInfoList, long seekTime) {
        Log.e("onSpecialChanged", seekTime + ".......");
        this.activity.timelineEditor.setSpecialItems(specialInfoList);
        this.activity.videoItem.setSpecialData(this.activity.timelineEditor.getSpecialData());
        this.activity.playbackView.reload();
        this.activity.pauseAndCheckPlaying();
        VideoEditorAcitivity.access$3800(this.activity);
        this.activity.resumePlayback();
        // A seekTime of 0 or less keeps the position left by the reload and resume.
        if (seekTime > 0) {
            this.activity.playbackView.seekTo((int) seekTime);
        }
    }
}
