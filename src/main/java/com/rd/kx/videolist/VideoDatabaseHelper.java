/*
 * Defines the SQLite schema, at version 12, of the local video list database. onCreate builds the
 * my_video_list table, the zan table, the external music table and the external font table, each
 * only if it is missing. onUpgrade adds the pieces that came in at each version step. The two
 * private helpers are shared between both paths, so a fresh database and one upgraded from version
 * 1 end up with the same my_video_list columns: base, extended, media and _upload_status.
 */
package com.rd.kx.videolist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rd.common.AppCacheDir;
import com.rd.database.BaseDatabaseHelper;
import com.rd.database.ExternalFontTable;
import com.rd.database.ExternalMusicTable;

public final class VideoDatabaseHelper extends BaseDatabaseHelper {

	public VideoDatabaseHelper(Context context, String databasePath,
			String databaseName) {
		// Schema version 12 matches the last step in onUpgrade; raising it needs a matching
		// upgrade step there.
		super(context, databasePath, databaseName, 12);
	}

	public VideoDatabaseHelper(Context context, String databasePath) {
		this(context, databasePath, "kx.db");
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// The existence checks let onCreate run on a file that already holds some of these tables
		// without a CREATE failing on them.
		if (!AppCacheDir.tableExists(db, "my_video_list")) {
			db.execSQL("CREATE TABLE my_video_list (_id INTEGER PRIMARY KEY,_edited INTEGER,_record INTEGER )");
			addExtendedColumns(db);
			addMediaColumns(db);
			db.execSQL("ALTER TABLE my_video_list ADD _upload_status CHAR(100) NULL");
		}
		if (!AppCacheDir.tableExists(db, "zan_list")) {
			ZanDatabaseManager.getInstance();
			ZanDatabaseManager.createZanTable(db);
		}
		if (!AppCacheDir.tableExists(db, "external_music_list"))
			ExternalMusicTable.create(db);
		if (!AppCacheDir.tableExists(db, "external_ttf_list"))
			ExternalFontTable.create(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// No newVersion check is needed here, because an upgrade from version 1 always targets
		// version 2 or later.
		if (oldVersion < 2) {
			ZanDatabaseManager.getInstance();
			ZanDatabaseManager.createZanTable(db);
			addExtendedColumns(db);
		}
		// Each later step checks both bounds, so an upgrade to an intermediate version applies
		// only the steps up to that version.
		if (oldVersion < 3 && newVersion >= 3)
			ExternalMusicTable.create(db);
		if (oldVersion < 6 && newVersion >= 6)
			addMediaColumns(db);
		if (oldVersion < 7 && newVersion >= 7)
			ExternalFontTable.create(db);
		if (oldVersion < 11 && newVersion >= 11)
			ExternalMusicTable.create(db);
		// The _upload_status step applies only when crossing into version 12; any other upgrade
		// stops here.
		if (oldVersion >= 12 || newVersion < 12)
			return;
		// An ALTER that throws here, for example because the column already exists, is ignored and
		// the upgrade still completes.
		try {
			db.execSQL("ALTER TABLE my_video_list ADD _upload_status CHAR(100) NULL");
			return;
		} catch (Exception e) {

		}
	}

	/**
	 * SQLite lets ALTER TABLE ADD give a NOT NULL column only when it has a non-null DEFAULT, so
	 * existing rows get 0 in these columns.
	 */
	private static void addExtendedColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE my_video_list ADD _vid INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE my_video_list ADD _check INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE my_video_list ADD _title CHAR(100)");
		db.execSQL("ALTER TABLE my_video_list ADD _author  CHAR(100)");
		db.execSQL("ALTER TABLE my_video_list ADD _author_head_icon  CHAR(100)");
		db.execSQL("ALTER TABLE my_video_list ADD _location  CHAR(100)");
		db.execSQL("ALTER TABLE my_video_list ADD _video_snapshot_times  CHAR(100)");
		db.execSQL("ALTER TABLE my_video_list ADD _video_platform INTEGER NOT NULL DEFAULT 0");
	}

	private static void addMediaColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE my_video_list ADD _date INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE my_video_list ADD _duration INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE my_video_list ADD _data_path CHAR(100)");
		db.execSQL("ALTER TABLE my_video_list ADD _width INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE my_video_list ADD _height INTEGER NOT NULL DEFAULT 0");
	}
}
