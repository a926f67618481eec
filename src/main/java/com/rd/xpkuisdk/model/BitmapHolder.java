/*
 * Extends ClipFrame with a bitmap that the holder can free through recycle.
 */
package com.rd.xpkuisdk.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class BitmapHolder extends ClipFrame {
    public Bitmap bitmap;

    public BitmapHolder(int duration, Rect srcRect, Rect outRect, boolean hasTransition, boolean isDuplicate) {
        super(duration, srcRect, outRect, hasTransition, isDuplicate);
    }

    public final void recycle() {
        // Skips a bitmap that is absent or already recycled, and clears the field either way, so a
        // second call does nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
