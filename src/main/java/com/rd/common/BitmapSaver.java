package com.rd.common;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Turns video frames into the 16:9 thumbnails that the lists show, and writes pictures to files.
 */
public final class BitmapSaver {

	/** The largest thumbnail: the size the lists load video pictures at. */
	private static final int THUMBNAIL_WIDTH = 512;
	private static final int THUMBNAIL_HEIGHT = 288;

	private BitmapSaver() {
	}

	/**
	 * The middle of the picture cut to 16:9. The picture itself is returned when it already has
	 * that shape; otherwise it is recycled.
	 */
	public static Bitmap prepare(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int cropWidth = Math.min(width, height * 16 / 9);
		int cropHeight = Math.min(height, width * 9 / 16);
		if (cropWidth == width && cropHeight == height || cropWidth <= 0 || cropHeight <= 0) {
			return bitmap;
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth,
				cropHeight);
		if (cropped != bitmap) {
			bitmap.recycle();
		}
		return cropped;
	}

	/**
	 * The picture scaled down to fit 512x288; a smaller one is returned as it is, a larger one is
	 * recycled.
	 */
	public static Bitmap toThumbnail(Bitmap bitmap) {
		float scale = Math.min((float) THUMBNAIL_WIDTH / bitmap.getWidth(),
				(float) THUMBNAIL_HEIGHT / bitmap.getHeight());
		if (scale >= 1f) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Writes the picture to the file, as PNG when the path ends with ".png" and as JPEG otherwise;
	 * the picture is kept.
	 * 
	 * @return the path, or null when the file could not be written
	 */
	public static String save(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return null;
		}
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		boolean png = path.toLowerCase(Locale.US).endsWith(".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out)) {
				return null;
			}
			return path;
		} catch (IOException e) {
			Log.w("BitmapSaver", path + ": " + e.getMessage());
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
