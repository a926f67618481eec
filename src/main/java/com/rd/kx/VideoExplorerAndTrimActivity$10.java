/*
 * Dialog button handler that calls access$3700 with the loop toggle's selected state, which is
 * read at the moment of the click rather than when the dialog opened.
 */
package com.rd.kx;

import android.content.DialogInterface;

final class VideoExplorerAndTrimActivity$10 implements DialogInterface.OnClickListener {
    final VideoExplorerAndTrimActivity activity;

    VideoExplorerAndTrimActivity$10(VideoExplorerAndTrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        VideoExplorerAndTrimActivity.access$3700(this.activity, this.activity.loopToggle.isSelected());
    }
}
