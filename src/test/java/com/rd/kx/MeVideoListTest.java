/*
 * Robolectric tests of the me tab's list of the user's own recorded videos. They cover the merge
 * of upload statuses from the stub server, the text on each row's share button, deleting the local
 * copy, the online copy or both, sharing, inline playback, upload progress, and likes and
 * favourites replayed after a login. setUp clears the stub data and the local video database, so
 * each test begins empty. recorded then inserts rows as the camera and an upload would, and meTab
 * launches the app and opens the tab. The list loads and merges statuses asynchronously, so the
 * assertions wait on the adapter. Row taps go through tap, which spaces them more than a second
 * apart on the wall clock.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.common.AppCacheDir;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.kx.videolist.VideoListManager;
import com.rd.model.VideoPlatform;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;
import stubserver.StubServer;

/** The me tab's list of the user's own videos (VideoListAdapter2 in MainMeFragment). */
@RunWith(RobolectricTestRunner.class)
public class MeVideoListTest {

	private AppImpl app;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// The stub data is reset here, unlike in the tab's header tests, because these tests
		// change video statuses and mark videos as deleted.
		StubServer.appData.reset();
		app = (AppImpl) RuntimeEnvironment.getApplication();
		LocalMedia.install();
		// The manager is released before kx.db is deleted and initialized after it, so the next
		// reads start from an empty database.
		VideoListManager.getInstance().release();
		new File(AppCacheDir.getDbDir(), "kx.db").delete();
		VideoListManager.getInstance().initialize(app);
	}

	/** A video recorded by the app's camera, saved as the camera saves it; with a file id, as an upload records it. */
	static VideoItem recorded(String name, long taken, String fid, VideoPlatform platform) throws Exception {
		// An id of -1 marks an item not yet stored. insertVideo returns the row id, and both
		// updates address the row by that id.
		VideoItem item = new VideoItem();
		item.setId(-1);
		item.setPath(LocalMedia.video(name + ".mp4", 2, 0x3366CC).getAbsolutePath());
		item.setTitleLocal(name);
		item.setDuration(2000);
		item.setWidth(64);
		item.setHeight(36);
		item.setDate(new Date(taken));
		item.setRecorded(true);
		long id = VideoListManager.getInstance().insertVideo(item, "0");
		// With a null fid the row stays never uploaded. Otherwise the vid is the server's vid when
		// the stub knows the fid and has a vid for it, and the fid itself when it doesn't. For
		// example, "f9999" is unknown to the stub and is stored with vid "f9999".
		if (fid != null) {
			VideoListManager.getInstance().updateUploadStatus(id, "{\"uploadFileid\":\"" + fid + "\"}");
			VideoListManager.getInstance().updateVidPlatform(id, StubServer.appData.video(fid) != null
					&& StubServer.appData.video(fid).vid != null ? StubServer.appData.video(fid).vid : fid, platform);
		}
		// The item returned is the local object. The adapter holds separate objects read from the
		// database.
		return item;
	}

	static void logIn() {
		// Logs in through the app's deep-link entry on the logo screen and polls until the session
		// reports a login.
		Host.start(LogoActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("kx://login?usr=demo@kx.example&pwd=123456")));
		Host.waitFor(UserSession::isLoggedIn);
	}

	private MainMeFragment meTab() {
		// Turning off the welcome page makes the logo screen go on to the main screen. The 1.5 s
		// idle lets it start that screen, and the intent it started is then used to build a real
		// MainActivity.
		AppSettings.setShowWelcomePage(false);
		Host.launch(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		main.findViewById(ResIds.ViewIds.meTab).performClick();
		// Runs the tab switch's fragment transaction at once, so findFragmentById finds the me
		// fragment.
		main.getSupportFragmentManager().executePendingTransactions();
		return (MainMeFragment) main.getSupportFragmentManager().findFragmentById(ResIds.ViewIds.fragmentContainer);
	}

	private static View row(MainMeFragment me, int position) {
		ListView list = (ListView) me.listView.getRefreshableView();
		// Passing no recycled view builds a fresh row from the item's current state; each call
		// returns a different view.
		return me.adapter.getView(position, null, list);
	}

	private static String shareText(MainMeFragment me, int position) {
		return ((TextView) row(me, position).findViewById(ResIds.ViewIds.shareButton)).getText().toString();
	}

	/**
	 * Rows sort newest first by the taken time, so "发布" (6000) is position 0 and "本地" (1000) is
	 * position 5. Server status 0 gives check 2 and the can-share text, status 8 gives check 1 and
	 * the auditing text, and statuses 5 and 7 show their own messages. "f9999" is unknown to the
	 * server, so its row is reset like a never-uploaded one.
	 */
	@Test
	public void listShowsEachVideosUploadStateAfterTheStatusMerge() throws Exception {
		logIn();
		StubServer.appData.setVideoStatus("f1001", 0, null);
		StubServer.appData.setVideoStatus("f1002", 8, null);
		// the statuses' messages as the merge words them: each row also asks for its own status, whichever answers last shows
		StubServer.appData.setVideoStatus("f1003", 5, app.getString(R.string.share_info_audit_failed));
		StubServer.appData.setVideoStatus("f1005", 7, "视频过短");
		recorded("发布", 6000, "f1001", VideoPlatform.IQIYI);
		recorded("审核", 5000, "f1002", VideoPlatform.YOUKU);
		recorded("未通过", 4000, "f1003", VideoPlatform.ALIOSS);
		recorded("消息", 3000, "f1005", VideoPlatform.IQIYI);
		recorded("已删", 2000, "f9999", VideoPlatform.IQIYI);
		recorded("本地", 1000, null, null);

		MainMeFragment me = meTab();
		// A reset row 4, with check 0 and fid "", is the sign that the merge has finished.
		Host.waitFor(() -> me.adapter.getCount() == 6 && me.adapter.getVideoItem(4).getCheck() == 0
				&& "".equals(me.adapter.getVideoItem(4).getFid()));
		VideoItem published = me.adapter.getVideoItem(0);
		assertEquals("发布", published.getTitle(""));
		assertEquals(2, published.getCheck());
		assertEquals(StubServer.appData.video("f1001").shareUrl(), published.getVideoShareUrl());
		assertEquals(1, me.adapter.getVideoItem(1).getCheck());
		assertEquals(app.getString(R.string.share_info_audit_failed), me.adapter.getVideoItem(2).extra);
		assertEquals("视频过短", me.adapter.getVideoItem(3).extra);

		assertEquals(app.getString(R.string.share_info_can_share), shareText(me, 0));
		assertEquals(app.getString(R.string.share_info_auditing), shareText(me, 1));
		assertEquals(app.getString(R.string.share_info_audit_failed), shareText(me, 2));
		assertEquals("视频过短", shareText(me, 3));
		assertEquals(app.getString(R.string.not_uploaded), shareText(me, 4));
		assertEquals(app.getString(R.string.not_uploaded), shareText(me, 5));
		// The videos radio counts all 6 rows, including the local-only ones.
		assertEquals("6", ((TextView) me.videosRadio.findViewById(R.id.ext_radio_count)).getText().toString());
	}

	/**
	 * Finds a row by title, comparing with getTitle(""). It throws AssertionError naming the title
	 * when no row matches, which also ends a wait on it.
	 */
	private static int position(MainMeFragment me, String title) {
		for (int i = 0; i < me.adapter.getCount(); i++) {
			if (title.equals(me.adapter.getVideoItem(i).getTitle(""))) {
				return i;
			}
		}
		throw new AssertionError("no video " + title);
	}

	/**
	 * Static, so the one-second spacing also holds across the tests of this class.
	 */
	private static long lastTap;

	/** Taps a button of a video's row; the list takes taps less than a second (of the wall clock) apart as one. */
	private static void tap(MainMeFragment me, String title, int button) {
		// Polls the real clock, so a tap can take up to a second.
		Host.waitFor(() -> System.currentTimeMillis() - lastTap > 1000);
		row(me, position(me, title)).findViewById(button).performClick();
		lastTap = System.currentTimeMillis();
		// Runs the work the click posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits, after a delete, for the list read again (the published video's row is a new item) and its status
	 * merged again.
	 */
	private static void reloaded(MainMeFragment me, String title, VideoItem before) {
		// The identity check item != before tells the re-read item apart from the old one, and
		// check 2 shows that the statuses have been merged again.
		Host.waitFor(() -> {
			for (int i = 0; i < me.adapter.getCount(); i++) {
				VideoItem item = me.adapter.getVideoItem(i);
				if (title.equals(item.getTitle("")) && item != before && item.getCheck() == 2) {
					return true;
				}
			}
			return false;
		});
	}

	private static String count(MainMeFragment me) {
		return ((TextView) me.videosRadio.findViewById(R.id.ext_radio_count)).getText().toString();
	}

	/**
	 * Counts every broadcast with the list's delete action sent so far in the test, so the
	 * expected numbers grow 1, 2, 3, 4.
	 */
	private int deleteBroadcasts() {
		return (int) shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "VideoListAdapter删除视频的action".equals(i.getAction())).count();
	}

	@Test
	public void deleteLocalOnlineOrBothAndTheCountFollows() throws Exception {
		logIn();
		// Marks all three uploaded videos as published, so each of their rows reaches check 2.
		for (String fid : new String[] { "f1001", "f1004", "f1006" }) {
			StubServer.appData.setVideoStatus(fid, 0, null);
		}
		VideoItem local = recorded("本地", 4000, null, null);
		VideoItem online = recorded("只删网络", 3000, "f1006", VideoPlatform.RD);
		VideoItem both = recorded("都删", 2000, "f1004", VideoPlatform.RD);
		VideoItem kept = recorded("只删本地", 1000, "f1001", VideoPlatform.IQIYI);
		MainMeFragment me = meTab();
		Host.waitFor(() -> me.adapter.getCount() == 4 && me.adapter.getVideoItem(3).getCheck() == 2);
		assertEquals("4", count(me));

		// The next video's item is captured before each delete so that reloaded can see it
		// replaced.
		VideoItem next = me.adapter.getVideoItem(position(me, "只删网络"));
		tap(me, "本地", ResIds.ViewIds.deleteButton);
		// A video with no fid gets a yes-or-no confirmation, not the three-way choice.
		ShownDialogs.positive(ShownDialogs.waitFor("是否删除该视频？"));
		assertFalse(new File(local.getPath()).exists());
		assertEquals(1, deleteBroadcasts());
		Host.waitFor(() -> me.adapter.getCount() == 3 && "3".equals(count(me)));

		// the list is read again after each delete, and the statuses merged again
		reloaded(me, "只删网络", next);
		next = me.adapter.getVideoItem(position(me, "都删"));
		tap(me, "只删网络", ResIds.ViewIds.deleteButton);
		// ShownDialogs.items joins the options with "|", with a trailing one. Choice 0 deletes
		// online only, 1 local only, 2 both.
		assertEquals("仅删除网络视频|仅删除本地视频|删除网络和本地视频|", ShownDialogs.items());
		ShownDialogs.pick(0);
		Host.waitFor(() -> deleteBroadcasts() == 2);
		assertTrue(StubServer.appData.video("f1006").deleted);
		assertTrue(new File(online.getPath()).exists());
		// After an online-only delete the row keeps its file but loses its fid and check, so it
		// shows as not uploaded.
		VideoItem reset = me.adapter.getVideoItem(position(me, "只删网络"));
		assertEquals("", reset.getFid());
		assertEquals(0, reset.getCheck());
		assertEquals(app.getString(R.string.not_uploaded), shareText(me, position(me, "只删网络")));

		reloaded(me, "都删", next);
		next = me.adapter.getVideoItem(position(me, "只删本地"));
		tap(me, "都删", ResIds.ViewIds.deleteButton);
		ShownDialogs.pick(2);
		Host.waitFor(() -> deleteBroadcasts() == 3);
		assertTrue(StubServer.appData.video("f1004").deleted);
		assertFalse(new File(both.getPath()).exists());

		reloaded(me, "只删本地", next);
		tap(me, "只删本地", ResIds.ViewIds.deleteButton);
		ShownDialogs.pick(1);
		assertFalse(new File(kept.getPath()).exists());
		assertFalse(StubServer.appData.video("f1001").deleted);
		Host.waitFor(() -> me.adapter.getCount() == 1 && "1".equals(count(me)));
		assertEquals(4, deleteBroadcasts());
		// the local-only delete tells the video library to keep the server copy
		assertFalse(shadowOf(app).getBroadcastIntents().stream().filter(i -> "VideoListAdapter删除视频的action"
				.equals(i.getAction())).reduce((a, b) -> b).get().getBooleanExtra("isUpload", true));
	}

	@Test
	public void shareNeedsLogInThenOffersTheLinkOrTheUploadOptions() throws Exception {
		// This test logs in only partway through, so the first share tap meets the login prompt.
		StubServer.appData.setVideoStatus("f1001", 0, null);
		StubServer.appData.setVideoStatus("f1003", 5, null);
		recorded("发布", 3000, "f1001", VideoPlatform.IQIYI);
		recorded("未通过", 2000, "f1003", VideoPlatform.ALIOSS);
		VideoItem local = recorded("本地", 1000, null, null);
		MainMeFragment me = meTab();
		Host.waitFor(() -> me.adapter.getCount() == 3 && me.adapter.getVideoItem(0).getCheck() == 2);

		// logged out: the log-in prompt; logging in there shares the video afterwards
		tap(me, "发布", ResIds.ViewIds.shareButton);
		android.app.Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(com.landerix.lib.R.id.btn_login).performClick();
		MainActivity main = (MainActivity) me.getActivity();
		org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(com.rd.login.UserLogin.class.getName(), login.intent.getComponent().getClassName());
		// The prompt starts UserLogin for request 20. Returning result 20 after a real login
		// resumes the pending share and shows the list of share targets.
		assertEquals(20, login.requestCode);
		logIn();
		shadowOf(main).receiveResult(login.intent, 20, null);
		android.app.AlertDialog targets = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		java.util.List<CharSequence> names = java.util.Arrays.asList(shadowOf(targets).getItems());
		shadowOf(targets).clickOnItem(names.indexOf("微信"));
		android.app.AlertDialog edit = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		String text = ((android.widget.EditText) shadowOf(edit).getView()).getText().toString();
		// The prefilled text must contain the published video's share URL. Confirming it ends with
		// a notification reading "分享成功".
		assertTrue(text, text.contains(StubServer.appData.video("f1001").shareUrl()));
		edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		android.app.NotificationManager notifications = (android.app.NotificationManager) app
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "分享成功"
				.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))));

		// uploaded but not yet through the review: wait
		tap(me, "未通过", ResIds.ViewIds.shareButton);
		ShownDialogs.waitFor("请等待视频审核通过");

		// not uploaded: the upload options, then the share screen
		tap(me, "本地", ResIds.ViewIds.shareButton);
		assertEquals(app.getString(R.string.upload_option_first) + "|" + app.getString(R.string.upload_option_second) + "|",
				ShownDialogs.items());
		ShownDialogs.pick(1);
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(2, share.getIntExtra("shareType", 0));
		assertEquals("本地", share.getStringExtra("video_info_title"));
		assertEquals(VideoShareActivity.MODE_NEW, share.getIntExtra(VideoShareActivity.fromActivityKey, -1));
		assertEquals(local.getPath(), com.rd.kx.modal.VideoShareHelper.videoItemFromBundle(
				share.getBundleExtra("video_info_key")).getPath());
	}

	/** The log-in screen answers the main screen (result 20), which hands the answer to the me tab. */
	private static void loggedIn(MainMeFragment me) {
		((MainActivity) me.getActivity()).onActivityResult(20, 20, null);
		// Calls onActivityResult directly instead of going through a started activity, then runs
		// what it posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsInlineShowsUploadProgressAndLikesOnce() throws Exception {
		logIn();
		// Unlike the other tests, this one also calls LocalMedia.player before the rows are
		// inserted.
		LocalMedia.player();
		StubServer.appData.setVideoStatus("f1006", 0, null);
		VideoItem liked = recorded("点赞", 2000, "f1006", VideoPlatform.RD);
		VideoItem uploading = recorded("上传", 1000, null, null);
		MainMeFragment me = meTab();
		Host.waitFor(() -> me.adapter.getCount() == 2 && me.adapter.getVideoItem(0).getCheck() == 2);

		// inline: the player in the row plays the file; expand opens the full player
		View row = row(me, position(me, "上传"));
		// The same spacing as tap is applied inline, because the test needs this row view
		// afterwards to find the player inside it.
		Host.waitFor(() -> System.currentTimeMillis() - lastTap > 1000);
		row.findViewById(ResIds.ViewIds.playButton).performClick();
		lastTap = System.currentTimeMillis();
		com.rd.kx.player.TextureViewPlayer player = (com.rd.kx.player.TextureViewPlayer) row
				.findViewById(ResIds.ViewIds.inlinePlayer);
		assertNotNull(player);
		assertTrue(me.adapter.isPlaying());
		row.findViewById(ResIds.ViewIds.expand).performClick();
		Intent full = shadowOf(me.getActivity()).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(uploading.getPath(), full.getStringExtra("localpath"));
		me.adapter.stopAllPlayers();
		// The check is made on the same row view, so it shows that stopAllPlayers removed the
		// player from the row.
		assertNull(row.findViewById(ResIds.ViewIds.inlinePlayer));

		// the upload's progress shows on its row
		com.rd.common.UserManager.getInstance().setUploadState(true);
		// The upload state and the uploading id together pick which row shows progress; the
		// broadcast then carries 40 percent.
		com.rd.common.UserManager.getInstance().setUploadingId(me.adapter.getVideoItem(position(me, "上传")).getId());
		app.sendBroadcast(new Intent("uploading上传进度").putExtra("progress", "上传中 40%").putExtra("progressint", 40));
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh row is built after the broadcast so it reads the progress state.
		View progressRow = row(me, position(me, "上传"));
		com.rd.ui.UploaderProgressBar bar = (com.rd.ui.UploaderProgressBar) progressRow.findViewById(ResIds.ViewIds.uploadProgress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		assertEquals(app.getString(R.string.share_info_state_uploading), shareText(me, position(me, "上传")));
		// Clearing the upload state keeps the later rows from showing as uploading.
		com.rd.common.UserManager.getInstance().setUploadState(false);

		// a like asked for before logging in is sent once after it, and kept
		VideoItem item = me.adapter.getVideoItem(position(me, "点赞"));
		int likes = item.getZan();
		// The first pending like is sent once and kept locally. Replaying it shows an
		// already-liked message and leaves the count at likes + 1.
		com.rd.common.UserManager.setPendingAction(new com.rd.model.ActionInfo(com.rd.common.ActionType.ZAN, item, 0));
		loggedIn(me);
		Host.waitFor(() -> StubServer.appData.video("f1006").zans.contains(UserSession.getUserId()));
		assertEquals(likes + 1, item.getZan());
		Host.waitFor(() -> com.rd.kx.videolist.ZanDatabaseManager.getInstance().isZanned(item));
		com.rd.common.UserManager.setPendingAction(new com.rd.model.ActionInfo(com.rd.common.ActionType.ZAN, item, 0));
		loggedIn(me);
		ShownDialogs.waitFor("您已经赞过了");
		assertEquals(likes + 1, item.getZan());

		// a favourite asked for so is added, and a second one removes it
		com.rd.common.UserManager.setPendingAction(new com.rd.model.ActionInfo(com.rd.common.ActionType.FAV, item, 0));
		loggedIn(me);
		Host.waitFor(() -> StubServer.appData.user(UserSession.getUserId()).favourites.contains("f1006"));
		Host.waitFor(item::isFavorited);
		com.rd.common.UserManager.setPendingAction(new com.rd.model.ActionInfo(com.rd.common.ActionType.FAV, item, 0));
		loggedIn(me);
		Host.waitFor(() -> !StubServer.appData.user(UserSession.getUserId()).favourites.contains("f1006"));
	}
}
