/*
 * Builds the result of a trim. It copies the source video, points the copy at outputPath, and
 * reads its duration from the output file with MobileVideoSnapshot.getMediaInfo. It then saves the
 * copy through VideoManager and packs the range seek bar's start and end, the duration and the
 * loop flag into a TimelineAdjustmentForTimmer. If the progress task is still showing, the UI
 * thread returns both as a RESULT_OK intent and leaves the screen.
 */
package com.rd.kx;

import android.content.Intent;

import com.rd.common.DialogHelper;
import com.rd.kx.data.VideoManager;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.TimelineAdjustmentForTimmer;
import com.rd.kx.modal.VideoInfo;
import com.rd.ui.CancelableTask;

final class VideoExplorerAndTrimActivity$15 implements Runnable {
    final VideoExplorerAndTrimActivity activity;
    final boolean looping;
    final CancelableTask task;
    private TimelineAdjustmentForTimmer timelineAdjustment;

    VideoExplorerAndTrimActivity$15(VideoExplorerAndTrimActivity activity, boolean looping, CancelableTask task) {
        this.activity = activity;
        this.looping = looping;
        this.task = task;
    }

    @Override
    public final void run() {
        this.activity.trimmedVideo = this.activity.sourceVideo.copy();
        VideoInfo dstvInfo = new VideoInfo();
        EffectSettings effectSettings = new EffectSettings();
        this.activity.trimmedVideo.setPath(this.activity.outputPath);
        this.activity.trimmedVideo.setOriginalPath(this.activity.trimmedVideo.getPath());
        int duration = MobileVideoSnapshot.getMediaInfo(this.activity.outputPath, dstvInfo, effectSettings);
        this.activity.trimmedVideo.setDuration(duration);
        // The copy's id is set to -1 before saving, so it no longer carries the source video's id.
        this.activity.trimmedVideo.setId(-1L);
        VideoManager.getInstance().save(this.activity.trimmedVideo, "0");
        // Start and end are truncated to int; for example, 1500.7 becomes 1500.
        this.timelineAdjustment = new TimelineAdjustmentForTimmer(this.activity.itemIndex, (int) this.activity.rangeSeekBar.getStart(), (int) this.activity.rangeSeekBar.getEnd(), duration, this.looping);
        // When the task is no longer showing, no result is set and the screen stays open, although
        // the trimmed video has already been saved.
        if (this.task.isShowing()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    DialogHelper.dismiss();
                    Intent i = new Intent();
                    i.putExtra("video_info_key", VideoExplorerAndTrimActivity$15.this.activity.trimmedVideo.getInfo());
                    i.putExtra("timeline_adjustment_key", VideoExplorerAndTrimActivity$15.this.timelineAdjustment);
                    VideoExplorerAndTrimActivity$15.this.activity.setResult(-1, i);
                    VideoExplorerAndTrimActivity$15.this.activity.confirmButton.setEnabled(true);
                    VideoExplorerAndTrimActivity$15.this.activity.onBackPressed();
                }
            });
        }
    }
}
