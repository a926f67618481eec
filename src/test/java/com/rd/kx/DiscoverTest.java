/*
 * Drives the main screen's discover tab under Robolectric and checks what each web page's script
 * bridge starts. Each test calls discover() to open the main activity, switch to the discover tab
 * and wait for the nearby page's first load. It then takes one child fragment's page and checks
 * the loaded path against the WebUtils address. Bridge methods are called as the page's script
 * would call them. After each call the main looper is idled and the next started intent is taken
 * from the activity's shadow, so every call is checked against its own intent before the next one
 * is made.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.rd.account.UserSession;
import com.rd.activity.AdvertisHttpActivity;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.login.UserLogin;
import com.rd.web.IJSFindHot;
import com.rd.web.IJSFindNear;
import com.rd.web.IJSFindSquaree;
import com.rd.web.WebUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubserver.StubServer;

/** The discover tab's square, hot and nearby pages and what their scripts call. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

	/**
	 * The server is started once for the whole class; the square test compares the downloaded APK
	 * with the bytes StubServer.appServer serves for its URL.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Screens are reset and the location is set before any test opens the main screen. The
		// nearby page's query is built from this position, and nearbyPageCalls expects longitude
		// 120.16 from it.
		Screens.reset();
		Screens.locateAt(30.25, 120.16);
	}

	/**
	 * Set by discover() and read by started() and playedVideo(), so each test must call discover()
	 * before those helpers.
	 */
	private MainActivity main;

	/**
	 * Returns only once the nearby fragment has a view and that view has loaded some URL. This
	 * holds even for tests that use the square or hot page, since that load is taken as the tab
	 * being ready.
	 */
	private MainDiscoverFragment discover() {
		main = Screens.startMain();
		MainDiscoverFragment discover = (MainDiscoverFragment) Screens.tab(main, ResIds.ViewIds.discoverTab);
		Host.waitFor(() -> Screens.child(discover, DiscoverNearFragment.class).getView() != null
				&& Screens.loaded(Screens.child(discover, DiscoverNearFragment.class).getView()) != null);
		return discover;
	}

	/**
	 * Idling first lets work posted by a bridge call run. getNextStartedActivity then consumes the
	 * intent, so each call sees only its own. It returns null when nothing was started, which the
	 * logged-out UserHome check relies on.
	 */
	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	private VideoItem playedVideo() {
		// Peek rather than get, so the wait leaves the intent in the queue for started() to take.
		// The detail screen may be started only after more main-looper work.
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent detail = started();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The video sits in the detail intent as a parcelable under video_info_key; callers check
		// its fid or title.
		return detail.getParcelableExtra("video_info_key");
	}

	@Test
	public void squarePageCalls() throws Exception {
		View page = Screens.child(discover(), DiscoverSquareeFragment.class).getView();
		// Only paths are compared, so query parameters the page adds, such as the location, do not
		// break the check.
		assertEquals(Uri.parse(WebUtils.guangchang()).getPath(), Uri.parse(Screens.loaded(page)).getPath());
		IJSFindSquaree square = (IJSFindSquaree) Screens.bridge(page);

		square.WebUrlEventJump("https://api.example/app/openapi/webapp/themelist?event=3");
		Intent themes = started();
		assertEquals(KxspListThemeActivity.class.getName(), themes.getComponent().getClassName());
		assertEquals("https://api.example/app/openapi/webapp/themelist?event=3", themes.getStringExtra("listtheme...."));

		square.ListTheme("美食", 7);
		Intent theme = started();
		assertEquals(KxspVideoThemeActivty.class.getName(), theme.getComponent().getClassName());
		assertEquals("美食", theme.getStringExtra("theme...."));
		assertEquals(7, theme.getIntExtra("theme.id...", 0));

		square.FindVideo();
		assertEquals(KxspSearchActivity.class.getName(), started().getComponent().getClassName());

		// The URL keeps its %s unchanged in the httpURL extra, and the extra keyed by the string
		// below is set to "1".
		square.WebUrlJump("http://www.app-site.example/event?%s");
		Intent ad = started();
		assertEquals(AdvertisHttpActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals("http://www.app-site.example/event?%s", ad.getStringExtra("httpURL"));
		assertEquals("1", ad.getStringExtra("快秀"));

		square.ClassVideoList("https://api.example/app/openapi/webapp/classvideolist?type=2");
		Intent category = started();
		assertEquals(KxspListVideoActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("https://api.example/app/openapi/webapp/classvideolist?type=2", category.getStringExtra("类别url"));

		square.PlayVideo("f1002");
		assertEquals("f1002", playedVideo().getFid());

		// an app not installed is downloaded with a progress bar, then handed to the installer
		ProgressBar progress = (ProgressBar) page.findViewById(ResIds.id.diunan_progress_a);
		// Collects the bar's progress at each step where it is visible, to show it was shown and
		// updated during the download.
		java.util.List<Integer> seen = new java.util.ArrayList<>();
		square.AppDown("com.landerix.kx", "http://downloads.example/video-app.apk", 0, "快秀");
		// Runs one main-looper task at a time while tasks remain and no activity has been started
		// on the application. The bar is sampled between tasks, which idle() would skip.
		Host.waitFor(() -> {
			// one message at a time, to see the bar between them
			while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0
					&& shadowOf(main.getApplication()).peekNextStartedActivity() == null) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				if (progress.getVisibility() == View.VISIBLE) {
					seen.add(progress.getProgress());
				}
			}
			return shadowOf(main.getApplication()).peekNextStartedActivity() != null;
		});
		// The installer intent is taken from the application's shadow, not the activity's, since
		// that is where the loop above watches for it.
		Intent install = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is granted read access to the content URI that carries the APK.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reads the APK back through the content resolver and compares its length with what the
		// server serves for the same URL.
		try (java.io.InputStream apk = main.getContentResolver().openInputStream(install.getData())) {
			assertEquals(StubServer.appServer.apk("http://downloads.example/video-app.apk").length, apk.readAllBytes().length);
		}
		assertFalse(seen.isEmpty());
		// Once the install intent is sent the bar is gone, after at least one visible value was
		// recorded.
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void hotPageCalls() {
		View page = Screens.child(discover(), DiscoverHotFragment.class).getView();
		assertEquals(Uri.parse(WebUtils.hotlist()).getPath(), Uri.parse(Screens.loaded(page)).getPath());
		IJSFindHot hot = (IJSFindHot) Screens.bridge(page);

		// a user's page needs a log-in
		hot.UserHome("u10003");
		// Logged out, UserHome starts nothing, so started() returns null and a dialog shows the
		// login_required string instead.
		assertNull(started());
		assertEquals(main.getString(ResIds.StringIds.login_required), Screens.dialogMessage());

		hot.FindVideo();
		assertEquals(KxspSearchActivity.class.getName(), started().getComponent().getClassName());
		hot.PlayVideo("f1003");
		assertEquals("西湖漫步", playedVideo().getTitle());
	}

	@Test
	public void nearbyPageCalls() {
		MainDiscoverFragment discover = discover();
		// Selecting the near radio button makes the nearby fragment the page under test.
		main.findViewById(ResIds.ViewIds.radioNear).performClick();
		DiscoverNearFragment near = Screens.child(discover, DiscoverNearFragment.class);
		Uri loaded = Uri.parse(Screens.loaded(near.getView()));
		assertEquals(Uri.parse(WebUtils.nearbylist()).getPath(), loaded.getPath());
		// The longitude 120.16 is the one set by locateAt in setUp.
		assertEquals("120.16", loaded.getQueryParameter("longitude"));
		IJSFindNear page = (IJSFindNear) Screens.bridge(near.getView());

		page.ZanList("https://api.example/app/openapi/webapp/zanlist?fid=f1001");
		Intent likers = started();
		assertEquals(KxspZanListActivity.class.getName(), likers.getComponent().getClassName());
		assertEquals("https://api.example/app/openapi/webapp/zanlist?fid=f1001", likers.getStringExtra("zanlisturl"));
		page.PlayVideo("f1001");
		assertEquals("海边日落", playedVideo().getTitle());

		// logged out, a share asks to log in, or goes on without
		page.ShareVideo("f1001");
		// Idling shows the login prompt. Its continue button skips the log-in, and a share alert
		// dialog with the checked title follows.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(com.landerix.lib.R.id.btn_continue).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// a like asks to log in first, and is sent once the log-in is back
		page.ZanVideo("f1006");
		// The prompt must be the app's LoginPromptDialog. Its login button starts UserLogin for a
		// result with request code 20.
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof com.rd.common.LoginPromptDialog);
		prompt.findViewById(com.landerix.lib.R.id.btn_login).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(20, sent.requestCode);
		// The log-in screen is opened from the sent intent and submitted. Its result is then
		// handed back to main through receiveResult, and only after that is the pending like sent.
		UserLogin login = Screens.open(UserLogin.class, sent.intent);
		((EditText) login.findViewById(R.id.login_account)).setText("lens@kx.example");
		((EditText) login.findViewById(R.id.login_password)).setText("654321");
		login.findViewById(R.id.login_submit).performClick();
		Host.waitFor(login::isFinishing);
		shadowOf(main).receiveResult(sent.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// The like counts as sent once the server's data lists u10003 among f1006's zans.
		Host.waitFor(() -> StubServer.appData.video("f1006").zans.contains("u10003"));
		// The page is then told of the log-in by a javascript: URL that calls getguid.
		Host.waitFor(() -> Screens.loaded(near.getView()).startsWith("javascript:getguid('"));

		// logged in: comments open over the page, and back closes them first
		page.PingList("f1001");
		// Earlier dialogs stay in the shown list, so the last one holding the comment list is
		// taken. Two comments are expected for f1001.
		android.app.Dialog comments = ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.findViewById(R.id.comment_popup_list) != null).reduce((a, b) -> b).get();
		android.widget.ListView list = (android.widget.ListView) comments.findViewById(R.id.comment_popup_list);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertTrue(comments.isShowing());
		// Back is used up by closing the comments, and the main screen does not finish.
		main.onBackPressed();
		assertFalse(comments.isShowing());
		assertFalse(main.isFinishing());

		// Now logged in, UserHome opens the personal screen, unlike the logged-out call on the hot
		// page.
		page.UserHome("u10001");
		Intent user = started();
		assertEquals(KxspPersonalActivity.class.getName(), user.getComponent().getClassName());
	}

	@Test
	public void nearbyPageRefreshesBySwipe() {
		MainDiscoverFragment discover = discover();
		DiscoverNearFragment near = Screens.child(discover, DiscoverNearFragment.class);
		com.rd.xpkuisdk.ui.RdWebView web = (com.rd.xpkuisdk.ui.RdWebView) near.getView().findViewById(ResIds.id.circle_hz_swipe_webview);
		// Loading about:blank first makes the later path check prove that the swipe reloaded the
		// list.
		web.loadUrl("about:blank");
		// a swipe loads the list again
		android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener swipe = org.robolectric.util.ReflectionHelpers
				.getField(web, "mListener");
		swipe.onRefresh();
		assertEquals(Uri.parse(WebUtils.nearbylist()).getPath(), Uri.parse(Screens.loaded(web)).getPath());
	}
}
