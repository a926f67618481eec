/*
 * Runnable that starts playback on the editor activity, which it reaches through its enclosing
 * click listener.
 */
package com.rd.kx;

final class VideoEditorAcitivity$10$1 implements Runnable {
    final VideoEditorAcitivity$10 parent;

    VideoEditorAcitivity$10$1(VideoEditorAcitivity$10 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        this.parent.activity.startPlayback();
    }
}
