/*
 * Drives the post-record screen under Robolectric. Each test starts it through Host with a
 * recorded clip's bundle, clicks one of its buttons, and checks the intent the screen starts next,
 * the rows in Device's media store, the clip file, and what the home screen then lists. StubServer
 * starts once for the class, while Device is set up and torn down around each test. Started
 * intents are taken in order, one per call, through next().
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.rd.kx.modal.VideoItem;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpkuisdk.util.StoragePaths;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubserver.StubServer;

/** The post-record screen (nothing starts it: from its own intent with a recorded clip). */
@RunWith(RobolectricTestRunner.class)
public class SaveRecordVideoActivityTest {

	/**
	 * Written again for each test, so the clip is back on disk even after the discard test has
	 * deleted it.
	 */
	private File clip;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// Device.setUp runs first, so the clip is written only after the device has been set up.
		clip = XpkTestMedia.video(new File(StoragePaths.getRecordDir()), "REC_1.mp4", 64, 48, 90, 500, 0x3080c0,
				0x3080c0, 0x3080c0);
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	/**
	 * The bundle the screen reads under "video_info_key". Its path is the clip's, so the tests can
	 * look that path up in intents, in the media store and on disk. Its duration and title are the
	 * values the save test expects back from the media store and from the home list.
	 */
	private Bundle recorded() {
		VideoItem item = new VideoItem();
		item.setPath(clip.getPath());
		item.setDuration(1500);
		item.setWidth(48);
		item.setHeight(64);
		item.setDate(new Date());
		item.setTitle("春游");
		return item.toBundle();
	}

	private static SaveRecordVideoActivity open(Bundle clip) {
		// Host starts the screen from an intent that carries only this bundle. The no-clip test
		// starts it from an empty intent instead.
		return Host.start(SaveRecordVideoActivity.class, new Intent().putExtra("video_info_key", clip));
	}

	private static Intent next() {
		// The wait only peeks, so the intent is still queued for getNextStartedActivity. Each call
		// removes one intent, so two calls in a row return the first and then the second start.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static ContentValues stored(String path) {
		// A linear scan over the rows Device recorded, matched on the DATA column. It returns null
		// when no row has the path, which the discard test expects.
		for (ContentValues row : Device.Media.videos) {
			if (path.equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
				return row;
			}
		}
		return null;
	}

	/** Save: the clip is kept (media store and the app's list) and the home lists it among my videos. */
	@Test
	public void saveKeepsTheClipAndTheHomeListsIt() {
		SaveRecordVideoActivity screen = open(recorded());
		screen.findViewById(R.id.llSave).performClick();
		Intent home = next();
		assertEquals(MainEntryActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("action_save_video_to_gallery", home.getAction());
		assertEquals(clip.getPath(), home.getBundleExtra("video_info_key").getString("video_path"));
		assertTrue(screen.isFinishing());
		// The stored row keeps the 1500 ms duration that recorded() put in the bundle.
		assertEquals(1500L, (long) stored(clip.getPath()).getAsLong(MediaStore.Video.VideoColumns.DURATION));

		// The home is built from the very intent the screen sent, so it sees the save action and
		// the clip's bundle.
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class, home).setup().get();
		// The home fills its adapter later, so the test waits for the count to reach one.
		Host.waitFor(() -> main.myVideoAdapter.getCount() == 1);
		assertEquals("春游", main.myVideoAdapter.getVideo(0).getTitle());
		assertEquals(0, main.localVideoAdapter.getCount());
	}

	/** Save and edit: the home (under this screen) opens the clip in the editor. */
	@Test
	public void saveAndEditOpensTheEditorFromTheHome() {
		// The home is built first, with CLEAR_TOP and SINGLE_TOP set, so it sits under the screen.
		// The screen's intent is then given to it as a new intent rather than starting another
		// home.
		ActivityController<MainEntryActivity> home = Robolectric.buildActivity(MainEntryActivity.class,
				new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup();
		SaveRecordVideoActivity screen = open(recorded());
		screen.findViewById(R.id.llEdit).performClick();
		Intent back = next();
		assertEquals("action_edit_record_video", back.getAction());
		assertTrue(stored(clip.getPath()) != null);
		// The home handles the edit action and starts the editor, which next() then picks up.
		home.newIntent(back);
		Intent editor = next();
		assertEquals(VideoEditorAcitivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(clip.getPath(), editor.getBundleExtra("video_info_key").getString("video_path"));
		assertTrue(editor.getBooleanExtra(VideoShareActivity.EXTRA_SHOULD_FINISH, false));
	}

	@Test
	public void shareAsVideoOrAsGif() {
		SaveRecordVideoActivity screen = open(recorded());
		// The order matters: the button at index i must send shareType i + 1, so video sends 1 and
		// GIF sends 2.
		int[] ids = { R.id.llSaveAndShare, R.id.llSaveAndShareGif };
		for (int i = 0; i < ids.length; i++) {
			screen.findViewById(ids[i]).performClick();
			Intent share = next();
			assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
			assertEquals(VideoShareActivity.FROM_RECORD, share.getIntExtra("FROM", 0));
			assertEquals(i + 1, share.getIntExtra("shareType", 0));
			assertEquals(clip.getPath(), share.getBundleExtra("video_info_key").getString("video_path"));
		}
	}

	/** Discard: a kept clip leaves the media store and the app's list, and its file is deleted. */
	@Test
	public void discardRemovesTheClipAndItsFile() {
		// The clip is saved first, so it is in the media store. The bundle the home received is
		// the one a kept clip carries.
		open(recorded()).findViewById(R.id.llSave).performClick();
		Bundle kept = next().getBundleExtra("video_info_key");
		SaveRecordVideoActivity screen = open(kept);
		screen.findViewById(R.id.llCancel).performClick();
		Intent home = next();
		assertEquals(MainEntryActivity.class.getName(), home.getComponent().getClassName());
		// Discarding returns home with no action, unlike saving, which sends
		// action_save_video_to_gallery.
		assertNull(home.getAction());
		assertFalse(clip.exists());
		assertNull(stored(clip.getPath()));

		// nor does the home list it
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class, home).setup().get();
		// The home is given time to settle before its list is checked, which must then be empty.
		Host.waitFor(() -> !main.isFinishing());
		assertEquals(0, main.myVideoAdapter.getCount());
	}

	@Test
	public void withoutAClipItSaysSoAndReturnsHome() {
		// An intent with no "video_info_key" bundle.
		SaveRecordVideoActivity screen = Host.start(SaveRecordVideoActivity.class, new Intent());
		assertEquals(screen.getString(R.string.save_record_video_null_extra), ShadowToast.getTextOfLatestToast());
		assertEquals(MainEntryActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
