/*
 * Dialog button handler that only re-enables the confirm button, as the cancel handler in
 * VideoExplorerAndTrimActivity$14 does; its arguments are ignored.
 */
package com.rd.kx;

import android.content.DialogInterface;

final class VideoExplorerAndTrimActivity$9 implements DialogInterface.OnClickListener {
    final VideoExplorerAndTrimActivity this$0;

    VideoExplorerAndTrimActivity$9(VideoExplorerAndTrimActivity videoExplorerAndTrimActivity) {
        this.this$0 = videoExplorerAndTrimActivity;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        this.this$0.confirmButton.setEnabled(true);
    }
}
