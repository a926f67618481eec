package com.rd.xpkuisdk.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 按等级旋转的位图: level 0..10000 is one whole turn about the centre, so a still picture
 * driven by CircleProgressBarView's looping level becomes a turning wheel.
 */
final class ProgressBitmapDrawable extends BitmapDrawable {

	ProgressBitmapDrawable(Bitmap bitmap, Resources res) {
		super(res, bitmap);
	}

	/** The bitmap of a BitmapDrawable, the only kind the progress bar wraps. */
	static Bitmap toBitmap(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}

	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.save();
		// Level 2500 turns a quarter, clockwise.
		canvas.rotate(getLevel() * 360f / 10000, bounds.exactCenterX(), bounds.exactCenterY());
		super.draw(canvas);
		canvas.restore();
	}
}
