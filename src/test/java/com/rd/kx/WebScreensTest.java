/*
 * Robolectric tests open the app's web screens the way its JavaScript bridges and buttons do,
 * starting from the main screen's discover tab after a reset and a login. Each opened screen is
 * checked by the address it loaded. Its bridge is then called by method name through Screens.call,
 * as a page's script would, and the intent that follows is taken from the screen's shadow and
 * asserted or opened with Screens.open. userOpens, videoPlays and videoShares check three actions
 * many pages share.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.web.IJSFindHot;
import com.rd.web.IJSFindSquaree;
import com.rd.web.WebUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubhost.Host;
import stubserver.StubServer;

/** The app's web screens, reached the way the app opens them, and what their pages call. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

	@BeforeClass
	public static void servers() throws Exception {
		// The stub server starts once for the class.
		StubServer.start();
	}

	private MainActivity main;

	@Before
	public void setUp() {
		// Reset comes before login so that each test begins from the same stored state.
		Screens.reset();
		Screens.login("demo@kx.example", "123456");
		main = Screens.startMain();
	}

	private MainDiscoverFragment discover() {
		// The bridges live on the child fragments' web views, so the test waits until the hot
		// fragment's view exists.
		MainDiscoverFragment discover = (MainDiscoverFragment) Screens.tab(main, ResIds.ViewIds.discoverTab);
		Host.waitFor(() -> Screens.child(discover, DiscoverHotFragment.class).getView() != null);
		return discover;
	}

	private static Intent started(Activity from) {
		// Posted work is run first so that a start queued on the looper is recorded; the shadow
		// then returns null when nothing started, which tests assert with assertNull.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(from).getNextStartedActivity();
	}

	private static Uri page(Activity screen) {
		// Parses the address Screens.loaded reports for the screen's view tree, so tests can
		// compare paths and query parameters.
		return Uri.parse(Screens.loaded(screen.getWindow().getDecorView()));
	}

	private static Object bridge(Activity screen) {
		return Screens.bridge(screen.getWindow().getDecorView());
	}

	/** The page's user link opens that user's page. */
	private static void userOpens(Activity screen, String guid) {
		Screens.call(bridge(screen), "UserHome", guid);
		Intent user = started(screen);
		assertEquals(KxspPersonalActivity.class.getName(), user.getComponent().getClassName());
		// The extra key is used exactly as the code spells it.
		assertEquals(guid, user.getStringExtra("点击头像。获取作者的相关视频,传递用户的guid,localactivity,fansActivty,usercenterActivity专用"));
	}

	/** The page's video opens the detail screen. */
	private static void videoPlays(Activity screen, String fid) {
		Screens.call(bridge(screen), "PlayVideo", fid);
		// The detail screen starts after the call returns, so the test waits for a recorded start
		// before taking it.
		Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent detail = started(screen);
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(fid, ((VideoItem) detail.getParcelableExtra("video_info_key")).getFid());
	}

	private static void videoShares(Activity screen, String fid) {
		// ShadowAlertDialog keeps the most recent dialog across calls, so the test waits for one
		// other than the dialog seen before the call.
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Screens.call(bridge(screen), "ShareVideo", fid);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void themesAndCategories() {
		IJSFindSquaree square = (IJSFindSquaree) Screens.bridge(Screens.child(discover(), DiscoverSquareeFragment.class).getView());
		// The category list is opened with the same address it was given.
		square.WebUrlEventJump("https://api.example/app/openapi/webapp/themelist?event=3");
		KxspListThemeActivity themes = Screens.open(KxspListThemeActivity.class, started(main));
		assertEquals("https://api.example/app/openapi/webapp/themelist?event=3", page(themes).toString());

		// The name sets the theme screen's title, and 12 becomes its theme query, on the path
		// WebUtils.themevideolist builds.
		Screens.call(bridge(themes), "ListTheme", "萌宠", 12);
		KxspVideoThemeActivty theme = Screens.open(KxspVideoThemeActivty.class, started(themes));
		assertEquals(Uri.parse(WebUtils.themevideolist(theme, 12, false)).getPath(), page(theme).getPath());
		assertEquals("12", page(theme).getQueryParameter("theme"));
		assertEquals("萌宠", ((TextView) theme.findViewById(R.id.preview_title)).getText().toString());
		userOpens(theme, "u10002");
		videoPlays(theme, "f1002");
		// recording for the topic reaches the editing SDK, whose app key is refused: nothing opens
		Host.waitFor(() -> !ShadowLog.getLogsForTag("XpkSdk").isEmpty());
		theme.findViewById(R.id.btn_preview_right).performClick();
		// Tapping the record button starts no screen.
		assertNull(started(theme));

		square.ClassVideoList("https://api.example/app/openapi/webapp/classvideolist?type=2");
		KxspListVideoActivity category = Screens.open(KxspListVideoActivity.class, started(main));
		assertEquals("2", page(category).getQueryParameter("type"));
		userOpens(category, "u10003");
		Screens.call(bridge(category), "ZanList", "https://api.example/app/openapi/webapp/zanlist?fid=f1003");
		KxspZanListActivity likers = Screens.open(KxspZanListActivity.class, started(category));
		assertEquals("f1003", page(likers).getQueryParameter("fid"));
		userOpens(likers, "u10002");
		videoPlays(category, "f1003");
		videoShares(category, "f1001");
	}

	@Test
	public void searchSaysWhenAVideoIsGone() {
		IJSFindHot hot = (IJSFindHot) Screens.bridge(Screens.child(discover(), DiscoverHotFragment.class).getView());
		hot.FindVideo();
		KxspSearchActivity search = Screens.open(KxspSearchActivity.class, started(main));
		assertEquals(Uri.parse(WebUtils.searchvideo()).getPath(), page(search).getPath());
		// Marking the video deleted on the stub server makes PlayVideo show the message instead of
		// opening the detail screen.
		StubServer.appData.video("f1004").deleted = true;
		Screens.call(bridge(search), "PlayVideo", "f1004");
		Host.waitFor(() -> {
			// A RuntimeException from Screens.dialogMessage counts as no message yet, so polling
			// goes on.
			try {
				return "视频不存在".equals(Screens.dialogMessage());
			} catch (RuntimeException e) {
				return false;
			}
		});
		assertNull(started(search));
		videoPlays(search, "f1005");
		userOpens(search, "u10002");
	}

	@Test
	public void personalFansAndBlackList() {
		IJSFindHot hot = (IJSFindHot) Screens.bridge(Screens.child(discover(), DiscoverHotFragment.class).getView());
		hot.UserHome("u10003");
		KxspPersonalActivity personal = Screens.open(KxspPersonalActivity.class, started(main));
		assertEquals(Uri.parse(WebUtils.personal("u10003", 0)).getPath(), page(personal).getPath());
		assertEquals("u10003", page(personal).getQueryParameter("guid"));
		assertEquals("u10001", page(personal).getQueryParameter("myguid"));
		// The personal page's address carries the viewed and own guid but no token.
		assertNull(page(personal).getQueryParameter("token"));
		userOpens(personal, "u10002");
		videoPlays(personal, "f1006");
		videoShares(personal, "f1006");
		Screens.call(bridge(personal), "ZanList", "https://api.example/app/openapi/webapp/zanlist?fid=f1006");
		assertEquals(KxspZanListActivity.class.getName(), started(personal).getComponent().getClassName());

		Screens.call(bridge(personal), "FansListJump", "u10003");
		// The fan list is started for result with request code 15.
		org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(personal).getNextStartedActivityForResult();
		assertEquals(15, sent.requestCode);
		KxspFanActivity fans = Screens.open(KxspFanActivity.class, sent.intent);
		assertEquals("u10003", page(fans).getQueryParameter("guid"));
		assertEquals("u10001", page(fans).getQueryParameter("myguid"));
		userOpens(fans, "u10001");

		main.findViewById(ResIds.ViewIds.homeIcon).performClick();
		// Pending fragment transactions are run so that the home fragment and its settings button
		// are attached before the click.
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(ResIds.ViewIds.settingsButton).performClick();
		Intent settings = started(main);
		assertEquals(ConfigActivity.class.getName(), settings.getComponent().getClassName());
		// The settings screen is built from the recorded intent, because Robolectric does not run
		// started activities by itself.
		org.robolectric.android.controller.ActivityController<ConfigActivity> opened = org.robolectric.Robolectric
				.buildActivity(ConfigActivity.class, settings).setup();
		ConfigActivity config = opened.get();
		config.findViewById(ResIds.ViewIds.blacklist_row).performClick();
		// the page opens over the settings, which pause
		opened.pause();
		KxspBlackListActivity blacklist = Screens.open(KxspBlackListActivity.class, started(config));
		assertEquals(Uri.parse(WebUtils.blacklist()).getPath(), page(blacklist).getPath());
		assertEquals("u10001", page(blacklist).getQueryParameter("guid"));
		userOpens(blacklist, "u10002");
		// The page's back button finishes the blacklist screen.
		blacklist.findViewById(R.id.preview_back).performClick();
		assertTrue(blacklist.isFinishing());
	}
}
