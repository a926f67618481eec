/*
 * Item listener for a horizontal list that forwards each click's position and selected flag to
 * access$6400; long clicks return false, leaving them unconsumed.
 */
package com.rd.kx;

import android.view.View;

import com.rd.kx.ui.HorizontalListView;

final class VideoEditorAcitivity$19 implements HorizontalListView.OnItemListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$19(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(View view, int pos, boolean selected) {
        VideoEditorAcitivity.access$6400(this.activity, pos, selected);
    }

    @Override
    public final boolean onItemLongClick(View view, int pos) {
        return false;
    }
}
