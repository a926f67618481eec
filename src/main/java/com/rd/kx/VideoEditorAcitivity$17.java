/*
 * Restores playback after a touch. If playback was running before the touch it resumes; otherwise
 * it is resumed and paused again so that it ends paused. savedPosition is then passed to both
 * access$6300 and access$8800.
 */
package com.rd.kx;

final class VideoEditorAcitivity$17 implements Runnable {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$17(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.wasPlayingBeforeTouch) {
            this.activity.resumePlayback();
        } else {
            this.activity.resumePlayback();
            this.activity.pausePlayback();
        }
        VideoEditorAcitivity.access$6300(this.activity, this.activity.savedPosition);
        VideoEditorAcitivity.access$8800(this.activity, this.activity.savedPosition);
    }
}
