/*
 * Every drawable set on the view goes through blur before the ImageView gets it. blur unwraps
 * nested layer drawables to their last layer, draws that at a reduced size into a new bitmap, then
 * runs a horizontal and a vertical averaging pass over its pixels. Drawables without a positive
 * intrinsic size, or null, are passed on unchanged.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 模糊图片: shows its picture blurred, as a backdrop (the picture is shrunk to a quarter, then
 * box-blurred).
 */
public class BlurImageView extends ImageView {

	/**
	 * Each side is divided by this, so a 400x300 picture is drawn into a 100x75 bitmap.
	 */
	private static final int SCALE = 4;
	private static final int RADIUS = 3;

	public BlurImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(blur(drawable));
	}

	private Drawable blur(Drawable drawable) {
		// A cross-fade from the loader shows its last layer, the picture itself.
		while (drawable instanceof LayerDrawable && ((LayerDrawable) drawable).getNumberOfLayers() > 0) {
			LayerDrawable layers = (LayerDrawable) drawable;
			drawable = layers.getDrawable(layers.getNumberOfLayers() - 1);
		}
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return drawable;
		}
		// Math.max keeps at least one pixel: a 3-pixel-wide picture gives 3 / 4 = 0, raised to 1.
		int w = Math.max(1, drawable.getIntrinsicWidth() / SCALE);
		int h = Math.max(1, drawable.getIntrinsicHeight() / SCALE);
		Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(small);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		// One pass along rows, then one along columns, together average a square of up to 7x7
		// pixels.
		boxBlur(pixels, w, h, true);
		boxBlur(pixels, w, h, false);
		small.setPixels(pixels, 0, w, 0, 0, w, h);
		return new BitmapDrawable(getResources(), small);
	}

	/** Averages each pixel with its RADIUS neighbours on both sides, along rows or columns. */
	private static void boxBlur(int[] pixels, int w, int h, boolean rows) {
		int lines = rows ? h : w;
		int length = rows ? w : h;
		// The line is copied first because averages are written back into pixels while later
		// pixels of the same line still need the unchanged values.
		int[] line = new int[length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < length; i++) {
				line[i] = pixels[rows ? l * w + i : i * w + l];
			}
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
					int c = line[k];
					// The unsigned shift keeps alpha in 0..255 even when the top bit of the colour
					// is set.
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				// n counts only neighbours inside the line, so at i = 0 the window is k = 0..3 and
				// n = 4.
				pixels[rows ? l * w + i : i * w + l] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
