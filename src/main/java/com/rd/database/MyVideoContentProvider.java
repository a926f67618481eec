package com.rd.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Locale;

/**
 * The videos a folder scan found that the media store does not list (see VideoFileScanner):
 * columns _id (the path's hash), _title, bucket_id, bucket_display_name (the folder), _path
 * (lower case), _duration, _date, _width, _height. Declared in the manifest under the authority
 * of CONTENT_URI.
 */
public class MyVideoContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.rd.kx.myvideo";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");

	private static final String TABLE = "my_video";

	private static MyVideoContentProvider instance;

	private SQLiteOpenHelper helper;

	/** The provider the system created, or null before it did. */
	public static MyVideoContentProvider getInstance() {
		return instance;
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "myvideo.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY,_title CHAR(100),bucket_id CHAR(100),"
						+ "bucket_display_name CHAR(100),_path CHAR(256),_duration INTEGER,_date INTEGER,_width INTEGER,_height INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		instance = this;
		return true;
	}

	/** A video was saved to the app's own list: it is no longer kept here. */
	public void onVideoSaved(String path) {
		if (path != null) {
			delete(CONTENT_URI, "_path=?", new String[] { path.toLowerCase(Locale.getDefault()) });
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().replace(TABLE, null, values);
		if (id < 0) {
			return null;
		}
		notifyChange();
		return Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.com.rd.kx.myvideo";
	}

	private void notifyChange() {
		Context context = getContext();
		if (context != null) {
			context.getContentResolver().notifyChange(CONTENT_URI, null);
		}
	}
}
