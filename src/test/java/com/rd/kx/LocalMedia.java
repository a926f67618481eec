package com.rd.kx;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.rd.xpk.editor.XpkTestMedia;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The device's part for the tests of the video library: a media store of videos (the system's provider,
 * kept in memory: what is inserted, updated and deleted is queried back) and videos on the storage.
 */
final class LocalMedia {

	private LocalMedia() {
	}

	/** The media store's video table; images have none here. */
	public static class MediaProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data, _size, datetaken, bucket_id,"
					+ " bucket_display_name, title, _display_name, duration, latitude, longitude, mime_type, artist, tags,"
					+ " width, height, resolution)");
			return true;
		}

		private static boolean video(Uri uri) {
			return uri.getPathSegments().size() >= 3 && uri.getPathSegments().get(0).equals("external")
					&& uri.getPathSegments().get(1).equals("video") && uri.getPathSegments().get(2).equals("media");
		}

		private static String where(Uri uri, String selection) {
			if (uri.getPathSegments().size() < 4) {
				return selection;
			}
			String id = "_id=" + ContentUris.parseId(uri);
			return selection == null ? id : "(" + selection + ") AND " + id;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return video(uri) ? db.query("video", projection, where(uri, selection), args, null, null, order) : null;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (!video(uri)) {
				return null;
			}
			long id = db.insert("video", null, values);
			return id < 0 ? null : ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return video(uri) ? db.delete("video", where(uri, selection), args) : 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return video(uri) ? db.update("video", values, where(uri, selection), args) : 0;
		}
	}

	/** A fresh, empty media store, on the external storage, which is there. */
	static void install() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's native graphics sets up its file descriptor access on the first thread that decodes a
		// file, and fails on a worker thread: the main thread decodes first, as a device's would have
		android.graphics.BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "none").getPath());
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		stubhost.Host.newProcess();
	}

	/** The device's media player: it plays any file for two seconds. */
	static void player() {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	/** A video file of the camera: seconds of frames of the colour, one a second. */
	static File video(String name, int seconds, int color) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		int[] colors = new int[seconds];
		java.util.Arrays.fill(colors, color);
		return XpkTestMedia.video(dir, name, 64, 36, 0, 1000, colors);
	}

	/** A video the system's scanner found: the file and its row in the media store; its id. */
	static long scanned(File file, long duration, long taken) {
		ContentValues values = new ContentValues();
		values.put("_data", file.getAbsolutePath());
		values.put("_size", file.length());
		values.put("datetaken", taken);
		values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
		values.put("duration", duration);
		values.put("bucket_id", "1");
		values.put("bucket_display_name", "Camera");
		Uri uri = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		return ContentUris.parseId(uri);
	}

	/** The media store's row of a video, as column=value text, or null. */
	static String row(long id) {
		Cursor cursor = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
				ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
				new String[] { "_data", "title", "duration", "width", "height", "datetaken" }, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				text.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
			}
			return text.toString().trim();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
