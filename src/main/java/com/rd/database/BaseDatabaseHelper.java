package com.rd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * A SQLite database kept as a file in a folder of the app's choosing (the app's storage folder,
 * so it survives a reinstall) instead of the app's private database folder. Subclasses create and
 * upgrade the tables. A database closed by a caller is opened again by the next request.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * @param path the folder; null keeps the file in the app's private database folder
	 * @param name the file name
	 */
	public BaseDatabaseHelper(Context context, String path, String name, int version) {
		super(context, fileName(path, name), null, version);
	}

	private static String fileName(String path, String name) {
		if (path == null) {
			return name;
		}
		File folder = new File(path);
		folder.mkdirs();
		return new File(folder, name).getAbsolutePath();
	}

	/** The database, opened for writing. */
	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	/** The database, opened for reading. */
	public SQLiteDatabase openReadable() {
		return getReadableDatabase();
	}

	public void closeDatabase() {
		close();
	}
}
