/*
 * Opens a video's detail screen the way the app does and checks its behaviour. The screens run
 * under Robolectric against StubServer, which is started once for the class. setUp resets the
 * server's data and outages, sets network level 2 and installs PlayerDevice. open() lets
 * MediaUtils build the launch intent from a bare caller activity, then starts that intent through
 * Host. Tests then poll with Host.waitFor, or advance the main looper with idle(), until server
 * state, views and dialogs settle. Logged-in state comes from PlayShareSupport.login, and the
 * tests that need an account call it first.
 */
package com.rd.kx;

import static com.rd.kx.PlayShareSupport.dialogText;
import static com.rd.kx.PlayShareSupport.login;
import static com.rd.kx.PlayShareSupport.network;
import static com.rd.kx.PlayShareSupport.tapDialog;
import static com.rd.kx.PlayShareSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rd.common.LoginPromptDialog;
import com.rd.kx.utils.CommentDialog;
import com.rd.model.Comment;

import com.rd.kx.modal.VideoItem;
import com.rd.kx.player.TextureViewPlayer;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.MediaUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import stubhost.Host;
import stubserver.StubServer;

/** A video's detail screen, as MediaUtils opens it: its play addresses, players, network checks, full screen, Back. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {

	private Application app;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		StubServer.appData.reset();
		StubServer.outage.reset();
		app = RuntimeEnvironment.getApplication();
		// theNetworkIsCheckedFirst shows that levels 0 and 1 bring up prompts before anything
		// plays; every test starts from 2.
		network(2);
		PlayerDevice.install(12000);
	}

	private static void idle(long millis) {
		// Moves the main looper's clock forward and runs the tasks that fall due. Tests use it to
		// let broadcasts arrive, or to show that nothing happened within a span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The detail screen that MediaUtils opens for the video. */
	private VideoDetailActivity open(VideoItem item) {
		// A bare activity serves as the caller, so the intent MediaUtils starts can be read back
		// from its shadow and checked before being started for real.
		android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		MediaUtils.openVideoDetail(caller, item);
		Intent sent = shadowOf(caller).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), sent.getComponent().getClassName());
		return Host.start(VideoDetailActivity.class, sent);
	}

	@Test
	public void eachPlayAddressPlaysOnItsPlayerAndCountsThePlay() throws Exception {
		// The view count is read before opening; the play must raise it by exactly one.
		int views = StubServer.appData.video("f1001").views;
		VideoDetailActivity iqiyi = open(video("f1001"));
		TextureViewPlayer player = (TextureViewPlayer) iqiyi.findViewById(ResIds.ViewIds.videoPlayer);
		View webView = iqiyi.findViewById(ResIds.ViewIds.webView);
		Host.waitFor(() -> player.getVisibility() == View.VISIBLE && webView.getVisibility() == View.GONE);
		// Surfaces have to be shown before the texture player can report that it is playing.
		PlayerDevice.showSurfaces(player);
		Host.waitFor(() -> player.isPlaying() && StubServer.appData.video("f1001").views == views + 1);

		// Each of the other ids goes to a different player: the second to its own player view
		// (with the texture player gone), the third to the player container, and the fifth to the
		// web view loading its play page.
		VideoDetailActivity youku = open(video("f1002"));
		Host.waitFor(() -> youku.playerDelegate.getMediaPlayerDelegate().isPlaying());
		assertEquals(View.VISIBLE, youku.findViewById(ResIds.ViewIds.youkuPlayerView).getVisibility());
		assertEquals(View.GONE, youku.findViewById(ResIds.ViewIds.videoPlayer).getVisibility());

		int letvViews = StubServer.appData.video("f1003").views;
		VideoDetailActivity letv = open(video("f1003"));
		Host.waitFor(() -> letv.playerController.isPlaying() && StubServer.appData.video("f1003").views == letvViews + 1);
		assertEquals(View.VISIBLE, letv.findViewById(ResIds.ViewIds.playerContainer).getVisibility());

		VideoDetailActivity screen = open(video("f1005"));
		WebView page = (WebView) screen.findViewById(ResIds.ViewIds.webView);
		Host.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://www.app-site.example/play/f1005.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	@Test
	public void aFailedFetchIsTriedFiveTimesThenTold() throws Exception {
		VideoItem item = video("f1001");
		// With the play-address endpoint refusing, the screen gives up and shows the message after
		// exactly five refused requests.
		StubServer.outage.down("/vidora/openapi/upfile/getplayurl");
		open(item);
		Host.waitFor(() -> "无法播放该视频!".equals(dialogText()));
		assertEquals(5, StubServer.outage.refused("/vidora/openapi/upfile/getplayurl"));
	}

	@Test
	public void theNetworkIsCheckedFirst() throws Exception {
		VideoItem item = video("f1005");
		network(0);
		VideoDetailActivity screen = open(item);
		// The prompt is already up when open returns, with no waiting; its positive button closes
		// the screen.
		assertEquals("当前无网络使用情况，无法进行播放，确定退出？", dialogText());
		tapDialog(R.id.btn_positive);
		assertTrue(screen.isFinishing());

		network(1);
		screen = open(item);
		WebView page = (WebView) screen.findViewById(ResIds.ViewIds.webView);
		assertEquals("您现在使用的是移动数据网络，播放需要花费流量，是否继续播放？", dialogText());
		// Half a second with no page loaded shows that, on mobile data, playback waits for the
		// user's answer.
		idle(500);
		assertNull(shadowOf(page).getLastLoadedUrl());
		tapDialog(R.id.btn_positive);
		Host.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
	}

	/** The device held at an angle, as its accelerometer tells it. */
	private static void turn(SensorManager sensors, Sensor accelerometer, int degrees) {
		// At 90 degrees gravity lies along the negative x axis (held sideways); any other angle
		// puts it along y (upright).
		float[] values = degrees == 90 ? new float[] { -9.8f, 0, 0 } : new float[] { 0, 9.8f, 0 };
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(values).setTimestamp(System.nanoTime()).build());
	}

	@Test
	public void fullScreenByTurningAndByTheButton() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the screen opens, so the screen can find it and listen
		// to it.
		shadowOf(sensors).addSensor(accelerometer);
		VideoDetailActivity screen = open(video("f1001"));
		TextureViewPlayer player = (TextureViewPlayer) screen.findViewById(ResIds.ViewIds.videoPlayer);
		Host.waitFor(() -> player.getVisibility() == View.VISIBLE);
		PlayerDevice.showSurfaces(player);
		Host.waitFor(player::isPlaying);
		View content = screen.findViewById(ResIds.ViewIds.contentLayout);

		turn(sensors, accelerometer, 90);
		assertEquals(View.GONE, content.getVisibility());
		// Turning sideways hides the content under the player and asks for sensor landscape;
		// turning upright restores the content and portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
		turn(sensors, accelerometer, 0);
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());

		screen.findViewById(ResIds.ViewIds.fullscreenButton).performClick();
		assertEquals(View.GONE, content.getVisibility());
		// In full screen, Back only leaves full screen; the screen does not finish.
		screen.onBackPressed();
		assertEquals(View.VISIBLE, content.getVisibility());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aPushedVideoOpensAndBackReturnsToDiscover() throws Exception {
		login("demo@kx.example", "123456");
		Host.start(LogoActivity.class, new Intent().putExtra("xg_custom_content", "{\"ptype\":\"S\",\"fid\":\"f1005\"}"));
		// The wait ends on either title, so the assert that follows shows the dialog names the
		// pushed video (f1005) and not the other one.
		Host.waitFor(() -> "海边日落".equals(dialogText()) || "晨跑".equals(dialogText()));
		assertEquals("晨跑", dialogText());
		tapDialog(R.id.btn_positive);
		Intent sent = shadowOf(app).getNextStartedActivity();
		// backtomain marks a screen opened from a push; with it set, Back later reopens the main
		// screen instead of simply closing.
		assertTrue(sent.getBooleanExtra("backtomain", false));
		VideoDetailActivity screen = Host.start(VideoDetailActivity.class, sent);

		// while it is open, a push broadcast opens another video
		app.sendBroadcast(new Intent("com.rd.kx.push_serve_receiver").putExtra("video_info_key", video("f1003")));
		idle(10);
		// A push that arrives while a detail screen is open starts a new screen for the pushed
		// video and finishes the current one.
		Intent pushed = shadowOf(screen).getNextStartedActivity();
		assertEquals("f1003", ((VideoItem) pushed.getParcelableExtra("video_info_key")).getFid());
		assertTrue(screen.isFinishing());

		screen = Host.start(VideoDetailActivity.class, sent);
		List<Intent> updates = new ArrayList<>();
		// The receiver is registered before Back is pressed, and idle(10) lets the update
		// broadcast reach it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates.add(intent);
			}
		}, new IntentFilter("com.rd.kx.my_update_main_receiver"));
		screen.findViewById(ResIds.ViewIds.backButton).performClick();
		idle(10);
		assertEquals("f1005", ((VideoItem) updates.get(0).getParcelableExtra("videoItem")).getFid());
		Intent main = shadowOf(screen).getNextStartedActivity();
		// The flags must be exactly these two: any other flag would fail the equality.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
		MainActivity mainScreen = Host.start(MainActivity.class, main);
		mainScreen.getSupportFragmentManager().executePendingTransactions();
		assertTrue(mainScreen.getSupportFragmentManager().findFragmentById(ResIds.ViewIds.fragmentContainer) instanceof MainDiscoverFragment);
	}

	@Test
	public void relatedVideosComeFromTheServerAndATapOpensOne() throws Exception {
		VideoDetailActivity screen = open(video("f1001"));
		Host.waitFor(() -> screen.relatedAdapter != null && screen.relatedAdapter.getCount() == 1);
		assertEquals(View.VISIBLE, screen.listView.getVisibility());
		assertEquals("f1004", screen.relatedAdapter.getVideo(0).getFid());
		// List positions count header rows, so the first related video sits at position
		// getHeaderViewsCount().
		screen.listView.performItemClick(null, screen.listView.getHeaderViewsCount(), 0);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("f1004", ((VideoItem) sent.getParcelableExtra("video_info_key")).getFid());
		assertTrue(screen.isFinishing());
	}

	/** Types into the comment box and sends it. */
	private static void send(Dialog box, String text) {
		((EditText) box.findViewById(R.id.comment_dialog_input)).setText(text);
		box.findViewById(R.id.comment_dialog_send).performClick();
	}

	@Test
	public void commentsNeedALogInAndAreCheckedPostedAndReplied() throws Exception {
		VideoDetailActivity screen = open(video("f1001"));
		Host.waitFor(() -> screen.commentAdapter != null && screen.commentAdapter.getCount() == 2);

		// logged out: the prompt; going on without logging in, the server refuses
		screen.findViewById(ResIds.ViewIds.commentInput).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginPromptDialog);
		tapDialog(R.id.btn_continue);
		// Going on without logging in still sends the comment request, and the server's refusal
		// comes back as a message.
		Host.waitFor(() -> "请先登录".equals(dialogText()));

		// logging in from the prompt opens the comment box on return
		screen.findViewById(ResIds.ViewIds.commentInput).performClick();
		tapDialog(R.id.btn_login);
		ShadowActivity.IntentForResult toLogin = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(com.rd.login.UserLogin.class.getName(), toLogin.intent.getComponent().getClassName());
		assertEquals(20, toLogin.requestCode);
		login("13800000001", "abcdef");
		// The login screen is opened with request code 20; the test answers with result code 20 as
		// well, and the screen then opens the comment box.
		shadowOf(screen).receiveResult(toLogin.intent, 20, null);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommentDialog);
		Dialog box = ShadowDialog.getLatestDialog();

		send(box, "");
		assertEquals("你输入的评论为空!", dialogText());
		// Builds a 96-character string of one character. Together with the empty text, it is
		// refused before sending, as the server's count of 2 confirms.
		send(box, new String(new char[96]).replace('\0', '好'));
		assertEquals("字数超出限制", dialogText());
		assertEquals(2, StubServer.appData.comments("f1001").size());
		send(box, "真好看");
		Host.waitFor(() -> screen.commentAdapter.getCount() == 3);
		assertEquals("评论成功", dialogText());
		// A posted comment raises both the list (2 to 3) and the video's own comment count.
		assertEquals(3, screen.videoItem.getCmtCount());

		// a reply names the comment it answers
		box.cancel();
		idle(10);
		Comment first = screen.commentAdapter.getComment(0);
		// The row is built fresh from the adapter, so its reply and head buttons can be clicked
		// without scrolling the list.
		View row = screen.commentAdapter.getView(0, null, screen.commentList);
		row.findViewById(R.id.comment_item_reply).performClick();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommentDialog && ShadowDialog.getLatestDialog().isShowing());
		send(ShadowDialog.getLatestDialog(), "谢谢");
		Host.waitFor(() -> screen.commentAdapter.getCount() == 4);
		// The reply is the server's first comment for the video, and it carries the id of the
		// displayed first comment.
		assertEquals(first.getId(), StubServer.appData.comments("f1001").get(0).replyId);

		// a commenter's head opens the commenter's page
		row.findViewById(R.id.comment_item_head).performClick();
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(KxspPersonalActivity.class.getName(), page.getComponent().getClassName());
	}

	@Test
	public void aVideoIsLikedOnce() throws Exception {
		login("lens@kx.example", "654321");
		VideoDetailActivity screen = open(video("f1001"));
		View zan = screen.findViewById(ResIds.ViewIds.zanButton);
		ViewGroup frame = (ViewGroup) zan.getParent();
		// The like count is the last child of the like button's parent frame.
		TextView badge = (TextView) frame.getChildAt(frame.getChildCount() - 1);
		assertEquals("1", badge.getText().toString());

		zan.performClick();
		// The wait also needs the button enabled again, which it is once the like request has
		// finished.
		Host.waitFor(() -> StubServer.appData.video("f1001").zans.size() == 2 && zan.isEnabled());
		assertEquals("2", badge.getText().toString());
		zan.performClick();
		assertEquals("您已经赞过了！", dialogText());
		// Half a second later the badge and the server still hold 2, so a second like is refused
		// on the device and never sent.
		idle(500);
		assertEquals("2", badge.getText().toString());
		assertEquals(2, StubServer.appData.video("f1001").zans.size());
	}

	@Test
	public void theAuthorIsFollowedAndUnfollowedAndTheHeadOpensTheirPage() throws Exception {
		login("13800000001", "abcdef");
		VideoDetailActivity screen = open(video("f1003"));
		TextView follow = (TextView) screen.findViewById(ResIds.ViewIds.followButton);
		TextView name = (TextView) screen.findViewById(ResIds.ViewIds.authorName);
		Host.waitFor(() -> "旅行镜头".equals(name.getText().toString()));
		assertEquals(View.VISIBLE, screen.findViewById(ResIds.ViewIds.authorLayout).getVisibility());
		assertEquals("关注", follow.getText().toString());

		follow.performClick();
		Host.waitFor(() -> "已关注".equals(follow.getText().toString()));
		// The server records the logged-in user u10002 as following the author u10003, and the
		// second click removes it.
		assertTrue(StubServer.appData.isFollowing("u10002", "u10003"));
		follow.performClick();
		Host.waitFor(() -> "关注".equals(follow.getText().toString()));
		assertFalse(StubServer.appData.isFollowing("u10002", "u10003"));

		screen.findViewById(ResIds.ViewIds.authorHead).performClick();
		ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(KxspPersonalActivity.class.getName(), page.intent.getComponent().getClassName());
		// The author's page opens for a result with request code 15, passing the author's guid
		// under that long key.
		assertEquals(15, page.requestCode);
		assertEquals("u10003", page.intent.getStringExtra(
				"点击头像。获取作者的相关视频,传递用户的guid,localactivity,fansActivty,usercenterActivity专用"));
	}

	@Test
	public void anOnlineVideoIsSharedThroughShareSdk() throws Exception {
		login("13800000001", "abcdef");
		VideoDetailActivity screen = open(video("f1001"));
		// The event counter for the share key is read before the tap, so it must rise by exactly
		// one.
		int shares = com.umeng.aux.aux_2.count("视频详情-分享");
		screen.findViewById(ResIds.ViewIds.shareButton).performClick();
		assertEquals(shares + 1, com.umeng.aux.aux_2.count("视频详情-分享"));
		AlertDialog targets = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the target list opens an editable text holding the video's title and share
		// link; confirming it posts a notification whose text reports success.
		shadowOf(targets).clickOnItem(2);
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		String text = ((EditText) shadowOf(edit).getView()).getText().toString();
		assertTrue(text, text.contains("海边日落") && text.contains(StubServer.appData.video("f1001").shareUrl()));
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("分享成功", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
	}
}
