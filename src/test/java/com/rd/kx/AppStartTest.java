/*
 * Tests the app's start with Robolectric, from LogoActivity through the welcome pages to
 * MainActivity and its tabs, the message badge, the home buttons and the logged-out tab pages.
 * Before each test, StubServer's data is reset and Host.newProcess runs; the application object is
 * kept so activities started outside any screen can be read from it. The next helper advances the
 * main looper and takes the activity started meanwhile. The open helper checks an intent's target
 * and builds that activity through setup, and startMain combines both after turning the welcome
 * pages off. The shown helper commits pending fragment transactions before looking up the visible
 * tab.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.res.ResIds;
import com.rd.kx.ui.ScrollLayout;
import com.rd.kx.update.UpdateService;
import com.rd.web.WebUtils;
import com.rd.xpkuisdk.SelectMediaActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubserver.StubServer;

/** The app's start: splash, welcome pages, the main screen and its five tabs, as LogoActivity reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Cast to AppImpl, the application class Robolectric creates for these tests; the screens
	 * LogoActivity starts are read from its shadow.
	 */
	private AppImpl app;

	/** The servers are up before the app starts (its start sends the editing SDK's key check). */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		StubServer.appData.reset();
		app = (AppImpl) RuntimeEnvironment.getApplication();
		// Runs after the data reset, so each test starts as a fresh launch.
		Host.newProcess();
	}

	/** Runs the main thread for the given time and returns the screen the app started meanwhile, if any. */
	private Intent next(long millis) {
		// idleFor also runs messages posted with a delay that falls inside the span, such as the
		// splash screen's timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// Gives null when nothing was started, and removes the intent it returns from the shadow's
		// queue.
		return shadowOf(app).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent sent) {
		// Fails at once when the intent starts a different screen, before any activity is built.
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so its views exist.
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	private MainActivity startMain() {
		// With the welcome pages off, the splash goes straight to the main screen; by the first
		// test its delay ends between 1000 and 1600 ms, and 1500 is past it here.
		AppSettings.setShowWelcomePage(false);
		Host.launch(LogoActivity.class);
		return open(MainActivity.class, next(1500));
	}

	private static Fragment shown(MainActivity main) {
		// Tab clicks commit fragment transactions that run later; executing them first makes the
		// lookup see the tab just chosen.
		main.getSupportFragmentManager().executePendingTransactions();
		return main.getSupportFragmentManager().findFragmentById(ResIds.ViewIds.fragmentContainer);
	}

	@Test
	public void splashShowsTheWelcomePagesOnTheFirstStartOnly() {
		LogoActivity logo = Host.launch(LogoActivity.class);
		// Nothing starts within 1000 ms; within the next 600 ms the welcome pages open, since this
		// is the first start.
		assertNull(next(1000));
		WelcomePageActivity welcome = open(WelcomePageActivity.class, next(600));
		assertTrue(logo.isFinishing());

		ScrollLayout pages = (ScrollLayout) welcome.findViewById(ResIds.ViewIds.scrollLayout);
		// a slow drag on past the last page stops there, on that page
		long time = SystemClock.uptimeMillis();
		// The drag starts at the right edge and moves one twentieth of the width every 100 ms over
		// 30 events: three seconds and one and a half widths in all, for example 24 px steps on a
		// 480 px layout.
		int x = pages.getWidth() - 1, step = pages.getWidth() / 20;
		pages.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 100, 0));
		for (int i = 1; i <= 30; i++) {
			int action = i < 30 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			pages.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, action, x - i * step, 100, 0));
		}
		assertEquals(pages.getChildCount() - 1, pages.getCurrentPage());
		// The scroll to the last page ends any remaining motion before the enter button is
		// pressed.
		pages.scrollToPage(pages.getChildCount() - 1, true);
		welcome.findViewById(ResIds.ViewIds.enterButton).performClick();
		open(MainActivity.class, shadowOf(app).getNextStartedActivity());
		assertTrue(welcome.isFinishing());

		// The welcome pages have been seen, so this start goes straight to the main screen within
		// 1600 ms.
		Host.launch(LogoActivity.class);
		open(MainActivity.class, next(1600));
	}

	@Test
	public void mainScreenShowsEachTabAndExitsOnTheSecondBack() {
		MainActivity main = startMain();
		assertTrue(shown(main) instanceof MainHomeFragment);
		// Home comes last, so the loop also checks that returning to it brings MainHomeFragment
		// back.
		int[] tabs = { ResIds.ViewIds.dynamicTab, ResIds.ViewIds.discoverTab, ResIds.ViewIds.messageTab,
				ResIds.ViewIds.meTab, ResIds.ViewIds.homeIcon };
		Class<?>[] fragments = { MainDynamicFragment.class, MainDiscoverFragment.class, MainMessageFragment.class,
				MainMeFragment.class, MainHomeFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(fragments[i], shown(main).getClass());
		}

		// a device has been up for longer than the 2.5 s between two presses
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The first back only shows the prompt; the second, within the window, finishes, and
		// idling runs the finish.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("再次返回，退出"));
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void messageBadgeFollowsTheUnreadCounts() {
		// the deep link logs in (LogoActivity's own path), then the counts come in a push
		Host.start(LogoActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("kx://login?usr=13800000001&pwd=abcdef")));
		// The main screen is started only after the deep link's login is done, so it starts logged
		// in.
		Host.waitFor(UserSession::isLoggedIn);
		MainActivity main = startMain();
		TextView badge = badge(main);
		assertEquals(View.GONE, badge.getVisibility());

		push("{\"ptype\":\"M\",\"fanscount\":2,\"likecount\":3,\"discusscount\":1}");
		// The badge shows the sum of the three counts: 2 + 3 + 1 = 6.
		assertEquals("6", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		push("{\"ptype\":\"M\",\"fanscount\":8,\"likecount\":1,\"discusscount\":1}");
		// 8 + 1 + 1 = 10, over 9, so the badge shows 9+.
		assertEquals("9+", badge.getText().toString());
	}

	private TextView badge(MainActivity main) {
		View tab = main.findViewById(ResIds.ViewIds.messageTab);
		android.view.ViewGroup frame = (android.view.ViewGroup) tab.getParent();
		// The badge is the last child of the frame that holds the message tab.
		return (TextView) frame.getChildAt(frame.getChildCount() - 1);
	}

	private void push(String custom) {
		// setPackage limits delivery to this app's receivers; type 5 and custom_content carry the
		// counts as the receiver reads them.
		app.sendBroadcast(new Intent("com.tencent.android.tpush.action.FEEDBACK").setPackage(app.getPackageName())
				.putExtra("type", 5).putExtra("title", "消息").putExtra("content", "新消息").putExtra("custom_content", custom));
		// Idling lets the receiver's work on the main thread update the badge before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeTabButtons() throws Exception {
		MainActivity main = startMain();
		main.findViewById(ResIds.ViewIds.settingsButton).performClick();
		assertEquals(ConfigActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// record and import reach the editing SDK, whose app key the stand-in refuses: nothing opens
		Host.waitFor(() -> !ShadowLog.getLogsForTag("XpkSdk").isEmpty());
		main.findViewById(ResIds.ViewIds.shareButton).performClick();
		main.findViewById(ResIds.ViewIds.importButton).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());

		// the companion app is not installed: it is downloaded with a notification
		main.findViewById(ResIds.ViewIds.launchButton).performClick();
		Intent download = shadowOf(main).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
		// Robolectric does not run services that were started, so the service is built from the
		// intent and onStartCommand is called directly.
		UpdateService service = Robolectric.buildService(UpdateService.class, download).create().get();
		service.onStartCommand(download, 0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
		// The download is complete once the file in the app's cache holds as many bytes as
		// StubServer's apk for that address.
		Host.waitFor(() -> new File(com.rd.common.AppCacheDir.getFilePath("update", "apk")).length()
				== StubServer.appServer.apk("http://downloads.example/video-app.apk").length);
		assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

		// installed: it is opened
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.landerix.kx";
		companion.applicationInfo = new android.content.pm.ApplicationInfo();
		companion.applicationInfo.packageName = "com.landerix.kx";
		shadowOf(app.getPackageManager()).installPackage(companion);
		ComponentName launcher = new ComponentName("com.landerix.kx", "com.landerix.kx.Start");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		// With a MAIN and LAUNCHER filter on the companion's activity, the package manager can
		// find a launch intent for it, so the second press opens that activity instead of
		// downloading.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher,
				new android.content.IntentFilter(Intent.ACTION_MAIN) {
					{
						addCategory(Intent.CATEGORY_LAUNCHER);
					}
				});
		main.findViewById(ResIds.ViewIds.launchButton).performClick();
		assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
	}

	private static final String NOTIFICATION_SERVICE = android.content.Context.NOTIFICATION_SERVICE;

	@Test
	public void otherTabsOpenLoggedOut() {
		MainActivity main = startMain();
		// the nearby page asks for a fix first
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager locations = (android.location.LocationManager) app
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		here.setLatitude(30.25);
		here.setLongitude(120.16);
		shadowOf(locations).simulateLocation(here);
		main.findViewById(ResIds.ViewIds.discoverTab).performClick();
		MainDiscoverFragment discover = (MainDiscoverFragment) shown(main);
		shadowOf(Looper.getMainLooper()).idle();
		java.util.Map<String, Uri> loaded = new java.util.HashMap<>();
		// The wait ends once all three web views have loaded an address.
		Host.waitFor(() -> webViews(discover.getView()).size() == 3
				&& webViews(discover.getView()).stream().allMatch(page -> shadowOf(page).getLastLoadedUrl() != null));
		for (WebView page : webViews(discover.getView())) {
			String url = shadowOf(page).getLastLoadedUrl();
			if (url != null) {
				// Keyed by path, so each page matches its WebUtils address even though the queries
				// differ, for example by the latitude the nearby page adds.
				loaded.put(Uri.parse(url).getPath(), Uri.parse(url));
			}
		}
		for (String page : new String[] { WebUtils.guangchang(), WebUtils.hotlist(), WebUtils.nearbylist() }) {
			Uri expected = Uri.parse(page);
			assertTrue(expected + " in " + loaded, loaded.containsKey(expected.getPath()));
			assertEquals(expected.getHost(), loaded.get(expected.getPath()).getHost());
			// Each page's query must carry product=2.
			assertEquals("2", loaded.get(expected.getPath()).getQueryParameter("product"));
		}
		assertEquals("30.25", loaded.get(Uri.parse(WebUtils.nearbylist()).getPath()).getQueryParameter("latitude"));

		main.findViewById(ResIds.ViewIds.dynamicTab).performClick();
		View dynamic = shown(main).getView();
		assertEquals(View.VISIBLE, dynamic.findViewById(ResIds.ViewIds.loginHint).getVisibility());
		dynamic.findViewById(ResIds.ViewIds.loginButton).performClick();
		assertEquals(com.rd.login.UserLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(ResIds.ViewIds.messageTab).performClick();
		View messages = shown(main).getView();
		assertEquals(View.VISIBLE, messages.findViewById(ResIds.ViewIds.login_prompt).getVisibility());
		assertEquals(View.GONE, messages.findViewById(ResIds.ViewIds.content_layout).getVisibility());

		main.findViewById(ResIds.ViewIds.meTab).performClick();
		View me = shown(main).getView();
		shadowOf(Looper.getMainLooper()).idle();
		// Logged out, the me tab shows the not-logged-in label and a login button, and keeps its
		// list visible.
		assertEquals(main.getString(R.string.txt_not_login), ((TextView) me.findViewById(R.id.label_name)).getText().toString());
		assertEquals(View.VISIBLE, me.findViewById(R.id.button_login).getVisibility());
		assertEquals(View.VISIBLE, me.findViewById(R.id.list_view).getVisibility());
	}

	private static java.util.List<WebView> webViews(View root) {
		java.util.List<WebView> found = new java.util.ArrayList<>();
		// WebView is itself a ViewGroup, so it is checked first and its children are not searched.
		if (root instanceof WebView) {
			found.add((WebView) root);
		} else if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(webViews(group.getChildAt(i)));
			}
		}
		return found;
	}
}
