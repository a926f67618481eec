/*
 * Sound-track panel listener that pauses playback around a volume adjustment and restores it
 * afterwards. playAfterSound records whether onAdjustEnd should restart playback from the
 * beginning. canTrigger lets only the first onAdjustStart of a gesture act until onAdjustEnd or
 * onAdjustCancel re-arms it. onAdjusting disables the sound-track and sound-mix buttons, and every
 * other callback enables them again.
 */
package com.rd.kx;

import android.content.Intent;
import android.util.Log;

final class VideoEditorAcitivity$14 implements SoundTrackPanel.Listener {
    final VideoEditorAcitivity activity;
    private boolean playAfterSound = true;
    private boolean canTrigger = true;

    VideoEditorAcitivity$14(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAdjustStart() {
        if (this.canTrigger) {
            this.canTrigger = false;
            // When playback is running or paused, access$11200 is called and playAfterSound
            // becomes false, so onAdjustEnd later takes the access$3600 branch instead of
            // restarting playback.
            if (this.activity.playbackView.isPlaying() || this.activity.playbackView.isPaused()) {
                VideoEditorAcitivity.access$11200(this.activity);
                this.playAfterSound = false;
            } else {
                this.playAfterSound = true;
            }
            this.activity.soundTrackButton.setEnabled(true);
            this.activity.soundMixButton.setEnabled(true);
        }
    }

    @Override
    public final void onSelectMusic(int position) {
        this.activity.pauseAndCheckPlaying();
        this.playAfterSound = true;
        this.activity.soundTrackButton.setEnabled(true);
        this.activity.soundMixButton.setEnabled(true);
        Intent intent = new Intent(this.activity, SelectMusicActivity.class);
        this.activity.startActivityForResult(intent, 0);
        // The index is stored after the picker is launched; the picker's result comes back later
        // under request code 0.
        this.activity.selectedMusicIndex = position;
    }

    @Override
    public final void onAdjusting() {
        this.activity.soundTrackButton.setEnabled(false);
        this.activity.soundMixButton.setEnabled(false);
    }

    @Override
    public final void onAdjustEnd() {
        this.activity.playbackView.reload();
        if (this.playAfterSound) {
            this.activity.playbackView.restart();
            this.activity.togglePlayback();
            Log.e("aftersound..", "开始播放。");
        } else {
            VideoEditorAcitivity.access$3600(this.activity);
        }
        this.playAfterSound = true;
        this.activity.soundTrackButton.setEnabled(true);
        this.activity.soundMixButton.setEnabled(true);
        this.canTrigger = true;
    }

    @Override
    public final void onAdjustCancel() {
        this.activity.pauseAndCheckPlaying();
        this.activity.playbackView.reload();
        this.activity.togglePlayback();
        this.playAfterSound = true;
        this.activity.soundTrackButton.setEnabled(true);
        this.activity.soundMixButton.setEnabled(true);
        this.canTrigger = true;
    }
}
