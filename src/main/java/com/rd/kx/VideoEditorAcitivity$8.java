/*
 * Range seek bar touch listener that acts only on release, calling access$9800 as
 * VideoEditorAcitivity$5 does. Press, move and tap are ignored, so nothing updates during a drag.
 */
package com.rd.kx;

import com.rd.kx.ui.RelationForRangeSeekBarImageView;

final class VideoEditorAcitivity$8 implements RelationForRangeSeekBarImageView.TouchListener {
    final VideoEditorAcitivity activity;

    VideoEditorAcitivity$8(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPress() {
    }

    @Override
    public final void onMove(boolean isLeftThumb, double rate) {
    }

    @Override
    public final void onRelease() {
        VideoEditorAcitivity.access$9800(this.activity);
    }

    @Override
    public final void onTap() {
    }
}
