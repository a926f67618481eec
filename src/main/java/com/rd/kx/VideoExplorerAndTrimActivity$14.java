/*
 * Cancel handler that re-enables the confirm button, as VideoExplorerAndTrimActivity$9 and the
 * result path of $15 also do, and then dismisses the dialog.
 */
package com.rd.kx;

import android.content.DialogInterface;

final class VideoExplorerAndTrimActivity$14 implements DialogInterface.OnCancelListener {
    final VideoExplorerAndTrimActivity activity;

    VideoExplorerAndTrimActivity$14(VideoExplorerAndTrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.confirmButton.setEnabled(true);
        dialog.dismiss();
    }
}
