/*
 * Robolectric tests drive the home screen, whose two pages show the app's saved recordings and the
 * device's other videos, on a fake device set up per test. setUp writes one recorded clip and
 * inserts it into the video list database, initialising the manager for the insert and releasing
 * it again. It then writes a second clip and registers it only with the fake media store, so each
 * page's adapter holds one video. open() builds the activity with clear-top and single-top flags,
 * waits for both adapters to load, then idles a second for the page choice. Tests check started
 * intents, dialog picks, broadcasts and the help counts and versions set on the stub server.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.common.AppCacheDir;
import com.rd.common.UserManager;
import com.rd.ianalysis.AnalysisProxy;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.update.DownloadTempFile;
import com.rd.kx.videolist.VideoListManager;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpkuisdk.util.StoragePaths;

import java.io.File;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubserver.StubServer;

/** The local-video home (MainEntryActivity), as the post-record screen returns to it. */
@RunWith(RobolectricTestRunner.class)
public class MainEntryActivityTest {

	/**
	 * mine is the app's saved recording and other is the phone's own video; each belongs to one
	 * page.
	 */
	private File mine, other;
	private ActivityController<MainEntryActivity> controller;
	private MainEntryActivity home;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		StubServer.appData.reset();
		// Device.setUp is paired with Device.tearDown after each test.
		Device.setUp();
		File dir = new File(StoragePaths.getRecordDir());
		// a clip the app recorded and kept, and another video of the phone's
		mine = XpkTestMedia.video(dir, "REC_1.mp4", 64, 48, 90, 500, 0x3080c0, 0x3080c0);
		VideoItem item = new VideoItem();
		item.setPath(mine.getPath());
		item.setDuration(1000);
		item.setDate(new Date());
		item.setTitle("春游");
		item.setId(-1);
		// The manager is open only around the insert and released after it, leaving the screen to
		// read the record from the database when it starts.
		VideoListManager.getInstance().initialize(RuntimeEnvironment.getApplication());
		VideoListManager.getInstance().insertVideo(item, "0");
		VideoListManager.getInstance().release();
		other = XpkTestMedia.video(dir, "VID_2.mp4", 64, 48, 0, 1000, 0xc08030);
		// Registered only with the media store, this clip shows on the local grid and not among my
		// videos.
		Device.Media.add(other.getPath(), 1000);
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	private void open() {
		controller = Robolectric.buildActivity(MainEntryActivity.class,
				new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup();
		home = controller.get();
		Host.waitFor(() -> home.myVideoAdapter.getCount() == 1 && home.localVideoAdapter.getCount() == 1);
		// the page that the loaded lists choose
		idle(1000);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The screen's frames over the time given (Robolectric draws none): page scrolls run their course. */
	private void frames(long millis) {
		View screen = home.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		// 1000 ms gives 50 steps of 20 ms, each idling the looper and then drawing, so scroll
		// animations compute their next position.
		for (long t = 0; t < millis; t += 20) {
			idle(20);
			screen.draw(canvas);
		}
	}

	private static Intent next() {
		// Peeking waits without consuming; the get that follows consumes, so successive calls
		// return started intents in order.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Picks an entry of the list dialog shown last. */
	private static void pick(int position) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.dialog_list);
		// The row view comes from the adapter itself, and the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private View myItem() {
		// A new row is built on each call, which is why the test calls it again after the list
		// reloads.
		return home.myVideoAdapter.getView(0, null, home.myVideoList);
	}

	@Test
	public void myVideosAndTheLocalGridAreTwoPages() {
		open();
		assertEquals("春游", ((TextView) myItem().findViewById(R.id.tvItemTitle)).getText().toString());
		assertEquals(other.getPath(), home.localVideoAdapter.getVideo(0).getPath());
		home.findViewById(R.id.rbLocalVideoList).performClick();
		frames(1000);
		// The local page sits one scroll-view width to the right, so reaching it means scrollX
		// equals the width.
		assertEquals(home.videoListScroll.getWidth(), home.videoListScroll.getScrollX());
		home.findViewById(R.id.rbMyVideoList).performClick();
		assertEquals(0, home.videoListScroll.getScrollX());
	}

	@Test
	public void aVideoIsSharedEditedRetitledAndDeleted() {
		open();
		View item = myItem();
		// Both share entries lead to the same screen; entry i gives shareType i + 1, so 0 gives 1
		// and 1 gives 2.
		String[] screens = { VideoShareActivity.class.getName(), VideoShareActivity.class.getName() };
		for (int i = 0; i < 2; i++) {
			item.findViewById(R.id.btnWoVideoShare).performClick();
			pick(i);
			Intent share = next();
			assertEquals(screens[i], share.getComponent().getClassName());
			assertEquals(i + 1, share.getIntExtra("shareType", 0));
			assertTrue(share.getBooleanExtra("isfrommain", false));
			assertEquals(mine.getPath(), share.getBundleExtra("video_info_key").getString("video_path"));
		}

		item.findViewById(R.id.btnWoVideoEedit).performClick();
		pick(0);
		Intent editor = next();
		assertEquals(VideoEditorAcitivity.class.getName(), editor.getComponent().getClassName());
		// The default true means the extra must be present and false for the check to pass.
		assertFalse(editor.getBooleanExtra(VideoShareActivity.EXTRA_SHOULD_FINISH, true));
		item.findViewById(R.id.ivWoVideoThumbnail).performClick();
		assertEquals(VideoEditorAcitivity.class.getName(), next().getComponent().getClassName());

		item.findViewById(R.id.btnWoVideoEedit).performClick();
		pick(1);
		ShadowActivity.IntentForResult title = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(VideoTitleActivity.class.getName(), title.intent.getComponent().getClassName());
		// The retitle runs for result with request code 2 and title screen type 3.
		assertEquals(2, title.requestCode);
		assertEquals(3, title.intent.getIntExtra("video_title_activity_type_key", 0));
		android.os.Bundle retitled = title.intent.getBundleExtra("video_info_key");
		retitled.putString("video_title", "秋游");
		shadowOf(home).receiveResult(title.intent, Activity.RESULT_OK, new Intent().putExtra("video_info_key", retitled));
		// Cycling the lifecycle makes the screen reload its list, which brings in the new title.
		controller.pause().stop().start().resume();
		Host.waitFor(() -> home.myVideoAdapter.getCount() == 1 && "秋游".equals(home.myVideoAdapter.getVideo(0).getTitle()));

		myItem().findViewById(R.id.btnWoVideoDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		Host.waitFor(() -> home.myVideoAdapter.getCount() == 0);
		// Deleting removes the file itself while the media store keeps its one entry, the other
		// video.
		assertFalse(mine.exists());
		assertEquals(1, Device.Media.videos.size());
	}

	@Test
	public void aSystemCameraClipIsCopiedForTheTitleScreen() throws Exception {
		open();
		File dcim = new File(StoragePaths.getBasePath(), "DCIM/Camera");
		dcim.mkdirs();
		File shot = XpkTestMedia.video(dcim, "VID_3.mp4", 64, 48, 0, 1000, 0x808080, 0x808080);
		// Media.add returns the stored row, whose _ID builds the content URI the camera result
		// returns.
		long id = Device.Media.add(shot.getPath(), 2000).getAsLong(MediaStore.MediaColumns._ID);

		// a first start's hint opens the system's camera
		home.findViewById(R.id.ivTraningNoVideo).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
		shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)));

		Intent title = next();
		assertEquals(VideoTitleActivity.class.getName(), title.getComponent().getClassName());
		assertEquals(1, title.getIntExtra("video_title_activity_type_key", 0));
		// The clip is copied into the media directory as "VIDEO_" plus its name, and the duration
		// passed on is the 2000 registered with the media store.
		File copy = new File(AppCacheDir.getMediaDir(), "VIDEO_VID_3.mp4");
		assertEquals(copy.getPath(), title.getBundleExtra("video_info_key").getString("video_path"));
		assertEquals(2000, title.getBundleExtra("video_info_key").getLong("video_duration"));
		// The copy finishes after the title screen starts, so the test waits for the lengths to
		// match.
		Host.waitFor(() -> copy.length() == shot.length());

		// a camera that keeps its clips in another folder
		File folder = new File(StoragePaths.getBasePath(), "DCIM/100MEDIA");
		folder.mkdirs();
		File other = XpkTestMedia.video(folder, "VID_4.mp4", 64, 48, 0, 1000, 0x808080, 0x808080);
		long otherId = Device.Media.add(other.getPath(), 2000).getAsLong(MediaStore.MediaColumns._ID);
		home.findViewById(R.id.ivTraningNoVideo).performClick();
		capture = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, otherId)));
		assertEquals(new File(AppCacheDir.getMediaDir(), "VIDEO_VID_4.mp4").getPath(),
				next().getBundleExtra("video_info_key").getString("video_path"));
	}

	@Test
	public void newIntentsShareOrShowTheSavedClip() {
		open();
		android.os.Bundle clip = home.myVideoAdapter.getVideo(0).toBundle();
		// Action index i gives shareType i + 1, matching the share menu.
		String[] actions = { "action_share_record_video", "action_share_record_gif_video" };
		for (int i = 0; i < actions.length; i++) {
			controller.newIntent(new Intent(actions[i]).putExtra("video_info_key", clip));
			Intent share = next();
			assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
			assertEquals(i + 1, share.getIntExtra("shareType", 0));
		}

		// saved: back on my videos, the clip marked as just updated
		home.findViewById(R.id.rbLocalVideoList).performClick();
		frames(1000);
		assertEquals(home.videoListScroll.getWidth(), home.videoListScroll.getScrollX());
		// The save intent arrives while the screen is paused; after resume the screen scrolls back
		// to page 0 and marks the clip with the given id as updated.
		controller.pause();
		controller.newIntent(new Intent("action_save_video_to_gallery").putExtra("video_info_key", clip)
				.putExtra("video_updateId", home.myVideoAdapter.getVideo(0).getId()));
		controller.resume();
		Host.waitFor(() -> home.myVideoAdapter.getCount() == 1);
		frames(2000);
		assertEquals(0, home.videoListScroll.getScrollX());
		assertEquals(View.VISIBLE, myItem().findViewById(R.id.video_list_update_hint).getVisibility());
	}

	@Test
	public void uploadProgressComesFromTheBroadcasts() {
		open();
		TextView hint = home.findViewById(R.id.tvUpload);
		home.sendBroadcast(new Intent("uploadreceiver").putExtra("progress", "45%").putExtra("size", "2.1M")
				.putExtra("will", "00:12"));
		idle(0);
		// Unlike the size and progress, the remaining time is prefixed with "剩余时间:".
		assertEquals("2.1M 45% 剩余时间:00:12", hint.getText().toString());
		// The checks at 2.5 s and 7.5 s see the hint hidden and then shown again, so its
		// visibility changes on a timer while an upload runs.
		idle(2500);
		assertEquals(View.GONE, hint.getVisibility());
		idle(5000);
		assertEquals(View.VISIBLE, hint.getVisibility());
		// A "上传完成" broadcast sets that text and hides the hint at once.
		home.sendBroadcast(new Intent("uploadreceiver").putExtra("progress", "上传完成"));
		idle(100);
		assertEquals("上传完成", hint.getText().toString());
		assertEquals(View.GONE, hint.getVisibility());

		// The GIF broadcast shows the hint while GIF sharing is flagged; once the flag is cleared,
		// the completion message hides it.
		AppSettings.setSharingGif(true);
		home.sendBroadcast(new Intent("uploadgif").putExtra("progress", "GIF 上传中"));
		idle(100);
		assertEquals(View.VISIBLE, hint.getVisibility());
		AppSettings.setSharingGif(false);
		home.sendBroadcast(new Intent("uploadgif").putExtra("progress", "GIF 上传完成"));
		idle(100);
		assertEquals(View.GONE, hint.getVisibility());
	}

	@Test
	public void helpSettingsAndUpdatesFollowTheServers() throws Exception {
		StubServer.appData.setHelpUpdateCount(3);
		StubServer.appData.setVersion("9.9.9", 999);
		// an update downloaded earlier and not yet offered
		DownloadTempFile download = new DownloadTempFile();
		download.setUpdateStatus(2);
		download.setFile(new File(AppCacheDir.getFilePath("update", "apk")));
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(
				new java.io.FileOutputStream(new File(AppCacheDir.getDirPath(), "tempFile.txt")))) {
			out.writeObject(download);
		}
		open();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.new_version_download_finish), ((TextView) offer.findViewById(R.id.dialog_message)).getText().toString());
		offer.findViewById(R.id.btn_positive).performClick();
		Intent install = next();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(download.getFile().getPath(), install.getData().getPath());

		// The help count of 3 and the newer version arrive asynchronously, so both are awaited
		// before the buttons are checked.
		Host.waitFor(() -> AppSettings.getUpdateCount() == 3 && UserManager.getInstance().hasNewVersion());
		home.findViewById(R.id.btnMianHelp).performClick();
		Intent page = next();
		assertEquals(HelpActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getBooleanExtra("needUpdate", false));
		home.findViewById(R.id.btnMianSetup).performClick();
		Intent settings = next();
		assertEquals(ConfigActivity.class.getName(), settings.getComponent().getClassName());
		assertFalse(settings.getBooleanExtra("new", true));

		// the count seen once and the update offered once: the next home has neither
		controller.pause().stop().destroy();
		open();
		// The latest dialog is still the earlier offer, so the new home showed no second offer.
		assertTrue(ShadowDialog.getLatestDialog() == offer);
		home.findViewById(R.id.btnMianHelp).performClick();
		assertFalse(next().getBooleanExtra("needUpdate", true));
	}

	@Test
	public void backTwiceExitsUnlessAnUploadRuns() {
		open();
		AppSettings.setSharingGif(true);
		// A running GIF upload makes back refuse to exit and say so.
		home.onBackPressed();
		assertEquals("请等待视频上传完成！", ShadowToast.getTextOfLatestToast());
		AppSettings.setSharingGif(false);
		idle(3000);
		// After the gap, the first press only warns and the second finishes the screen, which also
		// records "kill" with the analysis proxy.
		home.onBackPressed();
		assertFalse(home.isFinishing());
		assertEquals("再次返回，退出快秀视频", ShadowToast.getTextOfLatestToast());
		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertTrue(AnalysisProxy.recorded().contains("kill"));
	}
}
