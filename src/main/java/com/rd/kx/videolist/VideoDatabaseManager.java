/*
 * Lazily created singleton that, once init runs, holds one VideoDatabaseHelper for the default
 * database name in the directory given by AppCacheDir.getDbDir.
 */
package com.rd.kx.videolist;

import android.content.Context;

import com.rd.common.AppCacheDir;

public final class VideoDatabaseManager {
	private static VideoDatabaseManager instance;
	private VideoDatabaseHelper database;

	public static VideoDatabaseManager getInstance() {
		if (null == instance)
			instance = new VideoDatabaseManager();
		return instance;
	}

	private VideoDatabaseManager() {

	}

	public final void init(Context context) {
		database = new VideoDatabaseHelper(context, AppCacheDir.getDbDir());
	}
}
