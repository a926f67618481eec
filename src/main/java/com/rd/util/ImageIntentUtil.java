package com.rd.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Picks a picture for the user's head image: from the gallery (request 2) or the camera
 * (request 6), then cropped square by the system's cropper (request 3), whose result holds the
 * picture.
 */
public final class ImageIntentUtil {

	private static final int REQUEST_ALBUM = 2;
	private static final int REQUEST_CROP = 3;
	private static final int REQUEST_CAMERA = 6;

	private ImageIntentUtil() {
	}

	public static void openAlbum(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, REQUEST_ALBUM);
	}

	/** Takes a photo into the file of the given uri. */
	public static void openCamera(Activity activity, Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		activity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/** The file path of the picture that the gallery handed back; "" when there is none. */
	public static String getImagePath(Context context, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return "";
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				return path == null ? "" : path;
			}
		} catch (RuntimeException e) {
			// a provider without a file column
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return "";
	}

	/** Asks the system's cropper for a square of width x height pixels of the picture. */
	public static void startCrop(Activity activity, String path, int width, int height) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	/** The cropped picture in the cropper's result; null when it holds none. */
	public static Bitmap getBitmap(Intent data) {
		if (data == null || data.getExtras() == null) {
			return null;
		}
		Object picture = data.getExtras().get("data");
		return picture instanceof Bitmap ? (Bitmap) picture : null;
	}
}
