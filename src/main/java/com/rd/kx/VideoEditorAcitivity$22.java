/*
 * Runs after record processing: it resumes playback, re-enables the record-reset, listen-mix and
 * record buttons, and clears the activity's recordProcessing flag.
 */
package com.rd.kx;

final class VideoEditorAcitivity$22 implements Runnable {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$22(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.resumePlayback();
        this.activity.recordResetButton.setEnabled(true);
        this.activity.listenMixButton.setEnabled(true);
        this.activity.recordButton.setEnabled(true);
        this.activity.recordProcessing = false;
    }
}
