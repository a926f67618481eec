package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;

import com.rd.common.AppCacheDir;
import com.rd.gallery.GalleryImageList;
import com.rd.gallery.GalleryVideo;
import com.rd.gallery.ImageManager;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.videolist.VideoDatabaseHelper;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.videolist.ZanDatabaseManager;
import com.rd.model.IVideoItemInfo;
import com.rd.model.VideoPlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video database: VideoListManager over kx.db (VideoDatabaseHelper, schema 12) and the likes (ZanDatabaseManager). */
@RunWith(RobolectricTestRunner.class)
public class VideoDatabaseTest {

	private Application app;
	private VideoListManager videos;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		LocalMedia.install();
		// the app's folder outlives a test: an earlier test's list is gone before this one
		VideoListManager.getInstance().release();
		db().delete();
		videos = VideoListManager.getInstance();
	}

	private SQLiteDatabase primary() {
		// Index 0 of dbList is the database that tests query directly; in the likes test a second
		// entry, on the card, comes after it.
		return videos.dbList.get(0).getDatabase();
	}

	private static File db() {
		return new File(AppCacheDir.getDbDir(), "kx.db");
	}

	private static Set<String> columns(SQLiteDatabase db, String table) {
		Set<String> names = new HashSet<String>();
		// SQLite answers table_info with one row per column, and index 1 of each row is the
		// column's name; the table name is pasted in, so only constant names are passed.
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (cursor.moveToNext()) {
			names.add(cursor.getString(1));
		}
		cursor.close();
		return names;
	}

	/**
	 * Every column that schema 12 must hold; assertSchema12 checks only that each is present, so
	 * extra columns would still pass.
	 */
	private static final String[] V12 = { "_id", "_edited", "_record", "_vid", "_check", "_title", "_author",
			"_author_head_icon", "_location", "_video_snapshot_times", "_video_platform", "_date", "_duration", "_data_path",
			"_width", "_height", "_upload_status" };

	private static void assertSchema12(SQLiteDatabase db) {
		assertEquals(12, db.getVersion());
		Set<String> names = columns(db, "my_video_list");
		for (String column : V12) {
			assertTrue(column + " in " + names, names.contains(column));
		}
		for (String table : new String[] { "zan_list", "external_music_list", "external_ttf_list" }) {
			assertTrue(table, AppCacheDir.tableExists(db, table));
		}
	}

	/**
	 * Builds an unsaved item (id -1) over a real file, marked as recorded, with a 2000 ms duration
	 * and a 64x36 size; taken sets its date, which orders the list, so a larger value lists first.
	 */
	private VideoItem recorded(String name, long taken) throws Exception {
		File file = LocalMedia.video(name, 2, 0x3366CC);
		VideoItem item = new VideoItem();
		item.setId(-1);
		item.setPath(file.getAbsolutePath());
		item.setTitleLocal("标题" + name);
		item.setAuthor("小秀");
		item.setDuration(2000);
		item.setWidth(64);
		item.setHeight(36);
		item.setDate(new Date(taken));
		item.setRecorded(true);
		return item;
	}

	/** The media store's videos matched with the list, as the me tab and the library read them; the unmatched ones added. */
	private ArrayList<IVideoItemInfo> scan() {
		videos.loadItems();
		ArrayList<IVideoItemInfo> found = new ArrayList<IVideoItemInfo>();
		GalleryImageList list = ImageManager.makeImageList(app.getContentResolver(), ImageManager.createParam());
		for (int i = 0; i < list.getCount(); i++) {
			// matchItem returns null for a store entry it has no row for; only non-null matches
			// are kept.
			VideoItem item = videos.matchItem((GalleryVideo) list.getImageAt(i));
			if (item != null) {
				found.add(item);
			}
		}
		list.close();
		// collectItems runs after the store's list is closed and gets the matched items to
		// complete.
		videos.collectItems(true, found);
		return found;
	}

	@Test
	public void aNewDatabaseIsSchema12AndAnOldOneIsUpgraded() {
		File file = db();
		// Builds a version-1 file by hand with three columns and one row (id 7, edited 1);
		// initialize must upgrade it in place to version 12.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE my_video_list (_id INTEGER PRIMARY KEY,_edited INTEGER,_record INTEGER )");
		old.execSQL("INSERT INTO my_video_list VALUES (7, 1, 0)");
		old.setVersion(1);
		old.close();
		videos.initialize(app);
		SQLiteDatabase upgraded = primary();
		assertSchema12(upgraded);
		Cursor row = upgraded.rawQuery("SELECT _edited, _check, _vid FROM my_video_list WHERE _id=7", null);
		assertTrue(row.moveToFirst());
		assertEquals(1, row.getInt(0));
		// The _check column was added by the upgrade, and the old row reads 0 there; _edited keeps
		// its old value of 1.
		assertEquals(0, row.getInt(1));
		row.close();

		videos.release();
		// The delete succeeding shows the released manager left a file; the fresh initialize must
		// then create schema 12 directly.
		assertTrue(file.delete());
		videos.initialize(app);
		assertSchema12(primary());
	}

	@Test
	public void videosAreInsertedMatchedUpdatedAndDeleted() throws Exception {
		videos.initialize(app);
		VideoItem first = recorded("first.mp4", 1000000L);
		// insertVideo writes the media store row and returns the store's id; the list row and the
		// new-video broadcast both use that same id.
		long id = videos.insertVideo(first, "0");
		assertTrue(id > 0);
		assertTrue(LocalMedia.row(id).contains("_data=" + first.getPath()));
		assertTrue(LocalMedia.row(id).contains("title=标题first.mp4"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Camera.ACTION_NEW_VIDEO.equals(i.getAction())
				&& i.getData().equals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id))));
		VideoItem second = recorded("second.mp4", 2000000L);
		videos.insertVideo(second, "0");

		// a row whose file is gone is dropped; the store's rows are matched to the list's, newest first
		VideoItem gone = recorded("gone.mp4", 3000000L);
		videos.insertVideo(gone, "0");
		new File(gone.getPath()).delete();
		// Three items were inserted and one file removed, so two are listed. second (taken
		// 2000000) sorts ahead of first (1000000), and count() shows the gone row left the table
		// as well.
		ArrayList<IVideoItemInfo> listed = scan();
		assertEquals(2, listed.size());
		assertEquals(second.getPath(), ((VideoItem) listed.get(0)).getPath());
		assertEquals("标题first.mp4", listed.get(1).getTitle(""));
		assertTrue(((VideoItem) listed.get(1)).isEdited());
		assertEquals(2, count());

		// a row whose media store id changed is moved to the new id
		primary().execSQL("UPDATE my_video_list SET _id=99 WHERE _id=" + id);
		// After the row's _id was changed to 99, the scan puts it back under the store's id, so
		// exactly one row has the original id again.
		scan();
		assertEquals(1, count("_id=" + id));

		// upload marks: uploading with its file id, then published, then reset
		videos.markUploading(Long.toString(id), "{\"uploadFileid\":\"f2001\"}");
		videos.updateVidPlatform(id, "v2001", VideoPlatform.YOUKU);
		VideoItem mine = find(scan(), id);
		assertEquals("f2001", mine.getFid());
		assertEquals(1, mine.getCheck());
		assertEquals("v2001", mine.getVid());
		assertEquals(VideoPlatform.YOUKU, mine.getPlatform());
		videos.markCheckedByVid(VideoPlatform.YOUKU, "v2001");
		assertEquals(2, find(scan(), id).getCheck());
		assertTrue(videos.resetVideoInfo(mine));
		mine = find(scan(), id);
		assertEquals(0, mine.getCheck());
		assertEquals("", mine.getFid());

		videos.updateAuthor(id, "晨曦", "http://video.example/head.png");
		videos.updateLocation(id, "杭州");
		mine = find(scan(), id);
		assertEquals("晨曦", mine.getAuthor());
		assertEquals("杭州", mine.getLocationText());
		mine.setTitleLocal("新标题");
		// The flag is cleared first, so the true value read back from default_preferences can only
		// come from updateItem.
		AppSettings.setNewLocalVideo(false);
		videos.updateItem(mine, id, false, mine.getPath());
		assertTrue(app.getSharedPreferences("default_preferences", 0).getBoolean("newLocalVideo", false));
		assertEquals("新标题", find(scan(), id).getTitle(""));
		assertTrue(videos.getDataPaths().contains(first.getPath()));

		// One deleteVideo removes the store row, the file on disk and the list row.
		assertTrue(videos.deleteVideo(find(scan(), id)));
		assertNull(LocalMedia.row(id));
		assertFalse(new File(first.getPath()).exists());
		assertEquals(0, count("_id=" + id));
	}

	private VideoItem find(ArrayList<IVideoItemInfo> list, long id) {
		for (IVideoItemInfo item : list) {
			if (item.getId() == id) {
				return (VideoItem) item;
			}
		}
		throw new AssertionError("no video " + id + " in " + list);
	}

	private int count() {
		return count(null);
	}

	private int count(String where) {
		Cursor cursor = primary().rawQuery(
				"SELECT count(*) FROM my_video_list" + (where == null ? "" : " WHERE " + where), null);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		return n;
	}

	@Test
	public void theLegacyListIsImportedOnce() {
		// The legacy list is a separate videolist.db in the app's database folder, with two
		// version-1 rows; initialize copies both into kx.db and sets the read-once flag.
		SQLiteDatabase legacy = app.openOrCreateDatabase("videolist.db", 0, null);
		legacy.execSQL("CREATE TABLE my_video_list (_id INTEGER PRIMARY KEY,_edited INTEGER,_record INTEGER)");
		legacy.execSQL("INSERT INTO my_video_list VALUES (5, 1, 0)");
		legacy.execSQL("INSERT INTO my_video_list VALUES (6, 0, 1)");
		legacy.setVersion(1);
		legacy.close();
		videos.initialize(app);
		assertEquals(2, count());
		assertEquals(1, count("_id=6 AND _record=1"));
		assertTrue(AppSettings.isReadOldVideoList());

		primary().delete("my_video_list", null, null);
		videos.release();
		videos.initialize(app);
		// The legacy file is still in place, so a count of 0 after re-initializing shows the
		// import is not repeated once the flag is set.
		assertEquals(0, count());
	}

	@Test
	public void likesAreKeptPerDeviceAndMovedFromTheSecondDatabase() throws Exception {
		// a memory card that holds the folder of an earlier install, with a like of its own
		File card = new File(app.getExternalFilesDir(null).getAbsolutePath().replaceFirst("/Android/data/.*", ""));
		// The card's root is the external files path with its /Android/data/... tail cut off; a
		// helper opened on this folder creates its tables there.
		File cardDb = new File(card, "17Rd/kx/db");
		cardDb.mkdirs();
		VideoDatabaseHelper earlier = new VideoDatabaseHelper(app, cardDb.getAbsolutePath());
		earlier.getDatabase().execSQL(
				"INSERT INTO zan_list VALUES (1002, 'other-device', 'YOUKU', '1002', '5')");
		File kept = LocalMedia.video("card.mp4", 2, 0x00FF00);
		earlier.getDatabase().execSQL("INSERT INTO my_video_list (_id, _edited, _record, _date, _data_path) VALUES (8, 1, 1, 9, ?)",
				new Object[] { kept.getAbsolutePath() });
		earlier.close();

		videos.initialize(app);
		// initialize picks up the card's database as a second entry next to kx.db.
		assertEquals(2, videos.dbList.size());
		ZanDatabaseManager likes = ZanDatabaseManager.getInstance();
		VideoItem video = new VideoItem();
		video.setVid("f1001");
		video.setPlatform(VideoPlatform.IQIYI);
		assertFalse(likes.isZanned(video));
		assertTrue(likes.addZan(video));
		assertTrue(likes.isZanned(video));
		video.setPlatform(VideoPlatform.YOUKU);
		// A like is keyed by both video id and platform: the same vid on another platform counts
		// as not liked.
		assertFalse(likes.isZanned(video));

		// Migration copies the card's like, with its own device id, into the primary database and
		// empties the card's zan_list; a new helper is opened to read the card, since the earlier
		// one was closed.
		assertTrue(likes.migrateZanRecords());
		Cursor moved = primary().rawQuery("SELECT _deviceid, _videoid FROM zan_list WHERE _id=1002", null);
		assertTrue(moved.moveToFirst());
		assertEquals("other-device", moved.getString(0));
		moved.close();
		assertEquals(0, new VideoDatabaseHelper(app, cardDb.getAbsolutePath()).getDatabase()
				.rawQuery("SELECT * FROM zan_list", null).getCount());

		// the videos' rows move over with the next load
		videos.loadItems();
		assertEquals(1, count("_id=8"));
		assertEquals(0, new VideoDatabaseHelper(app, cardDb.getAbsolutePath()).getDatabase()
				.rawQuery("SELECT * FROM my_video_list", null).getCount());
	}
}
