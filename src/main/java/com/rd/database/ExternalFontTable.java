package com.rd.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The table of downloaded caption fonts (rows read as com.rd.model.MusicExternal): id, name,
 * download address, local file and download date.
 */
public final class ExternalFontTable {

	public static final String TABLE = "external_ttf_list";

	private ExternalFontTable() {
	}

	/** Creates the table unless it is there already. */
	public static void create(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (_id INTEGER PRIMARY KEY,_name CHAR(100),_url CHAR(256),_local_path CHAR(256),_date INTEGER NOT NULL DEFAULT 0)");
	}
}
