/*
 * Dispatches a click on the editor's tool list by position. Each handled position calls one
 * activity method and returns; for example, 8 shows the delete dialog and 9 the reset dialog.
 */
package com.rd.kx;

import android.view.View;

import com.rd.kx.ui.HorizontalListView;

final class VideoEditorAcitivity$27 implements HorizontalListView.OnItemListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$27(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(View view, int pos, boolean selected) {
        // The selected flag is not consulted, so clicking an already selected item repeats its
        // action.
        switch (pos) {
            case 2:
                this.activity.enterVideoStyleMode();
                return;
            case 4:
                this.activity.openTrim();
                return;
            case 5:
                this.activity.enterSoundTrackMode();
                return;
            case 6:
                this.activity.enterRecordMixMode();
                return;
            case 7:
                this.activity.openJoiner();
                return;
            case 8:
                this.activity.showDeleteDialog();
                return;
            case 9:
                this.activity.showResetDialog();
                return;
            case 11:
                this.activity.openRotateCrop();
                return;
            case 12:
                this.activity.openSpeedControl();
                return;
            case 13:
                this.activity.openWords();
                return;
            case 14:
                this.activity.enterSpecialMode();
                return;
            // Positions 0, 1, 3 and 10, and every position below 2 or above 14, land here and
            // change nothing.
            default:
                return;
        }
    }

    @Override
    public final boolean onItemLongClick(View view, int pos) {
        // Returning false leaves long clicks unconsumed.
        return false;
    }
}
