package com.rd.kx.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rd.common.AppCacheDir;
import com.rd.database.BaseDatabaseHelper;
import com.rd.kx.modal.DraftItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The draft table: videos and GIFs kept to share later (drafts.db beside the app's other
 * databases). A draft is new until the main screen has shown the count of new drafts.
 */
public final class DraftManager {

	private static DraftManager instance;

	private BaseDatabaseHelper database;

	private DraftManager() {
	}

	public static synchronized DraftManager getInstance() {
		if (instance == null) {
			instance = new DraftManager();
		}
		return instance;
	}

	private synchronized SQLiteDatabase open() {
		if (database == null) {
			database = new BaseDatabaseHelper(AppCacheDir.getContext(), AppCacheDir.getDbDir(), "drafts.db", 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE draft_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,_title CHAR(100),"
							+ "_type INTEGER NOT NULL DEFAULT 0,_path CHAR(256),_date INTEGER NOT NULL DEFAULT 0,"
							+ "_read INTEGER NOT NULL DEFAULT 0)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return database.getDatabase();
	}

	/** The drafts whose file is still there, newest first. */
	public List<DraftItem> getDrafts() {
		List<DraftItem> drafts = new ArrayList<DraftItem>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Cursor cursor = open().query("draft_list", new String[] { "_id", "_title", "_type", "_path", "_date" },
				null, null, null, null, "_date DESC");
		try {
			while (cursor.moveToNext()) {
				File file = new File(cursor.getString(3));
				if (file.exists()) {
					drafts.add(new DraftItem(cursor.getLong(0), file, cursor.getString(1), cursor.getInt(2),
							format.format(new Date(cursor.getLong(4)))));
				}
			}
		} finally {
			cursor.close();
		}
		return drafts;
	}

	public void removeDraft(DraftItem draft) {
		open().delete("draft_list", "_id=?", new String[] { Long.toString(draft.getId()) });
	}

	/** How many drafts are new. */
	public int getCount() {
		Cursor cursor = open().rawQuery("SELECT COUNT(*) FROM draft_list WHERE _read=0", null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** No draft is new any more. */
	public void markRead() {
		ContentValues values = new ContentValues(1);
		values.put("_read", 1);
		open().update("draft_list", values, "_read=0", null);
	}
}
