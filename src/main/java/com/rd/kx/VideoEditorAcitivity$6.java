/*
 * Runnable that calls restoreUiState on the activity each time it is run.
 */
package com.rd.kx;

final class VideoEditorAcitivity$6 implements Runnable {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$6(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.restoreUiState();
    }
}
