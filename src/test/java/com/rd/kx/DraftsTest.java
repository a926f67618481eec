/*
 * Fills the drafts database with three rows before each test, then checks how DraftsActivity
 * lists, opens and deletes them, and that VideoPickerActivity inflates a layout. setUp makes a
 * real video and GIF, gives the video a frame for its thumbnail, and lets DraftManager create the
 * database. It then replaces every row of draft_list by plain SQL. The third row points at a file
 * that does not exist, and only two rows are listed, the GIF with the later date first.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.common.AppCacheDir;
import com.rd.kx.manager.DraftManager;
import com.rd.kx.modal.VideoShareHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubhost.Host;

/** Drafts (DraftsActivity, from its own intent) and the video picker's screen (VideoPickerActivity). */
@RunWith(RobolectricTestRunner.class)
public class DraftsTest {

	/**
	 * Kept to compare the paths sent to the share screen and to check that deleting a draft
	 * removes its file.
	 */
	private File video, gif;

	/** Drafts kept by the app before: a video, a GIF, and one whose file is gone. */
	@Before
	public void setUp() throws Exception {
		LocalMedia.install();
		File dir = new File(Environment.getExternalStorageDirectory(), "17Rd/drafts");
		dir.mkdirs();
		video = LocalMedia.video("trip.mp4", 2, 0x2196F3);
		gif = new File(dir, "smile.gif");
		// A 40 by 40 picture half filled is written as a GIF, so the GIF draft has a readable
		// file.
		java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
		picture.getGraphics().fillRect(0, 0, 20, 40);
		javax.imageio.ImageIO.write(picture, "gif", gif);
		Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
		frame.eraseColor(0xFF2196F3);
		// Registers a 64 by 36 frame at time 0 for the video's path, so the video row can get a
		// thumbnail.
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getAbsolutePath()), 0, frame);
		// Called so that drafts.db and its table exist, because openDatabase with flags 0 opens
		// read-write and does not create the file.
		DraftManager.getInstance().getCount();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppCacheDir.getDbDir(), "drafts.db").getPath(), null, 0);
		db.delete("draft_list", null, null);
		// Dates in ms are 1000000, 2000000 and 3000000; the list shows the GIF (2000000) first
		// because the third row is left out.
		db.execSQL("INSERT INTO draft_list (_title, _type, _path, _date) VALUES ('旅行', 0, ?, 1000000)",
				new Object[] { video.getPath() });
		db.execSQL("INSERT INTO draft_list (_title, _type, _path, _date) VALUES ('笑脸', 1, ?, 2000000)",
				new Object[] { gif.getPath() });
		db.execSQL("INSERT INTO draft_list (_title, _type, _path, _date) VALUES ('丢失', 0, '/gone.mp4', 3000000)");
		db.close();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Either a plain bitmap or a transition drawable counts as a loaded thumbnail.
	 */
	private static boolean hasPicture(View row) {
		ImageView thumbnail = (ImageView) row.findViewById(R.id.ivThumbnail);
		return thumbnail.getDrawable() instanceof BitmapDrawable
				|| thumbnail.getDrawable() instanceof android.graphics.drawable.TransitionDrawable;
	}

	@Test
	public void draftsAreListedOpenedAndDeleted() {
		DraftsActivity drafts = Host.start(DraftsActivity.class, new Intent());
		ListView list = (ListView) drafts.findViewById(R.id.lvDrafts);
		assertEquals(2, list.getAdapter().getCount());
		// The expected date text formats the GIF row's 2000000 ms in the default locale and time
		// zone.
		String day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(2000000));
		View first = row(list, 0);
		assertEquals("笑脸", ((TextView) first.findViewById(R.id.tvDraftItemTitle)).getText().toString());
		assertEquals("GIF草稿 " + day, ((TextView) first.findViewById(R.id.tvDraftItemDate)).getText().toString());
		assertTrue(((TextView) row(list, 1).findViewById(R.id.tvDraftItemDate)).getText().toString().startsWith("视频草稿 "));
		// The rows are built once and kept, so the wait checks the same views while their
		// thumbnails load.
		View[] rows = { row(list, 0), row(list, 1) };
		Host.waitFor(() -> hasPicture(rows[0]) && hasPicture(rows[1]));

		list.performItemClick(first, 0, 0);
		Intent share = shadowOf(drafts).getNextStartedActivity();
		assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
		// The GIF draft opens the share screen with shareType 2, and the video draft opens it with
		// 1.
		assertEquals(2, share.getIntExtra("shareType", 0));
		assertTrue(share.getBooleanExtra("DraftReload", false));
		assertEquals("MainEntry", share.getStringExtra("FROM"));
		assertEquals(gif.getPath(), VideoShareHelper.videoItemFromBundle(share.getBundleExtra("video_info_key")).getPath());
		list.performItemClick(rows[1], 1, 0);
		assertEquals(1, shadowOf(drafts).getNextStartedActivity().getIntExtra("shareType", 0));

		// a long press asks, then deletes the draft and its file
		list.getOnItemLongClickListener().onItemLongClick(list, rows[1], 1, 0);
		ShownDialogs.positive(ShownDialogs.waitFor("是否删除该草稿？"));
		assertEquals(1, list.getAdapter().getCount());
		// The video's file is deleted with its row. DraftManager then reports 1 of the two rows
		// left, leaving out the one whose file is missing.
		assertFalse(video.exists());
		assertEquals(1, DraftManager.getInstance().getDrafts().size());
	}

	@Test
	public void videoPickerShowsItsLayout() {
		// Only checks that the picker's content view has at least one child after it starts.
		VideoPickerActivity picker = Host.start(VideoPickerActivity.class, new Intent());
		assertNotNull(picker.findViewById(android.R.id.content));
		assertTrue(((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildCount() > 0);
	}
}
