package com.rd.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Picture helpers.
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * The picture turned clockwise by the angle; the picture itself for a multiple of 360,
	 * otherwise it is recycled.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
