/*
 * Keeps the app's own video records in a local SQLite table, my_video_list, alongside the system
 * MediaStore video index, and keeps the two in step. initialize opens the primary database and,
 * when one exists, a secondary one. It copies a legacy videolist.db into the primary database
 * once, then passes the database list to ZanDatabaseManager. loadItems first moves secondary rows
 * into the primary database, then caches every usable row keyed by a hash of its lowercased path.
 * Callers then pair gallery videos with cached rows through matchItem and take the leftovers
 * through collectItems, so the expected order is initialize, loadItems, matchItem for each gallery
 * video, and finally collectItems.
 */
package com.rd.kx.videolist;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.rd.common.AppCacheDir;
import com.rd.common.Logger;
import com.rd.common.Numbers;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.database.MyVideoContentProvider;
import com.rd.gallery.GalleryVideo;
import com.rd.net.JsonResponse;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.kx.util.DebugState;
import com.rd.model.IVideoItemInfo;
import com.rd.model.VideoPlatform;
import com.rd.xpkuisdk.util.ErrorLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VideoListManager {
	private final String logTag = VideoListManager.class.getSimpleName();
	private String dbName = "kx.db";
	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static VideoListManager instance = null;
	private Context context;
	/**
	 * Filled by insertVideo and then extended and sent by saveToMediaStore, so saveToMediaStore
	 * must only run after insertVideo has rebuilt it.
	 */
	private ContentValues reusableValues;
	/**
	 * Helper for kx.db in the app database directory; nearly every read and write in this class
	 * goes through it.
	 */
	VideoDatabaseHelper primaryDb;
	/**
	 * Opened only when AppCacheDir reports a secondary copy of kx.db; its rows are moved into
	 * primaryDb by migrateData.
	 */
	VideoDatabaseHelper secondaryDb;
	/**
	 * Set while a migration is running so that a second sync call during that time does nothing.
	 */
	private boolean syncing;
	/**
	 * Keyed by Math.abs(path.toLowerCase().hashCode()). loadItems builds it, matchItem removes the
	 * entries it pairs, and collectItems empties it and sets it to null.
	 */
	private SparseArray<VideoItem> cachedItems;
	/**
	 * Index 0 is always primaryDb and index 1, when present, is secondaryDb; loadItems, sync and
	 * migrateData rely on that order.
	 */
	public ArrayList<VideoDatabaseHelper> dbList = new ArrayList<VideoDatabaseHelper>();

	private VideoListManager() {
	}

	public static VideoListManager getInstance() {
		if (instance == null) {
			instance = new VideoListManager();
		}
		return instance;
	}

	public final void initialize(Context context) {
		// Setup runs only while context or primaryDb is null, so repeated calls do nothing until
		// release sets primaryDb back to null.
		if (this.context == null || this.primaryDb == null) {
			this.context = context;
			// Cleared first so that setting up again after release does not keep helpers that are
			// already closed.
			this.dbList.clear();
			primaryDb = new VideoDatabaseHelper(context,
					AppCacheDir.getDbDir(), dbName);
			dbList.add(primaryDb);
			if (AppCacheDir.hasSecondaryDb(dbName)) {
				secondaryDb = new VideoDatabaseHelper(context,
						AppCacheDir.getSecondaryDbPath());
				dbList.add(secondaryDb);
			}
			// 导入旧版 videolist.db 中的记录（只做一次）
			if (!AppSettings.isReadOldVideoList()) {
				VideoListDbHelper mVideoListDbHelper = null;
				Cursor cursor = null;
				try {
					mVideoListDbHelper = new VideoListDbHelper(context,
							"videolist.db");
					SQLiteDatabase sqLiteDatabase = mVideoListDbHelper
							.getReadableDatabase();
					cursor = sqLiteDatabase.query("my_video_list",
							new String[] { "_id", "_edited", "_record" }, null,
							null, null, null, null);
					// Each legacy row is written with replace, so an existing primary row with the
					// same _id is dropped and re-created holding only _id, _edited and _record.
					if (cursor.moveToFirst()) {
						do {
							long id = cursor.getLong(0);
							boolean edited = cursor.getInt(1) == 1;
							boolean record = cursor.getInt(2) == 1;
							SQLiteDatabase db = primaryDb.getDatabase();
							ContentValues cv = new ContentValues(3);
							cv.put("_id", id);
							cv.put("_edited", edited);
							cv.put("_record", record);
							db.replace("my_video_list", null, cv);

						} while (cursor.moveToNext());
					}
				} finally {
					if (mVideoListDbHelper != null) {
						mVideoListDbHelper.close();
					}
					if (cursor != null) {
						cursor.close();
					}
				}
				// Reached only when the copy did not throw; an exception leaves the flag unset,
				// skips the Zan setup and escapes initialize, so the import is tried again on the
				// next call.
				AppSettings.markReadOldVideoList();
			}
			// The Zan manager gets the same list, including the secondary database when it exists.
			ZanDatabaseManager.getInstance().init(context, dbList);
		}
	}

	/**
	 * 保存到媒体库
	 *
	 * @return _id，失败时为 -1
	 */
	private long saveToMediaStore(VideoItem item, long size, boolean insert) {
		// Adds duration and file size to the values insertVideo has already put together.
		reusableValues.put("duration", item.getDuration());

		reusableValues.put(VideoColumns.SIZE, size);
		try {
			if (insert) {
				// Preset to -1 so that a null URI or a failed insert returns -1 to insertVideo.
				item.setId(-1);
				Uri uri = context.getContentResolver().insert(
						Video.Media.EXTERNAL_CONTENT_URI, reusableValues);
				if (uri != null) {
					// parseId reads the number at the end of the returned URI, so a URI ending in
					// /57 makes the id 57; the local row is then written with edited false and
					// record true.
					item.setId(android.content.ContentUris.parseId(uri));
					replaceRow(item, item.getId(), false, true);
					// The new-video broadcast is sent only on API level 14 and above.
					if (Build.VERSION.SDK_INT >= 14) {
						context.sendBroadcast(new Intent(
								android.hardware.Camera.ACTION_NEW_VIDEO, uri));
					}
				}
			} else if (item.getId() > 0) {
				// The update path finds the MediaStore row by the item's existing id; the file
				// path is logged only in debug builds.
				String logInfo = reusableValues.get(VideoColumns.DATA)
						.toString();
				if (DebugState.isDebug()) {
					Log.i(logTag, logInfo);
				}
				context.getContentResolver().update(
						Video.Media.EXTERNAL_CONTENT_URI, reusableValues,
						"_id=" + item.getId(), null);
			} else {
				// An id of 0 is neither an insert (id < 0) nor an update (id > 0), so it ends here
				// and returns -1.
				item.setId(-1);
			}
		} catch (Exception e) {
			// Exceptions are swallowed, and the caller gets whatever id the item holds at that
			// point: -1 if the insert threw, or the parsed id if a later step threw.
			e.printStackTrace();
		}
		return item.getId();
	}

	/**
	 * The string argument chooses how the local row is written after the MediaStore write. When it
	 * is non-null and not "0", the existing row is updated in place; otherwise replaceRow rewrites
	 * the whole row.
	 */
	public final long insertVideo(VideoItem item, String string) {
		long id;
		try {
			id = item.getId();

			// A fresh set of values is built on each call and shared with saveToMediaStore through
			// the field.
			reusableValues = new ContentValues(14);
			reusableValues.put(VideoColumns.TITLE, item.getTitleOrEmpty());
			reusableValues.put(VideoColumns.DISPLAY_NAME, item.getFileName());
			// DATE_TAKEN falls back to the current time when the item has no date.
			reusableValues.put(VideoColumns.DATE_TAKEN, item.getDate() == null ? System.currentTimeMillis() : item
					.getDate().getTime());
			reusableValues.put(VideoColumns.MIME_TYPE, "video/mp4");
			// A null or empty author is replaced by the default author string resource.
			String artist = item.getAuthor() == null || item.getAuthor().length() == 0 ? context
					.getString(ResIds.StringIds.default_author) : item.getAuthor();
			reusableValues.put(AudioColumns.ARTIST, artist);
			String tag = item.getLocationText() != null ? item.getLocationText() : "";
			reusableValues.put("tags", tag);
			reusableValues
					.put("longitude", item.getLongitude() > 0 ? item.getLongitude() : null);
			reusableValues.put("latitude", item.getLatitude() > 0 ? item.getLatitude() : null);
			reusableValues.put(VideoColumns.DATA, item.getPath());
			reusableValues.put("width", item.getWidth());
			reusableValues.put("height", item.getHeight());
			// Built from the same numbers, so a 1280 by 720 item gives "1280x720".
			reusableValues.put("resolution", Integer.toString(item.getWidth()) + "x"
					+ Integer.toString(item.getHeight()));
			File file = new File(item.getPath());
			// File.length() gives 0 for a missing file, so a missing path stores size 0 rather
			// than failing.
			long size = file.length();
			// A negative id means the video is not yet in MediaStore and needs an insert.
			boolean insert = item.getId() < 0;
			id = saveToMediaStore(item, size, insert);
			if (id != -1) {
				if (item.getId() > 0) {
					item.setId(id);
				}
				item.setEdited(true);
				// The update branch keeps the row's _record, _vid, _check and upload columns. The
				// replace branch resets _vid to "0" and _check to 0, and sets edited true.
				if (string != null && !"0".equals(string)) {
					long id2 = item.getId();
					SQLiteDatabase db = primaryDb.getDatabase();
					ContentValues cValues = new ContentValues();
					cValues.put("_id", id2);
					cValues.put("_edited", true);
					cValues.put("_title", item.getTitle("无标题"));
					cValues.put("_author", item.getAuthor());
					cValues.put("_author_head_icon", item.getHead());
					cValues.put("_location", item.getLocationText());
					// Requires a non-null date; a null date throws, is caught below, and the
					// method returns -1.
					cValues.put("_date", item.getDate().getTime());
					cValues.put("_duration", item.getDuration());
					cValues.put("_data_path", item.getPath());
					cValues.put("_width", item.getWidth());
					cValues.put("_height", item.getHeight());
					db.update("my_video_list", cValues, "_id = ?",
							new String[] { id2 + "" });
				} else {
					replaceRow(item, item.getId(), true, item.isRecorded());
				}
				id = item.getId();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.log(e.getMessage());
			// Any failure, including one in the database writes, makes the method return -1.
			id = -1;
		}
		return id;
	}

	/**
	 * 替换行
	 */
	private void replaceRow(VideoItem item, long nid, boolean edited,
			boolean record) {
		// replace deletes any row with the same _id before inserting, so columns not set here,
		// such as _video_platform and _upload_status, go back to their defaults.
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues cValues = new ContentValues();
		cValues.put("_id", nid);
		cValues.put("_edited", edited);
		cValues.put("_record", record);

		// A fresh row starts with _vid "0" and _check 0, the same check value that resetVideoInfo
		// writes.
		cValues.put("_vid", "0");
		cValues.put("_check", 0);

		cValues.put("_title", item.getTitleOrEmpty());
		cValues.put("_author", item.getAuthor());
		cValues.put("_author_head_icon", item.getHead());
		cValues.put("_location", item.getLocationText());
		// A numeric time string such as "1500000000000" is stored as that long. Otherwise the Date
		// is used, and it must then be non-null.
		if (!TextUtils.isEmpty(item.getTime())
				&& Numbers.isNumeric(item.getTime()))
			cValues.put("_date", Long.parseLong(item.getTime()));
		else
			cValues.put("_date", item.getDate().getTime());
		cValues.put("_duration", item.getDuration());
		cValues.put("_data_path", item.getPath());
		cValues.put("_width", item.getWidth());
		cValues.put("_height", item.getHeight());
		long rId = db.replace("my_video_list", null, cValues);
		Logger.log("replaceMyVideoData...re", rId + "......");
	}

	/**
	 * The status string is stored as given; loadItems later reads it as JSON and takes the file id
	 * from its uploadFileid key.
	 */
	public final void updateUploadStatus(long nid, String uploadStatus) {
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues cv = new ContentValues(2);
		cv.put("_upload_status", uploadStatus);
		db.update("my_video_list", cv, "_id=?", new String[] { String.valueOf(nid) });
		Logger.log("VideoListHandle", "update vid-nid:" + nid + ",UploadStatus:"
				+ uploadStatus);
	}

	public final void loadItems() {
		VideoItem item;
		// Runs the secondary-to-primary migration on this thread first, so migrated rows appear in
		// the cache built below.
		sync(false);
		// The cache is replaced on every call even if the query later fails.
		cachedItems = new SparseArray<VideoItem>();
		if (dbList == null || dbList.size() == 0)
			return;
		SQLiteDatabase db = dbList.get(0).getDatabase();
		Cursor cursor = null;
		try {
			cursor = db
					.query("my_video_list",
							new String[] { "_id", "_edited", "_record",
									"_check", "_vid", "_location", "_video_platform",
									"_author_head_icon", "_title",
									"_author", "_data_path", "_date",
									"_duration", "_width", "_height", "_upload_status" }, null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					item = new VideoItem();
					item.setEdited(cursor.getInt(1) == 1);
					item.setRecorded(cursor.getInt(2) == 1);
					item.marked = false;
					item.setId(cursor.getLong(0));
					item.setCheck(cursor.getInt(3));
					item.setAuthor(cursor.getString(9));
					item.setTitleLocal(cursor.getString(8));
					item.setVid(cursor.getString(4));
					item.setLocation(cursor.getString(5));
					item.setPlatform(VideoPlatform.valueOf(cursor.getInt(6)));
					item.setHead(cursor.getString(7));
					item.setPath(cursor.getString(10));
					item.setDate(new Date(cursor.getLong(11)));
					item.setTime(cursor.getString(11));
					item.setDuration(cursor.getLong(12));
					// Rows whose _date is empty, non-positive or non-numeric are deleted from the
					// table and left out of the cache.
					if (TextUtils.isEmpty(item.getTime()) || Long.parseLong(item.getTime()) <= 0 || !Numbers.isNumeric(item.getTime())) {
						deleteRow(item.getId());
						continue;
					}
					item.setWidth(cursor.getInt(13));
					item.setHeight(cursor.getInt(14));
					item.setUploadStatus(cursor.getString(15));
					String uploadStatus = item.getUploadStatus();
					// When the status has no uploadFileid key, or no status is stored, the file id
					// becomes an empty string.
					if(!TextUtils.isEmpty(uploadStatus)){
						JsonResponse jsonHelper = new JsonResponse(uploadStatus);
						if(jsonHelper.has("uploadFileid")){
							item.setFid(jsonHelper.getString("uploadFileid"));
						}else {
							item.setFid("");
						}
					} else {
						item.setFid("");
					}
					// Only rows whose file exists or could be found under another storage root are
					// cached. The key is the same formula matchItem uses, so "/A/B.mp4" and
					// "/a/b.mp4" share a key.
					if (resolveItemPath(item))
						cachedItems.append(Math.abs(item.getPath().toLowerCase()
								.hashCode()), item);
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, and rows cached before it stay in the cache.
			Log.w(logTag, "my_video_list_query " + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * 文件不存在或为空时，尝试在其他存储目录下找到同一文件并更新路径，找不到则删除记录
	 */
	private boolean resolveItemPath(VideoItem info) {
		// Returns true at once when the file exists and is non-empty. Otherwise it tries the same
		// relative path under another storage root, and deletes the row when that also fails.
		if (info != null && info.getPath() != null) {
			boolean updated;
			File file = new File(info.getPath());
			if (!file.exists() || file.length() == 0) {
				// A file that exists but is empty is removed from disk before looking elsewhere.
				if(file.exists() && file.length() == 0)
					file.delete();
				// Splits the path at the length of the current root. With root "/sd0" and path
				// "/sd0/kx/a.mp4", the old part is "/sd0/" and the new part is "kx/a.mp4"; a path
				// shorter than the root makes substring throw.
				int prefixLen = AppCacheDir.getRootPath().length();
				String cachePathOld = info.getPath().substring(0, prefixLen);
				String cachePathNew = info.getPath().substring(prefixLen);
				if (!cachePathOld.endsWith("/"))
					cachePathOld += "/";
				if (cachePathNew.startsWith("/"))
					cachePathNew = cachePathNew.substring(1);
				// Only the first storage root that differs from the old prefix is tried.
				for (String string : AppCacheDir.getStorageRoots()) {
					if (!string.endsWith("/"))
						string += "/";
					if (!cachePathOld.equals(string)) {
						file = new File(string, cachePathNew);
						break;
					}
				}
				if (!file.exists() || file.length() == 0) {
					deleteRow(info.getId());
					updated = false;
				} else {
					// The item's path changes only when the database update touched at least one
					// row.
					updated = updateVideoPath(info.getId(), file.getAbsolutePath());
					if (updated)
						info.setPath(file.getAbsolutePath());
				}
			} else
				updated = true;
			return updated;
		}
		return false;
	}

	private boolean updateVideoPath(long nid, String path) {
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues cv = new ContentValues();
		cv.put("_data_path", path);
		// True when at least one row with that _id was changed.
		boolean updated = db.update("my_video_list", cv, "_id=?",
				new String[] { String.valueOf(nid) }) > 0;
		db.close();
		Logger.log("VideoListHandle", "update vid-nid:" + nid + ",path:" + path);
		return updated;
	}

	public final VideoItem matchItem(GalleryVideo item) {
		VideoItem myVideoItem = null;
		if (cachedItems != null) {
			// Uses the same key formula as loadItems, so a gallery path differing only in case
			// still matches.
			myVideoItem = cachedItems.get(Math.abs(item.getPath().toLowerCase()
					.hashCode()));
			if (myVideoItem != null) {
				myVideoItem.marked = true;
				if (myVideoItem.getId() != item.getId())// 数据库记录id和媒体库id不一致
				{
					long nid = item.getId();
					long pid = myVideoItem.getId();
					SQLiteDatabase db = primaryDb.getDatabase();
					ContentValues values = new ContentValues();
					// The local row's _id is rewritten to the MediaStore id; the in-memory id
					// follows only if that update did not throw.
					values.put("_id", nid);
					try {
						db.update("my_video_list", values, "_id=?",
								new String[] { String.valueOf(pid) });
						myVideoItem.setId(item.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					db.close();
				}
				myVideoItem.setSource(item);
				// Matched entries leave the cache, so collectItems only sees rows that no gallery
				// video claimed.
				cachedItems.remove(Math.abs(item.getPath().toLowerCase().hashCode()));
			}
		}
		return myVideoItem;
	}

	public final void collectItems(boolean my, ArrayList<IVideoItemInfo> list) {
		// Nothing happens unless my is true and loadItems has built the cache since the last
		// collect.
		if (my && list != null && cachedItems != null) {
			for (int i = 0; i < cachedItems.size(); i++) {
				VideoItem info = cachedItems.valueAt(i);
				// Rows whose file still exists are returned; rows whose file is gone and that were
				// never marked are deleted from the primary table.
				if (new File(info.getPath()).exists())
					list.add(info);
				else if (!info.marked) {
					long _id = info.getId();
					primaryDb.getDatabase().delete("my_video_list", "_id=" + _id, null);
				}
			}
			if (list.size() > 1)
				Collections.sort(list, new Comparator() {
					@Override
					public int compare(Object arg0, Object arg1) {
						IVideoItemInfo i1 = (IVideoItemInfo) arg0;
						IVideoItemInfo i2 = (IVideoItemInfo) arg1;
						return i2.getTime().compareTo(i1.getTime());
					}
				});
			// After this, matchItem returns null until loadItems builds the cache again.
			cachedItems.clear();
			cachedItems = null;
		}
	}

	public final void release() {
		// Both helpers are closed and set to null, so the next initialize call rebuilds them;
		// context is kept.
		if (primaryDb != null) {
			primaryDb.closeDatabase();
			primaryDb = null;
		}
		if (secondaryDb != null) {
			secondaryDb.closeDatabase();
			secondaryDb = null;
		}
		if (dbList != null)
			dbList.clear();
		if (reusableValues != null) {
			reusableValues.clear();
			reusableValues = null;
		}
	}

	public final boolean deleteVideo(VideoItem item) {
		Log.e("...", item.getId() + "..." + item.getPath());
		// Only positive ids are acted on. For those, the MediaStore row, the local row and the
		// file are removed, but the method returns true in every case.
		if (item.getId() > 0) {
			context.getContentResolver().delete(
					Video.Media.EXTERNAL_CONTENT_URI, "_id=" + item.getId(),
					null);
			deleteRow(item.getId());
			try {
				File f = new File(item.getPath());
				if (f.exists())
					f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	public final void updateItem(VideoItem item, long nid, boolean newItem,
			String path) {

		// With newItem true, the row for nid is written in full and MediaStore's date for nid is
		// updated. Otherwise only the vid, title, head icon, location, platform and check columns
		// change.
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues cValues = new ContentValues();
		cValues.put("_vid", item.getVid());
		cValues.put("_title", item.getTitle("无标题"));
		cValues.put("_author_head_icon", item.getHead());
		cValues.put("_location", item.getLocation(""));
		if (item.getPlatform() != null) {
			// The platform is stored as its ordinal, which loadItems turns back with
			// VideoPlatform.valueOf(int).
			cValues.put("_video_platform", item.getPlatform().ordinal());
		}
		cValues.put("_check", item.getCheck());
		long rowId = -1;
		if (newItem) {
			cValues.put("_id", nid);
			cValues.put("_edited", 1);
			cValues.put("_author", item.getAuthor());
			cValues.put("_data_path", path);
			cValues.put(
					"_date",
					item.getDate() == null ? System.currentTimeMillis() : item
							.getDate().getTime());
			cValues.put("_duration", item.getDuration());
			cValues.put("_record", item.isRecorded() ? 1 : 0);
			try {
				rowId = db.replace("my_video_list", null, cValues);
				if (rowId > 0) {
					// The content provider is told about the save only when replace returned a row
					// id.
					MyVideoContentProvider.getInstance().onVideoSaved(item.getPath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ContentValues cVideos = new ContentValues(1);
			cVideos.put(
					VideoColumns.DATE_TAKEN,
					item.getDate() == null ? System.currentTimeMillis() : item
							.getDate().getTime());
			context.getContentResolver().update(
					Video.Media.EXTERNAL_CONTENT_URI, cVideos, "_id=" + nid,
					null);
		} else {
			try {
				rowId = db.update("my_video_list", cValues, "_id = ?",
						new String[] { Long.toString(nid) });
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// In the update branch rowId holds the number of changed rows, so in both branches a value
		// above zero means the row was written.
		if (rowId > 0)
			AppSettings.setNewLocalVideo(true);
	}

	public final void markCheckedByVid(VideoPlatform platform, String vId) {
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues cv = new ContentValues();
		// Check value 2 is applied to every row with this vid and platform ordinal; markUploading
		// uses 1 and resets use 0.
		cv.put("_check", 2);
		if (String.valueOf(platform.ordinal()) != null) {
			db.update("my_video_list", cv, "_vid=? AND _video_platform=?",
					new String[] { vId, String.valueOf(platform.ordinal()) });
		} else {
			db.update("my_video_list", cv, "_vid=?",
					new String[] { vId });
		}
		db.close();
		Logger.log("VideoListHandle", "update vid-vId:" + vId);
	}

	public final void updateAuthor(long nid, String name, String headUrl) {
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues values = new ContentValues(2);
		values.put("_author", name);
		// Both author name and head icon URL are overwritten together, so passing null for one
		// clears it.
		values.put("_author_head_icon", headUrl);
		db.update("my_video_list", values, "_id=?",
				new String[] { String.valueOf(nid) });
		Logger.log("VideoListHandle", "update author name id:" + nid);
	}

	/**
	 * 开始上传
	 */
	public final void markUploading(String nid, String uploadStatus) {
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues cv = new ContentValues();
		// Marks the row as uploading with check value 1; the id arrives as a string and is bound
		// as is.
		cv.put("_check", 1);
		cv.put("_upload_status", uploadStatus);
		db.update("my_video_list", cv, "_id=?", new String[] { nid });
	}

	public final void updateVidPlatform(long nid, String videoId, VideoPlatform videoPlatform) {
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues cv = new ContentValues(2);
		cv.put("_vid", videoId);
		// Stored as the ordinal, matching how updateItem writes the platform.
		cv.put("_video_platform", videoPlatform.ordinal());
		db.update("my_video_list", cv, "_id=?",
				new String[] { String.valueOf(nid) });
		Logger.log("VideoListHandle", "update vid-nid:" + nid + "vid:" + videoId + ",platform:"
				+ videoPlatform.toString());
	}

	private void deleteRow(long nid) {
		SQLiteDatabase db = primaryDb.getDatabase();
		// Only exactly one deleted row is logged as success; zero rows is logged as a failure.
		int delRows = db.delete("my_video_list", "_id=?", new String[] { String.valueOf(nid) });
		if (delRows == 1)
			Logger.log("deleteID", "db delete id ok");
		else
			Log.e("delete ID", "db delete id failed");
	}

	public final boolean resetVideoInfo(IVideoItemInfo item) {
		boolean ok;
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues cv = new ContentValues(2);
		cv.put("_vid", "");
		cv.put("_check", 0);
		cv.put("_video_platform", 0);
		cv.put("_upload_status", "");
		// Returns true only when exactly one row was reset; the in-memory item is reset whatever
		// the result.
		ok = db.update("my_video_list", cv, "_id=?",
				new String[] { String.valueOf(item.getId()) }) == 1;
		item.setFid("");
		item.setVid("");
		item.setCheck(0);
		item.setPlatform(VideoPlatform.WOLE);
		return ok;
	}

	public final void updateLocation(long nid, String location) {
		SQLiteDatabase db = primaryDb.getDatabase();
		ContentValues cv = new ContentValues(2);
		cv.put("_location", location);
		db.update("my_video_list", cv, "_id=?",
				new String[] { String.valueOf(nid) });
		Logger.log("VideoListHandle", "update vid-nid:" + nid + ",location:"
				+ location);
	}

	public final ArrayList<String> getDataPaths() {
		SQLiteDatabase db = primaryDb.getDatabase();
		// Returns the non-empty _data_path values of all rows, and null only when the query gives
		// no cursor.
		Cursor cursor = db.query("my_video_list", new String[] { "_data_path" },
				null, null, null, null, null);
		ArrayList<String> paths = null;
		if (cursor != null) {
			paths = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String item = cursor.getString(0);
				if (!TextUtils.isEmpty(item))
					paths.add(item);
			}
			cursor.close();
		}
		db.close();
		return paths;
	}

	public final void sync(boolean b) {
		// Works only when a secondary database is open and no migration is already running.
		if (!syncing && dbList.size() > 1) {
			syncing = true;
			if (b) {
				// The background path also migrates Zan records before the video rows; the other
				// path runs only migrateData, on the caller's thread.
				BackgroundTask.execute(new Runnable() {
					@Override
					public void run() {
						ZanDatabaseManager.getInstance().migrateZanRecords();
						migrateData();
						syncing = false;
					}
				});
			} else {
				migrateData();
				syncing = false;
			}

		}
	}

	/**
	 * 将第二个数据库中的记录迁移到主数据库，迁移成功的记录从第二个数据库删除
	 */
	private void migrateData() {
		SQLiteDatabase db2 = dbList.get(1).getDatabase();
		SQLiteDatabase db1 = dbList.get(0).getDatabase();
		// Migration is skipped unless both databases already have the table.
		if (AppCacheDir.tableExists(db2, "my_video_list")
				&& AppCacheDir.tableExists(db1, "my_video_list")) {
			// The transaction covers only the secondary database, so its deletes are committed
			// together, while writes into the primary database are not part of it.
			db2.beginTransaction();
			Cursor cursor = db2.query("my_video_list", new String[] { "_id",
					"_edited", "_record", "_check", "_vid", "_location", "_video_platform",
					"_author_head_icon", "_title", "_author", "_data_path",
					"_date", "_duration", "_width", "_height", "_upload_status" }, null, null, null, null, "_id DESC");
			try {
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						VideoItem item = new VideoItem();
						item.setEdited(cursor.getInt(1) == 1);
						item.setRecorded(cursor.getInt(2) == 1);
						item.setId(cursor.getLong(0));
						final long id = item.getId();
						item.setCheck(cursor.getInt(3));
						item.setAuthor(cursor.getString(9));
						item.setTitleLocal(cursor.getString(8));
						item.setVid(cursor.getString(4));
						item.setLocation(cursor.getString(5));
						item.setPlatform(VideoPlatform.valueOf(cursor
								.getInt(6)));
						item.setHead(cursor.getString(7));
						item.setPath(cursor.getString(10));
						item.setVideoUrl(item.getPath());
						item.setDate(new Date(cursor.getLong(11)));
						item.setTime(cursor.getString(11));
						item.setDuration(cursor.getLong(12));
						item.setWidth(cursor.getInt(13));
						item.setHeight(cursor.getInt(14));
						item.setUploadStatus(cursor.getString(15));
						SQLiteDatabase db = primaryDb.getDatabase();
						ContentValues cv = new ContentValues();
						cv.put("_id", item.getId());
						cv.put("_edited", item.isEdited());
						cv.put("_record", item.isRecorded());
						cv.put("_vid", item.getVid());
						cv.put("_check", item.getCheck());
						cv.put("_title", item.getTitleOrEmpty());
						cv.put("_author", item.getAuthor());
						cv.put("_author_head_icon", item.getHead());
						cv.put("_location", item.getLocationText());
						cv.put("_video_platform", item.getPlatform()
								.ordinal());
						// _date is copied as the original string value of the column.
						cv.put("_date", item.getTime());
						cv.put("_duration", item.getDuration());
						cv.put("_data_path", item.getPath());
						cv.put("_width", item.getWidth());
						cv.put("_height", item.getHeight());
						cv.put("_upload_status", item.getUploadStatus());
						long rowId = db.replace("my_video_list", null, cv);
						// A secondary row is deleted only after its replacement into the primary
						// database returned a row id.
						if (rowId > 0)
							db2.delete("my_video_list", "_id=?",
									new String[] { String.valueOf(id) });
					}
				}
				db2.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
				db2.endTransaction();
			}
		}
	}

	/**
	 * Opens the legacy database at version 1 with three columns. On a device that never had the
	 * file, onCreate makes an empty table, so the one-time import copies nothing.
	 */
	private final class VideoListDbHelper extends SQLiteOpenHelper {
		public VideoListDbHelper(Context context, String name) {
			super(context, name, null, 1);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE my_video_list (_id INTEGER PRIMARY KEY,_edited INTEGER,_record INTEGER)";
			db.execSQL(sql);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// An upgrade drops the table and recreates it empty, discarding its rows.
			db.execSQL("DROP TABLE IF EXISTS my_video_list");
			String sql = "CREATE TABLE my_video_list (_id INTEGER PRIMARY KEY,_edited INTEGER,_record INTEGER)";
			db.execSQL(sql);
		}
	}
}
