/*
 * Robolectric tests drive the video library screen against a stub server started once per class
 * and a fake media store installed before each test. setUp resets the server's data and outages.
 * It then deletes the local video database and initialises the video list manager again, so each
 * test starts without local records. Each test starts the screen through Host and polls with
 * Host.waitFor until the asynchronous loads settle, then reads the adapter, the rows and the tab
 * counts. The helpers render single rows, join titles and sample a thumbnail's centre pixel, while
 * stub records such as video "f1004" and user "u10001" supply the expected values.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.common.AppCacheDir;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.kx.videolist.VideoListManager;
import com.rd.model.VideoPlatform;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubhost.Host;
import stubserver.StubServer;

/** The video library (LocalVideosActivity, from its own intent): own, system, published and favourite videos. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {

	private AppImpl app;

	@BeforeClass
	public static void servers() throws Exception {
		// The server starts once for the whole class; only its data and outages are reset per
		// test.
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Both resets are needed because a test may take an endpoint down (the author page takes
		// down getuserinfo), and that outage would otherwise carry into the next test.
		StubServer.appData.reset();
		StubServer.outage.reset();
		app = (AppImpl) RuntimeEnvironment.getApplication();
		LocalMedia.install();
		// The manager is released before kx.db is deleted and is initialised only afterwards, so
		// the new initialisation works on a freshly deleted database file.
		VideoListManager.getInstance().release();
		new File(AppCacheDir.getDbDir(), "kx.db").delete();
		VideoListManager.getInstance().initialize(app);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Every title is followed by '|', so an empty list gives "" and two videos give "A|B|";
	 * getTitle is given "" as its fallback.
	 */
	private static String titles(LocalVideosActivity screen) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < screen.videoAdapter.getCount(); i++) {
			titles.append(screen.videoAdapter.getVideoItem(i).getTitle("")).append('|');
		}
		return titles.toString();
	}

	/** The colour at the middle of the picture an image view shows (its last layer when it fades in), or 0. */
	private static int pixel(android.widget.ImageView view) {
		android.graphics.drawable.Drawable shown = view.getDrawable();
		if (shown instanceof android.graphics.drawable.TransitionDrawable) {
			android.graphics.drawable.TransitionDrawable fade = (android.graphics.drawable.TransitionDrawable) shown;
			// The last layer is the picture being faded in; with two layers that is index 1.
			shown = fade.getDrawable(fade.getNumberOfLayers() - 1);
		}
		// A placeholder drawable or no drawable at all fails the instanceof test and yields 0, so
		// a waitFor on a colour keeps polling until the real bitmap arrives.
		if (!(shown instanceof android.graphics.drawable.BitmapDrawable)) {
			return 0;
		}
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) shown).getBitmap();
		// For a 100x100 bitmap this reads pixel (50, 50).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static View row(LocalVideosActivity screen, int position) {
		// A null convertView makes the adapter build a fresh row on each call. Building a row also
		// runs its binding, which is what triggers the share-link request checked in the first
		// test.
		return screen.videoAdapter.getView(position, null, (ListView) screen.videoListView.getRefreshableView());
	}

	@Test
	public void fourTabsFromTheMediaStoreTheVideoListAndTheServer() throws Exception {
		MeVideoListTest.logIn();
		VideoItem own = MeVideoListTest.recorded("我的作品", 3000, "f1004", VideoPlatform.RD);
		MeVideoListTest.recorded("新拍的", 2000, null, null);
		LocalMedia.scanned(LocalMedia.video("DCIM_0001.mp4", 3, 0x00FF00), 3000, 5000);
		LocalMedia.scanned(LocalMedia.video("DCIM_0002.mp4", 1, 0xFF0000), 800, 4000);

		LocalVideosActivity screen = Host.start(LocalVideosActivity.class, new Intent());
		// own: the app's videos, with the heat of the uploaded ones
		Host.waitFor(() -> screen.videoAdapter.getCount() == 2 && "2".equals(screen.kxVideoNumView.getText().toString()));
		assertEquals("我的作品|新拍的|", titles(screen));
		// heat is read through reflection and must equal the stub server's view count for f1004.
		int heat = StubServer.appData.video("f1004").views;
		Host.waitFor(() -> (Integer) ReflectionHelpers.getField(screen.videoAdapter.getVideoItem(0), "heat") == heat);
		assertEquals(own.getPath(), screen.videoAdapter.getVideoItem(0).getPath());
		// its row asks the server for its share link
		row(screen, 0);
		Host.waitFor(() -> StubServer.appData.video("f1004").shareUrl().equals(screen.videoAdapter.getVideoItem(0).getVideoShareUrl()));

		// a video deleted from the list: the delete broadcast updates the tab's count
		row(screen, 1).findViewById(ResIds.ViewIds.deleteButton).performClick();
		// Confirming the dialog updates the tab count at once, from 2 to 1, without waiting for a
		// reload.
		ShownDialogs.positive(ShownDialogs.waitFor("是否删除该视频？"));
		assertEquals("1", screen.kxVideoNumView.getText().toString());
		assertEquals("我的作品|", titles(screen));

		// system: the other videos of the media store longer than a second; the folder scan offered
		screen.localVideoOption.performClick();
		// Type 1 is the system tab. Only DCIM_0001 appears because DCIM_0002 is registered with
		// 800 against 3000, which falls under the one-second cut.
		Host.waitFor(() -> screen.videoAdapter.getPage().getType() == 1 && "DCIM_0001|".equals(titles(screen)));
		assertEquals("1", screen.kxVideoNumView.getText().toString());
		assertEquals(View.VISIBLE, screen.scanLocalButton.getVisibility());
		screen.scanLocalButton.performClick();
		Intent scan = shadowOf(screen).getNextStartedActivity();
		assertEquals(SightseeingFileActivity.class.getName(), scan.getComponent().getClassName());
		// The started scan screen carries the library's current video paths, including the app's
		// own recording.
		assertTrue(scan.getStringArrayListExtra("currentVideoPaths").contains(own.getPath()));

		// published: the account's videos on the server, each row turning through its shots
		screen.uploadRadio.performClick();
		// Type 2 is the published tab, whose list is filled from the server's videos for the
		// logged-in account.
		Host.waitFor(() -> screen.videoAdapter.getPage().getType() == 2 && screen.videoAdapter.getCount() == 2);
		assertEquals("猫咪日常|海边日落|", titles(screen));
		assertEquals("2", screen.uploadVideoNumView.getText().toString());
		View published = row(screen, 0);
		assertEquals(View.VISIBLE, published.findViewById(ResIds.ViewIds.videoShotsContainer).getVisibility());
		assertEquals(app.getString(R.string.share_info_can_share), text(published, ResIds.ViewIds.stateText));
		com.rd.kx.ui.ByTurnsImageView shots = (com.rd.kx.ui.ByTurnsImageView) published.findViewById(ResIds.ViewIds.turnsImage);
		int colour = StubServer.appData.video("f1004").colour;
		for (int i = 0; i < 3; i++) {
			// The loop index is copied because a lambda can only capture an effectively final
			// variable.
			int shot = i;
			// Precedence makes this 0xFF000000 | (colour ^ (0x202020 * (shot + 1))), so shots 0, 1
			// and 2 flip the server colour by 0x202020, 0x404040 and 0x606060, with alpha forced
			// opaque.
			Host.waitFor(() -> pixel(shots.getImageAt(shot)) == (0xFF000000 | colour ^ 0x202020 * (shot + 1)));
		}

		// favourites
		screen.collectRadio.performClick();
		// Type 3 is the favourites tab.
		Host.waitFor(() -> screen.videoAdapter.getPage().getType() == 3 && screen.videoAdapter.getCount() == 1);
		assertEquals("街头美食|", titles(screen));
		assertEquals("1", screen.collectVideoNumView.getText().toString());
		// opened again while the published videos are still loading
		screen.uploadRadio.performClick();
		screen.collectRadio.performClick();
		// Waiting for loadingVideos to clear and then checking the titles proves that the
		// published load started in between did not replace the favourites once it finished.
		Host.waitFor(() -> !screen.loadingVideos && "街头美食|".equals(titles(screen)));

		// the folder scan finds a video that the media store doesn't hold
		LocalMedia.video("Trip.mp4", 1, 0x0000FF);
		// The scanner is built from the intent the library started, so it receives the same
		// extras.
		SightseeingFileActivity scanner = Robolectric.buildActivity(SightseeingFileActivity.class, scan).setup().get();
		ListView found = (ListView) scanner.findViewById(R.id.lvScanVideos);
		Host.waitFor(() -> found.getAdapter() != null);
		assertTrue(found.getAdapter().getCount() > 0);
		// The scanner lists the file by its name without the extension.
		assertEquals("Trip", found.getAdapter().getItem(0));
	}

	@Test
	public void anotherAuthorsPageShowsTheirHeaderAndPublishedVideosWithoutDelete() {
		MeVideoListTest.logIn();
		// The author guid extra switches the screen from the own library to another author's
		// published page.
		LocalVideosActivity screen = Host.start(LocalVideosActivity.class, new Intent().putExtra("作者的guid", "u10003"));
		Host.waitFor(() -> screen.videoAdapter.getCount() == 2);
		assertEquals("山间云海|西湖漫步|", titles(screen));
		assertEquals("旅行镜头的主页", text(screen, R.id.tvMainTitle));
		// The ternary yields null when the header lacks the view, so the assertion fails on a
		// value instead of throwing.
		assertEquals("旅行镜头", screen.headerView.findViewById(R.id.tvUserNameAndSex) == null ? null
				: text(screen.headerView, R.id.tvUserNameAndSex));
		assertEquals("杭州市西湖区", text(screen.headerView, R.id.tv_userAddress));
		assertEquals("ID：10003", text(screen.headerView, R.id.tv_userid));
		assertEquals(View.GONE, row(screen, 0).findViewById(ResIds.ViewIds.deleteButton).getVisibility());
		// On an author's page this button finishes the screen, whereas in the own library it
		// starts MainActivity.
		screen.findViewById(R.id.btnMianHelp).performClick();
		assertTrue(screen.isFinishing());

		// the author's data can't be had: said so, and the loading is gone
		StubServer.outage.down("/vidora/openapi/user/getuserinfo");
		LocalVideosActivity failed = Host.start(LocalVideosActivity.class, new Intent().putExtra("作者的guid", "u10003"));
		Host.waitFor(() -> "获取会员信息失败！".equals(text(failed.headerView, R.id.tvShowUserInfohint)));
		// The check also covers the loading: no circle progress dialog may still be showing after
		// the failure.
		assertFalse(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.anyMatch(shown -> shown instanceof com.rd.ui.CircleProgressDialog && shown.isShowing()));
	}

	/**
	 * Overload of text that looks the view up in the activity instead of in a view.
	 */
	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void buttonsAvatarCommentHintAndUploadProgress() throws Exception {
		// logged out: the account button asks for a log-in
		LocalVideosActivity screen = Host.start(LocalVideosActivity.class, new Intent());
		screen.loginButton.performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(com.rd.login.UserLogin.class.getName(), login.intent.getComponent().getClassName());
		// The request code 20 is what the last test replays through onActivityResult to finish a
		// login.
		assertEquals(20, login.requestCode);

		MeVideoListTest.logIn();
		// The 3 passed last is the new-comment count that the header hint shows below; CountStats
		// is reset at the end because this state outlives the test.
		com.rd.account.CountStats.update(0, 0, 3);
		screen = Host.start(LocalVideosActivity.class, new Intent());
		// A final copy is needed for the lambda because screen is reassigned.
		LocalVideosActivity library = screen;
		Host.waitFor(() -> library.videoAdapter.getPage() != null);
		screen.loginButton.performClick();
		assertEquals(MyAccountActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// three new comments: the hint opens the square
		TextView hint = (TextView) screen.headerView.findViewById(R.id.toast_show_count);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(hint.getText().toString().contains("3"));
		hint.performClick();
		Intent square = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), square.getComponent().getClassName());
		assertTrue(square.getBooleanExtra("返回到发现", false));
		assertEquals(View.GONE, hint.getVisibility());

		// square and create, once they are enabled; home
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		screen.showSquareView.performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("返回到发现", false));
		screen.createVideoView.performClick();
		assertEquals(LiveCameraActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.btnMianHelp).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// the avatar: a picture from the album, cropped, shown and uploaded
		screen.userHeadView.performClick();
		// Entry 0 of the chooser is the album; entry 1, used below, is the camera.
		ShownDialogs.pick(0);
		org.robolectric.shadows.ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		File pictures = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM");
		pictures.mkdirs();
		File picture = com.rd.xpk.editor.XpkTestMedia.picture(pictures, "me.png", 120, 120, 0xFF336699);
		// The album result carries the picture's file URI, and the screen answers it by starting
		// the crop on that same path.
		shadowOf(screen).receiveResult(album.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(picture)));
		org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picture.getPath(), crop.intent.getData().getPath());
		android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF336699);
		// The crop result hands back the cropped bitmap in the "data" extra, which the screen
		// uploads.
		shadowOf(screen).receiveResult(crop.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The new avatar URL contains the user id followed by '-', and the server must hold the
		// uploaded bytes.
		Host.waitFor(() -> UserSession.getAvatarUrl().contains("u10001-"));
		assertTrue(StubServer.appData.user("u10001").avatarData.length > 0);
		// a photo: the screen made again while the camera app takes it crops that photo
		screen.userHeadView.performClick();
		ShownDialogs.pick(1);
		android.net.Uri photo = shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		android.os.Bundle state = new android.os.Bundle();
		screen.onSaveInstanceState(state);
		LocalVideosActivity again = Robolectric.buildActivity(LocalVideosActivity.class, new Intent()).setup(state).get();
		// Result code 6 arrives with an empty intent, so the photo path can only come from the
		// state saved before the screen was made again.
		again.onActivityResult(6, android.app.Activity.RESULT_OK, new Intent());
		assertEquals(photo.getPath(), shadowOf(again).getNextStartedActivityForResult().intent.getData().getPath());

		// an upload's progress over the screen, gone when it completes
		TextView progress = (TextView) screen.findViewById(R.id.tvUpload);
		app.sendBroadcast(new Intent("uploadreceiver").putExtra("progress", "上传中 40%").putExtra("size", "2MB").putExtra("will", "剩余1分钟"));
		shadowOf(Looper.getMainLooper()).idle();
		// The text joins size, progress and remaining time with single spaces.
		assertEquals("2MB 上传中 40% 剩余1分钟", progress.getText().toString());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// A progress of "上传完成" hides the view instead of updating it.
		app.sendBroadcast(new Intent("uploadreceiver").putExtra("progress", "上传完成").putExtra("size", "2MB").putExtra("will", ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, progress.getVisibility());
		com.rd.account.CountStats.reset();
	}

	@Test
	public void deletePublishedAndFavouriteAndCommentAfterLogIn() throws Exception {
		MeVideoListTest.logIn();
		LocalVideosActivity screen = Host.start(LocalVideosActivity.class, new Intent());
		screen.uploadRadio.performClick();
		Host.waitFor(() -> screen.videoAdapter.getPage().getType() == 2 && screen.videoAdapter.getCount() == 2);

		// a comment asked for before logging in: the panel, its permission, its limit, the post
		VideoItem video = screen.videoAdapter.getVideoItem(1);
		int comments = video.getCmtCount();
		// The pending comment is stored before the login result is replayed with code 20, and the
		// screen then runs that action, opening the comment panel over the main layout.
		com.rd.common.UserManager.setPendingAction(new com.rd.model.ActionInfo(com.rd.common.ActionType.CMT, video, 0));
		screen.onActivityResult(20, 20, null);
		// 300 ms lets the panel finish appearing before its views are used.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		View panel = screen.findViewById(ResIds.ViewIds.commentPanel);
		assertEquals(View.GONE, screen.findViewById(R.id.main_layout).getVisibility());
		View send = panel.findViewById(ResIds.ViewIds.commentSend);
		Host.waitFor(send::isEnabled);
		android.widget.EditText input = (android.widget.EditText) panel.findViewById(ResIds.ViewIds.commentInput);
		send.performClick();
		ShownDialogs.waitFor("你输入的评论为空");
		// This builds 96 copies of '好', which brings the remaining count to -1, one past the
		// limit, so the post is refused.
		input.setText(new String(new char[96]).replace('\0', '好'));
		assertEquals("-1 ", ((TextView) panel.findViewById(ResIds.ViewIds.wordCount)).getText().toString());
		send.performClick();
		ShownDialogs.waitFor("字数超出限制");
		input.setText("拍得真好");
		send.performClick();
		// The video's comment count must rise by exactly one, and the server must hold the text as
		// the newest comment.
		Host.waitFor(() -> video.getCmtCount() == comments + 1);
		assertEquals("拍得真好", StubServer.appData.comments(video.getFid()).get(0).content);
		// A successful post clears the input.
		assertEquals("", input.getText().toString());
		panel.findViewById(ResIds.ViewIds.commentClose).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.main_layout).getVisibility());

		// a published video deleted on the server; the count follows
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		row(screen, 0).findViewById(ResIds.ViewIds.deleteButton).performClick();
		ShownDialogs.positive(ShownDialogs.waitFor("是否删除已发布视频？"));
		Host.waitFor(() -> "1".equals(screen.uploadVideoNumView.getText().toString()));
		assertTrue(StubServer.appData.video("f1004").deleted);
		// Deleting f1004 removes 猫咪日常, leaving only 海边日落.
		assertEquals("海边日落|", titles(screen));

		// a favourite removed
		screen.collectRadio.performClick();
		Host.waitFor(() -> screen.videoAdapter.getPage().getType() == 3 && "街头美食|".equals(titles(screen)));
		// This waits until more than a second has passed since the adapter's recorded last click,
		// so the delete click does not fall inside that window.
		Host.waitFor(() -> System.currentTimeMillis() - 1000 > (Long) ReflectionHelpers.getField(screen.videoAdapter, "lastClickTime"));
		row(screen, 0).findViewById(ResIds.ViewIds.deleteButton).performClick();
		ShownDialogs.positive(ShownDialogs.waitFor("是否取消收藏该视频？"));
		Host.waitFor(() -> "0".equals(screen.collectVideoNumView.getText().toString()));
		// f1002 is the favourite shown as 街头美食; the server must no longer list it for the user.
		assertFalse(StubServer.appData.user("u10001").favourites.contains("f1002"));
		assertEquals(0, screen.videoAdapter.getCount());
	}
}
