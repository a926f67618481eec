package com.rd.kx.util;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * 镜像图片: wraps a drawable and, while mirrored, draws it flipped left to right about its centre.
 * RotateImageView sets the flag on the drawable it shows.
 */
public class FlipDrawable extends DrawableWrapper {
    private boolean mirror;

    public FlipDrawable(Drawable drawable) {
        super(drawable);
    }

    public final void setMirror(boolean mirror) {
        if (this.mirror != mirror) {
            this.mirror = mirror;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mirror) {
            super.draw(canvas);
            return;
        }
        Rect bounds = getBounds();
        canvas.save();
        canvas.scale(-1f, 1f, bounds.exactCenterX(), bounds.exactCenterY());
        super.draw(canvas);
        canvas.restore();
    }
}
