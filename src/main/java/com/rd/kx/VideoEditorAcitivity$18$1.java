/*
 * Dismiss handler for the style dialog opened by VideoEditorAcitivity$18. It clears the activity's
 * styleEditor reference and the dialog-showing flag. It resumes playback only if the parent paused
 * it and the controls are still hidden.
 */
package com.rd.kx;

import android.content.DialogInterface;

import com.rd.kx.modal.ModalInitializer;

final class VideoEditorAcitivity$18$1 implements DialogInterface.OnDismissListener {
    final VideoEditorAcitivity$18 parent;

    VideoEditorAcitivity$18$1(VideoEditorAcitivity$18 parent) {
        this.parent = parent;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.parent.activity.styleEditor = null;
        ModalInitializer.setDialogShowing(false);
        if (this.parent.wasPlaying && this.parent.activity.controlsHidden) {
            this.parent.activity.resumePlayback();
        }
    }
}
