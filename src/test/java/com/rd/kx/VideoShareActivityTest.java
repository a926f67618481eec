/*
 * Robolectric tests drive the share screen the way the video list and the editor open it, against
 * a stub server that is started once per class and reset before each test. Most tests log in,
 * write a short clip into a temporary folder, and open the screen through Host with the extras the
 * list sends. They then tap its views and check the broadcasts heard, the videos the stub server
 * stored, the local video list and the activities started. Results that arrive after a click are
 * awaited with Host.waitFor, and delayed main-looper work is run with idle.
 */
package com.rd.kx;

import static com.rd.kx.PlayShareSupport.dialogText;
import static com.rd.kx.PlayShareSupport.login;
import static com.rd.kx.PlayShareSupport.network;
import static com.rd.kx.PlayShareSupport.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rd.common.UserManager;
import com.rd.kx.modal.AppSettings;
import com.rd.model.IVideoItemInfo;

import com.rd.activity.EditVideoThemeActvity;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.model.VideoPlatform;
import com.rd.kx.res.ResIds;
import com.rd.kx.videolist.VideoListManager;
import com.rd.xpk.editor.XpkTestMedia;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeActivity;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.onekeyshareapi.PlatformItem;

import stubhost.Host;
import stubserver.AppData;
import stubserver.StubServer;

/** Publishing one's own video from the share screen, and its upload. */
@RunWith(RobolectricTestRunner.class)
public class VideoShareActivityTest {

	/**
	 * Each test gets a fresh directory for the clips, covers and oversized files it writes, and
	 * JUnit removes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;

	/**
	 * Starting the stub server is class-wide; only its data is reset per test.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// The stub data is reset so that stored videos, bindings and scores from an earlier test
		// cannot change counts such as the six videos expected later.
		StubServer.appData.reset();
		app = RuntimeEnvironment.getApplication();
		// network(2) is the connected state every test starts in; the checks test switches to
		// network(0) to get the offline message and then back to 2.
		network(2);
		// the app's folders, its list and the upload state are process-wide: each test starts them afresh
		Host.newProcess();
		// A leftover upload flag would make Done show the wait-for-upload message instead of
		// sharing.
		UserManager.getInstance().setUploadState(false);
	}

	/** A clip of three seconds, as the video list shows one of the device's videos (its media store id). */
	private VideoItem clip() throws Exception {
		// XpkTestMedia writes a real small video. Its size on disk is what the upload test
		// compares with the bytes the server received, while the 3000 ms duration below is set on
		// the item separately.
		File file = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 1000, Color.RED, Color.GREEN, Color.BLUE);
		VideoItem item = new VideoItem();
		item.setId(7);
		item.setPath(file.getPath());
		item.setTitleLocal("clip");
		item.setDuration(3000);
		return item;
	}

	/** The share screen as the video list's Share opens it. */
	private VideoShareActivity openFromList(VideoItem item, int shareType) {
		// The extra keys must match the ones the screen reads, odd ones included. MODE_NEW marks a
		// share from the list, while the back test uses MODE_EDIT. With shareType 1 the text limit
		// is 95 and the video is uploaded; with 2 the limit is 120 and a GIF goes to Weibo.
		Intent intent = new Intent().putExtra("video_info_key", item.toBundle()).putExtra("video_info_title", "海边的风")
				.putExtra(VideoShareActivity.fromActivityKey, VideoShareActivity.MODE_NEW).putExtra("shareType", shareType);
		return Host.start(VideoShareActivity.class, intent);
	}

	/**
	 * A receiver on the application context records the named string extra of each broadcast. The
	 * copy-on-write list lets waitFor's checks read it while deliveries still add to it.
	 */
	private List<String> listen(String action, String extra) {
		List<String> heard = new CopyOnWriteArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getStringExtra(extra));
			}
		}, new IntentFilter(action));
		return heard;
	}

	/**
	 * Moves the paused main looper's clock forward by millis and runs every task posted to fall
	 * due in that span.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The device knows where it is. */
	private void locate(double latitude, double longitude) {
		// Both location permissions are granted and the network provider enabled first; without
		// them the simulated fix would not reach the screen. The screen shows the fix with five
		// decimals, so 30.25 becomes "30.25000".
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf(locations).simulateLocation(here);
	}

	/**
	 * Reloads the list manager and copies its items into a fresh list, so each check sees what the
	 * share path saved.
	 */
	private static List<IVideoItemInfo> myVideos() {
		VideoListManager.getInstance().loadItems();
		ArrayList<IVideoItemInfo> list = new ArrayList<>();
		VideoListManager.getInstance().collectItems(true, list);
		return list;
	}

	@Test
	public void aPublicVideoIsListedUploadedAndShared() throws Exception {
		login("demo@kx.example", "123456");
		locate(30.25, 120.16);
		// The receiver is registered before the screen opens, so progress.get(0) is the very first
		// message sent.
		List<String> progress = listen("uploading上传进度", "progress");
		VideoItem clip = clip();
		VideoShareActivity screen = openFromList(clip, 1);
		TextView place = (TextView) screen.findViewById(ResIds.ViewIds.tvLocation);
		// Done is tapped only after the location text appears, so the saved item carries the place
		// checked below.
		Host.waitFor(() -> "30.25000,120.16000".equals(place.getText().toString()));
		assertEquals("海边的风", ((TextView) screen.findViewById(ResIds.ViewIds.editContent)).getText().toString());

		screen.findViewById(ResIds.ViewIds.layoutDone).performClick();
		// Both the completion message and the cleared upload flag are awaited, because either can
		// come first.
		Host.waitFor(() -> progress.contains("上传完成") && !UserManager.getInstance().isUploading());
		assertEquals("准备上传", progress.get(0));
		assertTrue(progress.toString(), progress.contains("上传中 100%"));

		// uploaded to the platform the settings name, registered with its shots, then shared with the text
		AppData.Video uploaded = StubServer.appData.videos().get(StubServer.appData.videos().size() - 1);
		assertEquals("u10001", uploaded.guid);
		assertEquals("海边的风", uploaded.title);
		assertEquals(AppSettings.getVideoPlatform().toString(), uploaded.platform);
		// Equal lengths show that the whole file was sent.
		assertEquals(new File(clip.getPath()).length(), uploaded.data.length);
		assertFalse(uploaded.shots.isEmpty());
		// The status is awaited rather than asserted, because it can still change after the
		// completion broadcast.
		Host.waitFor(() -> uploaded.status == 0);

		// the list holds it with its place and ids on the platform
		List<IVideoItemInfo> mine = myVideos();
		assertEquals(1, mine.size());
		VideoItem listed = (VideoItem) mine.get(0);
		assertEquals(uploaded.vid, listed.getVid());
		assertEquals("30.25000,120.16000", listed.getLocationText());

		// the main screen opens on the me tab
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("gotomefragment,,刷新ui onactivityresult", false));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anRdUploadIsCheckedNamedAndShared() throws Exception {
		login("demo@kx.example", "123456");
		// With the server naming "RD" as the platform, the listed item keeps the server's fid as
		// both vid and fid, unlike the default path where vid comes from the server's vid.
		StubServer.appData.setUploadPlatform("RD");
		List<String> progress = listen("uploading上传进度", "progress");
		VideoShareActivity screen = openFromList(clip(), 1);
		screen.findViewById(ResIds.ViewIds.layoutDone).performClick();
		Host.waitFor(() -> progress.contains("上传完成"));
		AppData.Video uploaded = StubServer.appData.videos().get(StubServer.appData.videos().size() - 1);
		assertEquals("RD", uploaded.platform);
		// The author name is set on the server record after the upload ends, so it is awaited
		// together with the status.
		Host.waitFor(() -> uploaded.status == 0 && "小秀".equals(uploaded.author));
		VideoItem listed = (VideoItem) myVideos().get(0);
		assertEquals(uploaded.fid, listed.getVid());
		assertEquals(uploaded.fid, listed.getFid());
	}

	/** Taps Done on a new share screen of the clip (the screen ignores a second tap within 1.5 s). */
	private VideoShareActivity tapDone(VideoItem item, String text) {
		// Share type 1 is the public video share, with its 95-character limit.
		return tapDone(item, 1, text);
	}

	private VideoShareActivity tapDone(VideoItem item, int shareType, String text) {
		// Each call opens a fresh screen, so the 1.5 s guard against a repeated tap cannot swallow
		// the click.
		VideoShareActivity screen = openFromList(item, shareType);
		((EditText) screen.findViewById(ResIds.ViewIds.editContent)).setText(text);
		screen.findViewById(ResIds.ViewIds.layoutDone).performClick();
		return screen;
	}

	@Test
	public void theChecksBeforeSharingTellWhatIsWrong() throws Exception {
		login("demo@kx.example", "123456");
		VideoItem clip = clip();
		// Replacing the 96 NUL chars of a new array gives 96 copies of one character, one over the
		// limit of 95 for type 1; 121 copies are one over the limit of 120 for type 2.
		tapDone(clip, new String(new char[96]).replace('\0', '海'));
		assertEquals("超过95个字符", dialogText());
		tapDone(clip, 2, new String(new char[121]).replace('\0', '海'));
		assertEquals("超过120个字符", dialogText());

		// The flag is cleared again right after, so the later taps get past this check to the
		// network check.
		UserManager.getInstance().setUploadState(true);
		tapDone(clip, "海");
		assertEquals("正在上传中,等待视频上传完成", dialogText());
		UserManager.getInstance().setUploadState(false);

		network(0);
		VideoShareActivity screen = tapDone(clip, "海");
		assertEquals("网络不可用,请检测网络", dialogText());
		// Offline, nothing reaches the server (the count stays at the six it holds) and the screen
		// stays open.
		assertTrue(StubServer.appData.videos().size() == 6 && !screen.isFinishing());

		// a file over 1024 MB is kept here, not uploaded
		network(2);
		File big = new File(folder.getRoot(), "big.mp4");
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(big, "rw")) {
			// setLength makes the file 1025 MB at once without writing its contents, one MB over
			// the 1024 MB limit.
			file.setLength(1025L * 1024 * 1024);
		}
		VideoItem item = clip();
		item.setPath(big.getPath());
		tapDone(item, "海");
		// The size message is awaited because it appears after the tap, and the server count
		// afterwards shows no upload began.
		Host.waitFor(() -> app.getString(ResIds.StringIds.msgFileTooLarge).equals(dialogText()));
		assertFalse(UserManager.getInstance().isUploading());
		assertEquals(6, StubServer.appData.videos().size());
	}

	/** The apps of the device that take a shared video. */
	private void installShareTargets() {
		String[][] apps = { { "QQ空间", "com.qzone", "com.qzone.Publish" }, { "微信", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI" },
				{ "视频播放器", "com.example.player", "com.example.player.Share" } };
		Intent share = new Intent(Intent.ACTION_SEND).setType("video/*");
		for (String[] app : apps) {
			ResolveInfo info = new ResolveInfo();
			info.nonLocalizedLabel = app[0];
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app[1];
			info.activityInfo.name = app[2];
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = app[1];
			// The loop variable app hides the field, so the package manager is reached through
			// this.app.
			shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(share, info);
		}
	}

	/** A private share of a new clip to the app of that label. */
	private VideoShareActivity sharePrivately(String label) throws Exception {
		VideoShareActivity screen = openFromList(clip(), 1);
		((RadioButton) screen.findViewById(ResIds.ViewIds.rbPrivate)).setChecked(true);
		// Choosing private hides Done; the share starts instead by tapping a platform row.
		assertEquals(View.GONE, screen.findViewById(ResIds.ViewIds.layoutDone).getVisibility());
		// Each row is built with getView and clicked when its label matches, the same path a tap
		// on the list takes.
		for (int i = 0; i < screen.platformAdapter.getCount(); i++) {
			if (label.equals(((PlatformItem) screen.platformAdapter.getItem(i)).getLable())) {
				screen.platformAdapter.getView(i, null, null).performClick();
			}
		}
		return screen;
	}

	@Test
	public void privateVideosGoToQzoneWechatOrAnotherApp() throws Exception {
		login("demo@kx.example", "123456");
		installShareTargets();
		// The stub's live score list for the user is kept, and scored is the count before any
		// share, so later waits look for one and two more.
		List<AppData.Score> scores = StubServer.appData.user("u10001").scores;
		int scored = scores.size();

		VideoShareActivity screen = sharePrivately("QQ空间");
		assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("gotomefragment,,刷新ui onactivityresult", false));
		assertTrue(screen.isFinishing());
		VideoItem listed = (VideoItem) myVideos().get(0);
		// A private share to QQ space is saved under the SIMI platform with vid "0", since nothing
		// was uploaded.
		assertEquals(VideoPlatform.SIMI, listed.getPlatform());
		assertEquals("0", listed.getVid());

		// WeChat gets the file and a shot with a play badge; a done share earns score
		sharePrivately("微信");
		Host.waitFor(() -> scores.size() == scored + 1);
		assertEquals("分享视频", scores.get(scored).title);

		// another app gets the file for result 30; its return earns score too and goes to the main screen
		screen = sharePrivately("视频播放器");
		// Sharing to another app starts it for result with request code 30 and the video file as
		// EXTRA_STREAM.
		ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(30, sent.requestCode);
		assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
		assertEquals("com.example.player.Share", sent.intent.getComponent().getClassName());
		assertTrue(new File(((Uri) sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
		// Returning RESULT_OK through onActivityResult is what earns the second score and opens
		// the main screen.
		shadowOf(screen).receiveResult(sent.intent, Activity.RESULT_OK, null);
		Host.waitFor(() -> scores.size() == scored + 2);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aGifGoesToABoundSinaWeiboAndFriendsCanBeNamed() throws Exception {
		login("demo@kx.example", "123456");
		List<String> progress = listen("uploadgif", "progress");
		VideoShareActivity screen = openFromList(clip(), 2);
		// The Weibo guide dialog is posted with a delay, and 1100 ms of looper time covers it.
		idle(1100);
		assertEquals(app.getString(ResIds.StringIds.msgWeiboGuide), dialogText());
		tapDialog(R.id.btn_positive);
		assertTrue(AppSettings.isWeiboGuideShown());

		// binding: ShareSDK's authorisation page names the account; the app's server is told
		CheckBox bound = (CheckBox) screen.findViewById(ResIds.ViewIds.cbWeibo);
		// Tapping the unchecked box starts ShareSDK's authorisation page; idle lets the start be
		// recorded.
		bound.performClick();
		idle(10);
		Intent page = shadowOf(app).getNextStartedActivity();
		// Robolectric does not run a started activity by itself, so the authorisation page is
		// built from the recorded intent.
		AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class, page).setup().get();
		authorize(authorize, "kx_weibo");
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		// Three results are awaited together: the box checked, the server holding the binding, and
		// the friend names stored in the platform's database.
		Host.waitFor(() -> bound.isChecked() && StubServer.appData.user("u10001").weibo.containsKey("1")
				&& "Vidora视频".equals(weibo.getDb().get("friends")));
		assertEquals("kx_weibo", StubServer.appData.user("u10001").weibo.get("1").get("nickname"));

		// @friends: the followed accounts of the bound Weibo
		screen.findViewById(ResIds.ViewIds.tvWeiboBind).performClick();
		// The friends dialog appears after the followed accounts are read, so the test waits until
		// it is showing.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog friends = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView names = friends.getListView();
		assertEquals("Vidora视频", names.getAdapter().getItem(0).toString());
		// Clicking the first row checks that name; the positive button then appends it as "@name "
		// with a trailing space.
		names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
		friends.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		EditText text = (EditText) screen.findViewById(ResIds.ViewIds.editContent);
		assertTrue(text.getText().toString(), text.getText().toString().endsWith("@Vidora视频 "));

		// the first seconds become a GIF, shared to Weibo while the main screen opens
		screen.findViewById(ResIds.ViewIds.layoutDone).performClick();
		// The success message is awaited before finishing is checked, because the share completes
		// after the tap.
		Host.waitFor(() -> progress.contains("新浪微博分享成功!"));
		// the screen reports the share under way as it hands it on; the platform's answer may come first
		assertTrue(progress.toString(), progress.contains("微博分享中"));
		assertTrue(screen.isFinishing());

		// unbinding tells the server too
		screen = openFromList(clip(), 2);
		CheckBox box = (CheckBox) screen.findViewById(ResIds.ViewIds.cbWeibo);
		assertTrue(box.isChecked());
		box.performClick();
		Host.waitFor(() -> !StubServer.appData.user("u10001").weibo.containsKey("1"));
		assertFalse(box.isChecked());
	}

	/** Names the account on ShareSDK's authorisation page and confirms. */
	static void authorize(Activity page, String account) {
		// Collects every view under the content root, fills each EditText with the account, then
		// clicks each button whose text is "授权". The two passes make sure the text is in place
		// before the click.
		ViewGroup root = (ViewGroup) page.findViewById(android.R.id.content);
		List<View> views = new ArrayList<>();
		collect(root, views);
		for (View v : views) {
			if (v instanceof EditText) {
				((EditText) v).setText(account);
			}
		}
		for (View v : views) {
			if (v instanceof Button && "授权".equals(((Button) v).getText().toString())) {
				v.performClick();
			}
		}
	}

	/**
	 * Depth-first walk that adds each view before its children, so the content root is first in
	 * the list.
	 */
	private static void collect(View v, List<View> into) {
		into.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), into);
			}
		}
	}

	@Test
	public void coverAndTopicComeFromTheirScreens() throws Exception {
		login("demo@kx.example", "123456");
		VideoShareActivity screen = openFromList(clip(), 1);
		// A short idle lets work posted when the screen opened run before the cover is tapped.
		idle(10);
		screen.findViewById(ResIds.ViewIds.tvCover).performClick();
		ShadowActivity.IntentForResult cover = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(VideoThumbnailActivity.class.getName(), cover.intent.getComponent().getClassName());
		assertEquals(22, cover.requestCode);
		// The cover screen receives the item's 3000 ms duration.
		assertEquals(3000, cover.intent.getLongExtra("设置封面...视频持续时间ms", 0));
		File picture = XpkTestMedia.picture(folder.getRoot(), "cover.png", 32, 18, Color.YELLOW);
		// The picture path comes back under "data" with result code 56, and the thumbnail then
		// shows that picture, checked by its 32-pixel width.
		shadowOf(screen).receiveResult(cover.intent, 56, new Intent().putExtra("data", picture.getPath()));
		ImageView thumbnail = (ImageView) screen.findViewById(ResIds.ViewIds.ivThumbnail);
		assertEquals(32, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		screen.findViewById(ResIds.ViewIds.btnTheme).performClick();
		ShadowActivity.IntentForResult topic = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(33, topic.requestCode);
		// The topic screen is built from the intent sent for request 33; its list fills from the
		// stub server with five topics.
		EditVideoThemeActvity topics = Robolectric.buildActivity(EditVideoThemeActvity.class, topic.intent).setup().get();
		ListView list = (ListView) topics.findViewById(R.id.theme_list);
		Host.waitFor(() -> list.getAdapter().getCount() == 5);
		// The item at position 3 sets the topic screen's result, which is handed back to the share
		// screen to prefix "#旅行# " to the title.
		list.performItemClick(null, 3, 3);
		shadowOf(screen).receiveResult(topic.intent, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
		assertEquals("#旅行# 海边的风", ((EditText) screen.findViewById(ResIds.ViewIds.editContent)).getText().toString());
	}

	@Test
	public void backFromAnEditedCopyDeletesItOnConfirmation() throws Exception {
		// No login is needed: this path ends before any upload.
		VideoItem clip = clip();
		Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
		// The editor path is reached through VideoShareHelper from a plain activity in MODE_EDIT,
		// and the share screen starts from the intent it sent.
		VideoShareHelper.startVideoShare(editor, clip.getPath(), VideoShareActivity.MODE_EDIT);
		VideoShareActivity screen = Host.start(VideoShareActivity.class, shadowOf(editor).getNextStartedActivity());
		screen.onBackPressed();
		assertEquals("是否放弃分享?", dialogText());
		// Declining keeps both the file and the screen.
		tapDialog(R.id.btn_negative);
		assertTrue(new File(clip.getPath()).isFile());
		screen.onBackPressed();
		// Confirming deletes the edited clip, opens the main screen and finishes.
		tapDialog(R.id.btn_positive);
		assertFalse(new File(clip.getPath()).exists());
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
