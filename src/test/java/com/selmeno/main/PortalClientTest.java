/*
 * Drives MainActivity under Robolectric against the in-process stub portal, covering login,
 * remembered credentials, the traffic query, logout, network-change toasts and the back key. Each
 * test launches the activity through Host, fills and clicks views, then polls with Host.waitFor
 * for a toast text or a state. setUp clears the stub portal, points the app at the loopback
 * address, and resets MainActivity's statics and the fragments' click timestamps, so no test sees
 * state left by another.
 */
package com.selmeno.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import com.rd.kx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PortalClientTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// reset runs before every test so a session left online by an earlier test, such as
		// account 20150001, does not carry over.
		StubServer.portal.reset();
		// Set before any activity launches; the loopback address is where StubServer listens in
		// this JVM.
		System.setProperty("portal.address", "127.0.0.1");
		// A new process starts with these; Robolectric keeps statics between tests.
		MainActivity.portalHost = "";
		MainActivity.acIp = "";
		MainActivity.userId = "";
		MainActivity.lastStatus = "";
		MainActivity.localIp = "";
		MainActivity.backgroundRunning = false;
		resetClickTimes();
	}

	/** Each button ignores a second click within a few seconds. */
	private static void resetClickTimes() throws Exception {
		// setLong with a null target works only because lastClickTime is static in each of these
		// three fragments; 0 makes the last click look long past, so the next click is not
		// ignored.
		for (Class<?> fragment : new Class<?>[] { Fragment_LiuLiang.class, Fragment_ShangWang.class, Fragment_XiaXian.class }) {
			java.lang.reflect.Field field = fragment.getDeclaredField("lastClickTime");
			field.setAccessible(true);
			field.setLong(null, 0);
		}
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void showTab(MainActivity activity, int index) {
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		tabHost.getTabWidget().getChildAt(index).performClick();
		// The tab switch is applied by the main looper, so waitFor runs it until the requested
		// index is current.
		Host.waitFor(() -> tabHost.getCurrentTab() == index);
	}

	private static void waitForToast(String text) {
		// Only the most recent toast is compared, so an earlier toast that a later one replaced no
		// longer matches.
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void login(MainActivity activity, String account, String password, boolean remember) throws Exception {
		((TextView) activity.findViewById(R.id.et_account)).setText(account);
		((TextView) activity.findViewById(R.id.et_password)).setText(password);
		((CheckBox) activity.findViewById(R.id.cb_remember)).setChecked(remember);
		// Reset on every login so two logins in one test, as in the wrong-password test, are both
		// handled.
		resetClickTimes();
		click(activity, R.id.btn_login);
	}

	@Test
	public void threeTabsShowWithTheLoginTabSelected() {
		MainActivity activity = Host.launch(MainActivity.class);
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals(3, tabHost.getTabWidget().getTabCount());
		assertEquals("流量", ((TextView) tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tab_text)).getText());
		assertEquals("下线", ((TextView) tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tab_text)).getText());
		// Index 1 is the middle tab, the login tab; 0 is traffic and 2 is logout.
		assertEquals(1, tabHost.getCurrentTab());
		assertNotNull(activity.findViewById(R.id.btn_login));
	}

	@Test
	public void loginSucceedsAndTheTickedAccountIsFilledOnTheNextStart() throws Exception {
		MainActivity activity = Host.launch(MainActivity.class);
		login(activity, "20150001", "123456", true);
		waitForToast("登录成功");
		assertTrue(StubServer.portal.isOnline("20150001"));
		// the login thread marks the session after its toast
		Host.waitFor(() -> MainActivity.backgroundRunning);
		// Waiting for the "serverip" key makes sure the saved preferences are written before the
		// second launch reads them.
		Host.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("saveUserNamePwd", Context.MODE_PRIVATE)
				.contains("serverip"));

		// A second launch in the same process stands for the next start; the SharedPreferences
		// written above carry over.
		MainActivity next = Host.launch(MainActivity.class);
		assertEquals("20150001", text(next, R.id.et_account));
		assertEquals("123456", text(next, R.id.et_password));
	}

	@Test
	public void untickedAccountIsNotFilledOnTheNextStart() throws Exception {
		MainActivity activity = Host.launch(MainActivity.class);
		login(activity, "20150002", "abcdef", false);
		waitForToast("登录成功");
		// "isMemory" is written even when the box is unticked, so its presence marks the end of
		// the save.
		Host.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("saveUserNamePwd", Context.MODE_PRIVATE)
				.contains("isMemory"));

		MainActivity next = Host.launch(MainActivity.class);
		assertEquals("", text(next, R.id.et_account));
	}

	@Test
	public void wrongPasswordAndUnknownAccountEachShowTheirMessage() throws Exception {
		MainActivity activity = Host.launch(MainActivity.class);
		login(activity, "20150001", "654321", false);
		waitForToast("密码错误，请检查密码");
		login(activity, "29990000", "123456", false);
		waitForToast("账号错误，请检查账号");
		// Neither failed login leaves the account online at the portal or starts the background
		// session.
		assertFalse(StubServer.portal.isOnline("20150001"));
		assertFalse(MainActivity.backgroundRunning);
	}

	@Test
	public void emptyAccountOrPasswordShowsItsHint() throws Exception {
		MainActivity activity = Host.launch(MainActivity.class);
		login(activity, "", "123456", false);
		// No wait is needed: the empty-field check toasts during the click itself, before any
		// request.
		assertEquals("温馨提示：账号不能为空", ShadowToast.getTextOfLatestToast());
		login(activity, "20150001", "", false);
		assertEquals("温馨提示：密码不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trafficTabShowsTheLoggedInAccountsFigures() throws Exception {
		MainActivity activity = Host.launch(MainActivity.class);
		showTab(activity, 0);
		click(activity, R.id.btn_query);
		// Before any login the query is refused at once with a toast.
		assertEquals("您未登录，请先登录", ShadowToast.getTextOfLatestToast());

		showTab(activity, 1);
		login(activity, "20150001", "123456", false);
		waitForToast("登录成功");
		showTab(activity, 0);
		resetClickTimes();
		click(activity, R.id.btn_query);
		// The first figure appearing signals that the answer has been shown; the stub portal's
		// figures for 20150001 are then checked.
		Host.waitFor(() -> text(activity, R.id.txt_dmaxFlow).length() > 0);
		assertEquals("10240", text(activity, R.id.txt_dmaxFlow));
		assertEquals("6000", text(activity, R.id.txt_dmaxTime));
		assertEquals("2049", text(activity, R.id.txt_sumFlow));
		assertEquals("查询成功", text(activity, R.id.btn_query));

		// logged out at the portal: the next query fails and says so
		showTab(activity, 2);
		// Logging out ends the portal session, so the query below reaches the portal without a
		// session and reports an error.
		click(activity, R.id.xiaxian);
		waitForToast("下线成功");
		showTab(activity, 0);
		resetClickTimes();
		click(activity, R.id.btn_query);
		waitForToast("查询异常");
	}

	@Test
	public void logoutEndsTheSessionAtThePortal() throws Exception {
		MainActivity activity = Host.launch(MainActivity.class);
		login(activity, "20150001", "123456", false);
		waitForToast("登录成功");
		showTab(activity, 2);
		click(activity, R.id.xiaxian);
		waitForToast("下线成功");
		assertFalse(StubServer.portal.isOnline("20150001"));
		assertFalse(MainActivity.backgroundRunning);
	}

	@Test
	public void networkChangesAreToasted() {
		MainActivity activity = Host.launch(MainActivity.class);
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		String[] expected = { "没有网络连接啦！", "当前是2G/3G网络,请切换至WIFI网络", "当前是WIFI网络" };
		// Each row is {mobile connected, wifi connected} and matches expected at the same index,
		// e.g. {true, false} gives the 2G/3G toast.
		boolean[][] states = { { false, false }, { true, false }, { false, true } };
		for (int i = 0; i < states.length; i++) {
			shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, states[i][0]));
			shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, states[i][1]));
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			waitForToast(expected[i]);
		}
		// a device without a mobile radio
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With mobile info absent and wifi down, the toast must still be the no-connection one,
		// expected[0].
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForToast(expected[0]);
	}

	private static NetworkInfo network(int type, boolean connected) {
		// Detailed and plain states are set to match; subtype 0 and available true are fixed for
		// every call.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void backWhileLoggedInGoesToTheBackgroundWithItsNotification() throws Exception {
		MainActivity loggedOut = Host.launch(MainActivity.class);
		// With nobody logged in, back finishes the activity as usual.
		pressBack(loggedOut);
		assertTrue(loggedOut.isFinishing());

		MainActivity activity = Host.launch(MainActivity.class);
		login(activity, "20150001", "123456", false);
		waitForToast("登录成功");
		// The back handling tested below depends on this session flag; pressing before it is set
		// would take the logged-out path and finish.
		Host.waitFor(() -> MainActivity.backgroundRunning);
		pressBack(activity);
		assertFalse(activity.isFinishing());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// 110 is the notification id the app posts while it keeps running in the background.
		assertNotNull(shadowOf(notifications).getNotification(110));
		// Instead of finishing, the activity starts the home screen, which sends the app to the
		// background.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	private static void pressBack(MainActivity activity) {
		// A full press, down then up, as the framework delivers it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
