package com.rd.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The table of downloaded songs (rows read as com.rd.model.MusicExternal): id, name, download
 * address, local file and download date.
 */
public final class ExternalMusicTable {

	public static final String TABLE = "external_music_list";

	private ExternalMusicTable() {
	}

	/** Creates the table unless it is there already, so an upgrade may call it again. */
	public static void create(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (_id INTEGER PRIMARY KEY,_name CHAR(100),_url CHAR(256),_local_path CHAR(256),_date INTEGER NOT NULL DEFAULT 0)");
	}
}
