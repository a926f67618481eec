/*
 * Stores and looks up zan records in the zan_list table of the first helper passed to init. A
 * record holds device id, platform, video id and the time it was added. migrateZanRecords moves
 * rows from the second helper into the first. init must run before any instance method, because
 * they all read context and databases. Row ids come from the video id, so writing the same video
 * again replaces its earlier row instead of adding a second one.
 */
package com.rd.kx.videolist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.rd.common.AppCacheDir;
import com.rd.common.Numbers;
import com.rd.kx.modal.VideoItem;
import com.rd.lib.storage.AppInfo;
import com.rd.model.VideoPlatform;

import java.util.ArrayList;

/**
 * 点赞视频
 */
public final class ZanDatabaseManager {
	private static ZanDatabaseManager instance = null;

	public static ZanDatabaseManager getInstance() {
		if (instance == null)
			instance = new ZanDatabaseManager();
		return instance;
	}

	private ZanDatabaseManager() {
	}

	private Context context;
	private ArrayList<VideoDatabaseHelper> databases;
	private boolean syncing;

	/**
	 * Static, and used by VideoDatabaseHelper on the database being created or upgraded; the plain
	 * CREATE TABLE fails if zan_list already exists, so callers check for the table first.
	 */
	public static final void createZanTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE zan_list (_id INTEGER PRIMARY KEY,_deviceid CHAR(100),_platform CHAR(100),_videoid CHAR(100),_date CHAR(100) )");
	}

	public final void init(Context context,
			ArrayList<VideoDatabaseHelper> databases) {
		this.context = context;
		this.databases = databases;
	}

	public final boolean addZan(VideoItem item) {
		SQLiteDatabase mdb = databases.get(0).getDatabase();
		ContentValues values = new ContentValues(4);
		// A numeric vid is used as the id directly, e.g. "12345" gives _id 12345; any other vid
		// uses the absolute value of its String hash.
		values.put("_id",
				Numbers.isNumeric(item.getVid()) ? Long.parseLong(item.getVid()) : Math
						.abs(item.getVid().hashCode()));
		values.put("_deviceid", AppInfo.getDeviceId(context));
		values.put("_platform", item.getPlatform().toString());
		values.put("_videoid", item.getVid());
		// This is the wall-clock time in milliseconds.
		values.put("_date", Long.toString(System.currentTimeMillis()));
		// replace inserts the row, or overwrites an existing row with the same _id; it returns the
		// new row id or -1 on error, so only a positive id counts as success.
		boolean bSuccess = mdb.replace("zan_list", null, values) > 0;
		mdb.close();
		return bSuccess;
	}

	public final boolean isZanned(VideoItem item) {
		boolean isZan = false;
		try {
			Cursor cursor = databases
					.get(0)
					.openReadable()
					.query("zan_list", new String[] { "_deviceid", "_platform",
							"_videoid" },
							"_deviceid=? AND _platform=? AND _videoid=?",
							new String[] { AppInfo.getDeviceId(context),
									item.getPlatform().toString(), item.getVid() },
							null, null, null);
			// moveToNext is true when at least one row matches the device, platform and video id;
			// any exception during the query leaves the result false.
			isZan = cursor.moveToNext();
			cursor.close();
		} catch (Exception e) {
		}
		return isZan;
	}

	/**
	 * Moves the zan records of the second database into the first one.
	 */
	public final boolean migrateZanRecords() {
		// The syncing flag rejects a second call while a move is running; with fewer than two
		// helpers there is no source to move from.
		if (syncing || databases.size() <= 1)
			return false;
		// database1 holds helper 1, the source, and database2 holds helper 0, the target; both
		// must already contain zan_list.
		SQLiteDatabase database1 = databases.get(1).openReadable();
		SQLiteDatabase database2 = databases.get(0).openReadable();
		if (!AppCacheDir.tableExists(database1, "zan_list")
				|| !AppCacheDir.tableExists(database2, "zan_list"))
			return false;
		// The transaction covers only the source, so the deletes below are committed together,
		// while the writes to the target go through a separate handle.
		database1.beginTransaction();
		syncing = true;
		Cursor cursor = database1.query("zan_list", new String[] { "_id",
				"_deviceid", "_platform", "_videoid", "_date" }, null,
				null, null, null, null);
		try
		{
			if (null == cursor)
				return false;
			VideoItem item;
			long id;
			String deviceId;
			String date;
			while (cursor.moveToNext()) {
				item = new VideoItem();
				item.setPlatform(VideoPlatform.valueBy(cursor.getString(2)));
				item.setVid(cursor.getString(3));
				id = cursor.getLong(0);
				deviceId = cursor.getString(1);
				date = cursor.getString(4);
				SQLiteDatabase mdb = databases.get(0).getDatabase();
				ContentValues values = new ContentValues();
				// The target id is recomputed from the video id as in addZan, not copied from the
				// source _id, so a video zanned in both databases lands on one target row.
				values.put("_id",
						Numbers.isNumeric(item.getVid()) ? Long.parseLong(item.getVid())
								: Math.abs(item.getVid().hashCode()));
				values.put("_deviceid", deviceId);
				values.put("_platform", item.getPlatform().toString());
				values.put("_videoid", item.getVid());
				values.put("_date", date);
				boolean bSuccess = mdb.replace("zan_list", null, values) > 0;
				// A source row is removed only after its copy succeeded.
				if (bSuccess)
					database1.delete("zan_list", "_id=?", new String[] { String.valueOf(id) });
			}
			// If an exception skips this line, endTransaction rolls back every delete in the
			// source, while rows already copied stay in the target.
			database1.setTransactionSuccessful();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally {
			cursor.close();
			database1.endTransaction();
			// Clearing the flag in finally lets a later call run again after both success and
			// failure.
			syncing = false;
		}
		return false;
	}
}
