/*
 * Click handler that dismisses the sound-track help image. The view is hidden (GONE) and its
 * bitmap cleared before the bitmap is recycled, so the view never draws a recycled bitmap.
 */
package com.rd.kx;

import android.graphics.Bitmap;
import android.view.View;

final class VideoEditorAcitivity$2 implements View.OnClickListener {
    final VideoEditorAcitivity activity;
    final Bitmap bitmap;

    VideoEditorAcitivity$2(VideoEditorAcitivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public final void onClick(View v) {
        this.activity.soundTrackHelp.setVisibility(8);
        this.activity.soundTrackHelp.setImageBitmap(null);
        this.bitmap.recycle();
    }
}
