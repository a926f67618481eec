/*
 * Reaches the settings screen as a user would: the splash is launched, the main screen is built
 * from the intent the splash starts, and its settings button is clicked. The tests cover where
 * each row leads when logged out and logged in, the GIF frame rate and video platform choices, and
 * UpdateService downloads. For downloads they check resuming from the offset saved in the
 * "breakPoint" preferences, restarting when the server ignores the range, and a queued download
 * running after a failed one. StubServer serves versions and APK bytes and can cut a download
 * short or ignore its range. Finished downloads are counted by the app's "UpdateService"
 * broadcasts.
 */
package com.rd.kx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.activity.AddFriendActivity;
import com.rd.activity.PushSetting;
import com.rd.activity.XgManageActivity;
import com.rd.activity.YinSiActivity;
import com.rd.common.AppCacheDir;
import com.rd.kx.modal.AppItem;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.res.ResIds;
import com.rd.kx.service.PushService;
import com.rd.kx.update.UpdateService;
import com.rd.kx.update.VersionChecker;
import com.rd.login.UserDetailsActivity;
import com.rd.login.UserLogin;
import com.rd.model.VideoPlatform;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;
import stubserver.StubServer;

/** Settings (ConfigActivity, opened by the home tab's settings button), its rows, and the app's update. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The stub serves the APK bytes at this address. appServer.downloads() records each request as
	 * this URL, a space, and any range asked for.
	 */
	private static final String APK = "http://app.example/download/com.rd.kx.apk";

	private AppImpl app;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Both stub parts are reset and a new Host process is started, so versions, cut-offs and
		// recorded requests from earlier tests do not carry over.
		StubServer.appData.reset();
		StubServer.appServer.reset();
		app = (AppImpl) RuntimeEnvironment.getApplication();
		Host.newProcess();
	}

	/**
	 * Most tests need only the screen. settings() also returns the controller, so the update test
	 * can stop and resume the screen.
	 */
	private ConfigActivity openSettings() {
		return settings().get();
	}

	private ActivityController<ConfigActivity> settings() {
		AppSettings.setShowWelcomePage(false);
		Host.launch(LogoActivity.class);
		// The looper is idled for 1500 ms before the test takes the intent the splash has started.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		main.findViewById(ResIds.ViewIds.settingsButton).performClick();
		// The settings screen is built from the intent that the main screen's button started.
		return Robolectric.buildActivity(ConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static void logIn() {
		Host.start(LogoActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("kx://login?usr=demo@kx.example&pwd=123456")));
		Host.waitFor(UserSession::isLoggedIn);
	}

	/**
	 * Returns null when the click started no screen. That is how a row blocked by the log-in check
	 * shows up.
	 */
	private static Intent click(Activity screen, int row) {
		screen.findViewById(row).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	private static <T extends Activity> T opened(Class<T> screen, Intent sent) {
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	@Test
	public void rowsOpenTheirScreensLoggedOutAndIn() {
		ConfigActivity config = openSettings();
		Intent login = click(config, ResIds.ViewIds.user_layout);
		opened(UserLogin.class, login);
		// Logged out, the user row opens UserLogin with this flag set.
		assertTrue(login.getBooleanExtra("只登陆，然后退出到返回时的界面登录成功后finish()UserLogin", false));
		assertEquals(FreeBackActivity.class.getName(), click(config, ResIds.ViewIds.feedback_row).getComponent().getClassName());
		assertEquals(AppRecommendActivity.class.getName(),
				click(config, ResIds.ViewIds.app_recommend_row).getComponent().getClassName());
		TextView version = (TextView) opened(AboutActivity.class, click(config, ResIds.ViewIds.about_row))
				.findViewById(R.id.about_version);
		assertTrue(version.getText().toString().contains("1.0"));

		// the push setting turns the push service off and on
		PushSetting push = opened(PushSetting.class, click(config, ResIds.ViewIds.push_setting_row));
		CheckBox serve = (CheckBox) push.findViewById(R.id.push_serve_check);
		assertTrue(serve.isChecked());
		// Unchecking turns push off and stops PushService. Checking again starts the service with
		// action rdmsg.START.
		serve.performClick();
		assertFalse(AppSettings.isPushServe());
		assertEquals(PushService.class.getName(), shadowOf(push).getNextStoppedService().getComponent().getClassName());
		serve.performClick();
		assertEquals("rdmsg.START", shadowOf(push).getNextStartedService().getAction());

		// the account's rows need a log-in first
		for (int row : new int[] { ResIds.ViewIds.privacy_row, ResIds.ViewIds.push_manage_row, ResIds.ViewIds.blacklist_row,
				ResIds.ViewIds.invite_friend_row }) {
			// Logged out, each of these rows starts nothing and shows a dialog asking for a log-in
			// instead.
			assertNull(click(config, row));
			assertTrue(ShownDialogs.text(ShadowDialog.getLatestDialog()).contains("请登录后"));
		}

		// The log-in happens while this same settings screen stays open, and its rows then open
		// their screens.
		logIn();
		opened(YinSiActivity.class, click(config, ResIds.ViewIds.privacy_row));
		opened(XgManageActivity.class, click(config, ResIds.ViewIds.push_manage_row));
		assertEquals(KxspBlackListActivity.class.getName(), click(config, ResIds.ViewIds.blacklist_row).getComponent().getClassName());
		Intent invite = click(config, ResIds.ViewIds.invite_friend_row);
		assertEquals(AddFriendActivity.class.getName(), invite.getComponent().getClassName());
		assertTrue(invite.getBooleanExtra("从设置邀请好友", false));

		// Logged in, the user row opens the user's details, passing the session's uid and a login
		// type of 5, and finishes settings.
		Intent details = click(config, ResIds.ViewIds.user_layout);
		assertTrue(config.isFinishing());
		assertEquals(UserSession.getUserId(), details.getStringExtra("uid"));
		assertEquals(5, details.getIntExtra("登录类型", 0));
		UserDetailsActivity user = opened(UserDetailsActivity.class, details);
		assertEquals("小秀", ((TextView) user.findViewById(R.id.user_name)).getText().toString());
		user.findViewById(R.id.user_logout).performClick();
		assertFalse(UserSession.isLoggedIn());
	}

	@Test
	public void gifFrameRateAndVideoPlatform() {
		ConfigActivity config = openSettings();
		config.findViewById(ResIds.ViewIds.option_row).performClick();
		// Picks the third item of the frame-rate list. That stores 5 fps and updates the row's
		// text.
		ShownDialogs.pick(2);
		assertEquals(5, AppSettings.getGifFps());
		assertEquals(config.getString(R.string.gif_fps_5),
				((TextView) config.findViewById(ResIds.ViewIds.option_text)).getText().toString());

		// The platform list's first child holds one view per platform. Child 1 selects Youku and
		// child 0 selects iQIYI.
		ViewGroup platforms = (ViewGroup) ((ViewGroup) config.findViewById(ResIds.ViewIds.platform_list)).getChildAt(0);
		platforms.getChildAt(1).performClick();
		assertEquals(VideoPlatform.YOUKU, AppSettings.getVideoPlatform());
		platforms.getChildAt(0).performClick();
		assertEquals(VideoPlatform.IQIYI, AppSettings.getVideoPlatform());
	}

	@Test
	public void checkForUpdateShowsLatestFailedOrNewAndDownloadsWithResume() throws Exception {
		// The controller is kept so the screen can be stopped during the download and started
		// again afterwards.
		ActivityController<ConfigActivity> screen = settings();
		ConfigActivity config = screen.get();
		// The stub reports version 1.0, code 1, so the check finds no newer version. With no
		// version the check fails. With 2.1.0, code 210, the app offers the new version.
		StubServer.appData.setVersion("1.0", 1);
		config.findViewById(ResIds.ViewIds.check_version_row).performClick();
		ShownDialogs.waitFor(config.getString(R.string.latest_version_already)).dismiss();

		StubServer.appData.setVersion(null, 0);
		config.findViewById(ResIds.ViewIds.check_version_row).performClick();
		ShownDialogs.waitFor(config.getString(R.string.check_update_failed)).dismiss();

		StubServer.appData.setVersion("2.1.0", 210);
		config.findViewById(ResIds.ViewIds.check_version_row).performClick();
		ShownDialogs.positive(ShownDialogs.waitFor("检测到新版本V2.1.0"));
		// Robolectric only records startService, so the tests start UpdateService themselves from
		// the recorded intent.
		Intent download = shadowOf(config).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());

		// the connection breaks half-way: the bytes so far are kept and the next start asks for the rest
		byte[] apk = StubServer.appServer.apk(APK);
		// The first download is cut off after half of the APK's bytes.
		StubServer.appServer.breakNextDownloadAfter(apk.length / 2);
		ServiceController<UpdateService> first = Robolectric.buildService(UpdateService.class, download).create();
		first.get().onStartCommand(download, 0, 1);
		// The wait ends once the service has saved a non-zero offset in breakPoint. That offset is
		// read before the first service is destroyed.
		Host.waitFor(() -> app.getSharedPreferences("breakPoint", 0).getInt("position", 0) > 0);
		int breakPoint = app.getSharedPreferences("breakPoint", 0).getInt("position", 0);
		first.destroy();

		// Settings is stopped while the second download runs and resumed only once it has
		// finished.
		screen.pause().stop();
		ServiceController<UpdateService> second = Robolectric.buildService(UpdateService.class, download).create();
		second.get().onStartCommand(download, 0, 2);
		File file = new File(AppCacheDir.getFilePath("update", "apk"));
		// Completion shows up as an "UpdateService" broadcast from the app.
		Host.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "UpdateService".equals(i.getAction())));
		assertEquals(2, VersionChecker.loadTempFile().getUpdateStatus());
		assertTrue(Arrays.equals(apk, java.nio.file.Files.readAllBytes(file.toPath())));
		// The first request asks for no range. The second asks for the rest, for example "
		// bytes=1000-" after an offset of 1000.
		assertEquals(Arrays.asList(APK + " ", APK + " bytes=" + breakPoint + "-"), StubServer.appServer.downloads());
		assertEquals(file, VersionChecker.loadTempFile().getFile());

		// back in settings the downloaded version is offered for install, once
		screen.start().resume();
		ShownDialogs.positive(ShownDialogs.waitFor(config.getString(R.string.install_new_version)));
		Intent install = shadowOf(config).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		// Accepting the install marks the download as notified, so the offer is made once.
		assertTrue(VersionChecker.loadTempFile().isNotified());
	}

	@Test
	public void aBrokenOffUpdateResumesOnlyItsOwnFileAndOnlyOnARangedReply() throws Exception {
		StubServer.appData.setVersion("2.1.0", 210);
		byte[] apk = StubServer.appServer.apk(APK);
		// as the settings' update dialog and the home tab's companion button start the download
		AppItem item = new AppItem();
		item.setUrl(APK);
		item.setLabel(app.getString(R.string.app_name));
		item.setIconRes(ResIds.DrawableIds.app_icon);
		Intent update = new Intent(app, UpdateService.class).putExtra("appItem", item);
		Intent companion = new Intent(app, UpdateService.class).putExtra("appItem", AppItem.getkx());

		// The app's download is left cut off with a saved offset. The companion's file must still
		// arrive whole, not resumed from that offset.
		breakOff(update, apk.length / 2);
		assertArrayEquals(StubServer.appServer.apk("http://downloads.example/video-app.apk"), downloaded(companion));

		// a server that ignores the range sends the whole file: it is written from the start
		breakOff(update, apk.length / 2);
		// The range is requested again after the second cut-off, but the stub ignores it and sends
		// the whole APK. The file must match the APK exactly, so it was written from the start.
		StubServer.appServer.ignoreNextRange();
		assertArrayEquals(apk, downloaded(update));
	}

	@Test
	public void aFailedDownloadEndsAndTheOneQueuedBehindItRunsThen() throws Exception {
		byte[] apk = StubServer.appServer.apk(APK);
		AppItem item = new AppItem();
		item.setUrl(APK);
		Intent update = new Intent(app, UpdateService.class).putExtra("appItem", item);
		Intent companion = new Intent(app, UpdateService.class).putExtra("appItem", AppItem.getkx());
		StubServer.appServer.breakNextDownloadAfter(apk.length / 2);
		// Broadcasts keep adding up across the test, so the wait compares against the count taken
		// before the start.
		long finished = finishedDownloads();
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, update).create();
		// Both commands go to one service instance. The first download is cut off, and the second
		// must still finish, after which the service stops itself.
		service.get().onStartCommand(update, 0, 1);
		service.get().onStartCommand(companion, 0, 2);
		Host.waitFor(() -> finishedDownloads() > finished);
		assertArrayEquals(StubServer.appServer.apk("http://downloads.example/video-app.apk"),
				java.nio.file.Files.readAllBytes(new File(AppCacheDir.getFilePath("update", "apk")).toPath()));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * Cuts a download off after the given number of bytes and waits until the service has saved
	 * its offset.
	 */
	private void breakOff(Intent download, int bytes) {
		StubServer.appServer.breakNextDownloadAfter(bytes);
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, download).create();
		service.get().onStartCommand(download, 0, 1);
		Host.waitFor(() -> app.getSharedPreferences("breakPoint", 0).getInt("position", 0) > 0);
		service.destroy();
	}

	/** The file that the download writes, once it has finished. */
	private byte[] downloaded(Intent download) throws Exception {
		long finished = finishedDownloads();
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, download).create();
		service.get().onStartCommand(download, 0, 1);
		Host.waitFor(() -> finishedDownloads() > finished);
		return java.nio.file.Files.readAllBytes(new File(AppCacheDir.getFilePath("update", "apk")).toPath());
	}

	private long finishedDownloads() {
		// Counts every "UpdateService" broadcast sent since the app started, so callers compare
		// against a count taken earlier.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "UpdateService".equals(i.getAction())).count();
	}
}
