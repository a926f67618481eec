/*
 * Seek-bar listener for scrubbing. onStartTracking pauses playback if it was playing and remembers
 * that in wasPlaying. onProgressChanged previews the position while paused, and onStopTracking
 * resumes only what was paused. playbackStopped stays true for the length of the drag.
 */
package com.rd.kx;

import com.rd.common.Logger;
import com.rd.kx.tools.PlayerUtils;
import com.rd.kx.ui.MixAudioSeekBar;

final class VideoEditorAcitivity$7 implements MixAudioSeekBar.OnSeekListener {
    private boolean wasPlaying = false;
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$7(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(MixAudioSeekBar seekBar) {
        // Unless the controls are hidden and playback is paused, a drag updates neither the time
        // label nor access$6300.
        if (this.activity.controlsHidden && this.activity.playbackView.isPaused()) {
            // Progress is a percentage of duration; for example, progress 25 with duration 40000
            // gives 10000.
            int current = (int) ((float) seekBar.getProgress() / 100.0 * this.activity.duration);
            this.activity.currentPosText.setText(PlayerUtils.formatTime(current));
            VideoEditorAcitivity.access$6300(this.activity, current);
        }
    }

    @Override
    public final boolean onStopTracking(MixAudioSeekBar seekBar) {
        this.activity.playbackStopped = false;
        if (this.wasPlaying && this.activity.controlsHidden) {
            this.activity.resumePlayback();
        }
        Logger.log("PlaybackView", "endTouch");
        return false;
    }

    @Override
    public final boolean onStartTracking() {
        this.activity.playbackStopped = true;
        if (this.activity.playbackView.isPlaying()) {
            this.wasPlaying = true;
            this.activity.pausePlayback();
        } else {
            this.wasPlaying = false;
        }
        Logger.log("PlaybackView", "beginTouch");
        return true;
    }
}
