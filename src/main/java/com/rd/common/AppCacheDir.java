package com.rd.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Where the app keeps its files: one folder, "17Rd/kx", on the storage that the app uses (the
 * external storage's root), with sub-folders for caches, temporary files, media, shares, logs and
 * the database; plus the storage's roots and free space. A database found in the same folder on
 * another storage volume (a memory card) is the secondary one, whose rows are moved over.
 */
public final class AppCacheDir {

	private static final String APP_FOLDER = "17Rd/kx";

	private static Context appContext;
	private static String rootPath;

	private AppCacheDir() {
	}

	public static synchronized void init(Context context) {
		appContext = context.getApplicationContext();
		rootPath = withSlash(Environment.getExternalStorageDirectory().getAbsolutePath());
		for (String dir : new String[] { getCacheRoot(), getTempDir(), getMediaDir(), getLogDir(), getDbDir() }) {
			new File(dir).mkdirs();
		}
	}

	/** The application context handed to {@link #init(Context)}; null before. */
	public static Context getContext() {
		return appContext;
	}

	/** The root of the storage that the app uses, ending with "/"; null until {@link #init(Context)}. */
	public static String getRootPath() {
		return rootPath;
	}

	/** The app's folder. */
	public static String getDirPath() {
		String root = rootPath != null ? rootPath
				: withSlash(Environment.getExternalStorageDirectory().getAbsolutePath());
		return dir(new File(root, APP_FOLDER));
	}

	public static String getCacheRoot() {
		return dir(new File(getDirPath(), "cache"));
	}

	public static String getTempDir() {
		return dir(new File(getDirPath(), "temp"));
	}

	/** The folder of the app's videos and pictures: recordings, saved and downloaded videos. */
	public static String getMediaDir() {
		return dir(new File(getDirPath(), "media"));
	}

	/** The folder of the files made for sharing. */
	public static String getShareDir() {
		return dir(new File(getDirPath(), "share"));
	}

	public static String getLogDir() {
		return dir(new File(getDirPath(), "log"));
	}

	/** Today's log file, named by its date ("yyyy-MM-dd.log"). */
	public static String getLogPath() {
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		return new File(getLogDir(), day + ".log").getAbsolutePath();
	}

	/** The folder of the app's database. */
	public static String getDbDir() {
		return dir(new File(getDirPath(), "db"));
	}

	/** Whether another storage volume holds a database of this name in the app's folder. */
	public static boolean hasSecondaryDb(String name) {
		String dir = getSecondaryDbPath();
		return dir != null && new File(dir, name).isFile();
	}

	/**
	 * The database folder on the first other storage volume that has one, or null.
	 */
	public static String getSecondaryDbPath() {
		String primary = withSlash(getRootPath() != null ? getRootPath()
				: Environment.getExternalStorageDirectory().getAbsolutePath());
		for (String root : getStorageRoots()) {
			if (!withSlash(root).equals(primary)) {
				File dir = new File(new File(root, APP_FOLDER), "db");
				if (dir.isDirectory()) {
					return dir.getAbsolutePath();
				}
			}
		}
		return null;
	}

	public static boolean tableExists(SQLiteDatabase db, String table) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { table });
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** A file of this name in the app's folder: the same name always gives the same path. */
	public static String getFilePath(String name, String extension) {
		return new File(getDirPath(), name + "." + extension).getAbsolutePath();
	}

	/** A new file in the temporary folder: the prefix, the time and the extension. */
	public static String getTempFilePath(String prefix, String extension) {
		return newFile(getTempDir(), prefix, extension);
	}

	/** A new video file in the media folder. */
	public static String newVideoPath() {
		return newFile(getMediaDir(), "VID", "mp4");
	}

	/**
	 * The roots of the storage volumes that the app can write to, the app's own one first.
	 */
	public static String[] getStorageRoots() {
		List<String> roots = new ArrayList<String>();
		roots.add(withSlash(Environment.getExternalStorageDirectory().getAbsolutePath()));
		if (appContext != null) {
			File[] dirs = appContext.getExternalFilesDirs(null);
			if (dirs != null) {
				for (File dir : dirs) {
					if (dir == null) {
						continue;
					}
					String path = dir.getAbsolutePath();
					int end = path.indexOf("/Android/data/");
					String root = withSlash(end > 0 ? path.substring(0, end) : path);
					if (!roots.contains(root)) {
						roots.add(root);
					}
				}
			}
		}
		return roots.toArray(new String[roots.size()]);
	}

	/**
	 * The free space, in megabytes, of the storage holding the path (or its nearest existing
	 * parent); 0 when none exists.
	 */
	public static long getAvailableSize(String path) {
		File file = path == null ? null : new File(path);
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		if (file == null) {
			return 0;
		}
		return file.getUsableSpace() / 1024 / 1024;
	}

	/** Whether the path lies on removable storage (a memory card) rather than the built-in one. */
	public static boolean isExternal(String path) {
		if (path == null) {
			return false;
		}
		try {
			return Environment.isExternalStorageRemovable(new File(path));
		} catch (IllegalArgumentException e) {
			// not on any storage volume
			return false;
		}
	}

	private static synchronized String newFile(String dir, String prefix, String extension) {
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(dir, prefix + "_" + stamp + "." + extension);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, prefix + "_" + stamp + "_" + i + "." + extension);
		}
		return file.getAbsolutePath();
	}

	private static String dir(File dir) {
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	private static String withSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}
}
