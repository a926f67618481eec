/*
 * Dialog button handler that calls finishAndReturn(false) on the editor; which button was pressed
 * is ignored.
 */
package com.rd.kx;

import android.content.DialogInterface;

final class VideoEditorAcitivity$37 implements DialogInterface.OnClickListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$37(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finishAndReturn(false);
    }
}
