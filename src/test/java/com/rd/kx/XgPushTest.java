/*
 * Exercises the app's XG push handling against StubServer, in two tests. Registering for push must
 * post the device token, and each shown-notification feedback broadcast must post one statistic. A
 * notification opened through LogoActivity must be routed by the ptype field of its custom
 * content. StubServer starts once for the class and its appData is reset before each test, so
 * counts such as the two statistics cover only the current test. The helpers build the broadcasts
 * and launch intents, and has() finds posted forms by two fields.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.rd.kx.res.ResIds;
import com.rd.kx.update.UpdateService;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.Map;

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

/** XG push: com.rd.receiver.PushReceiver on the XG stand-in, and LogoActivity's routing of an opened notification. */
@RunWith(RobolectricTestRunner.class)
public class XgPushTest {

	private AppImpl app;

	/**
	 * The server runs for the whole class; only its data is reset per test, so nothing one test
	 * posts shows up in another.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		StubServer.appData.reset();
		app = (AppImpl) RuntimeEnvironment.getApplication();
	}

	/**
	 * Sends the XG feedback broadcast for a displayed notification with the given custom_content
	 * JSON, then idles the main looper so the receiver has run before the caller polls the server.
	 */
	private void shown(String custom) {
		app.sendBroadcast(new Intent("com.tencent.android.tpush.action.FEEDBACK").setPackage(app.getPackageName())
				.putExtra("type", 5).putExtra("title", "推荐").putExtra("content", "好视频").putExtra("custom_content", custom));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches a form only when both key=value and key2=value2 hold; a form lacking either key
	 * fails, since value.equals(null) is false.
	 */
	private static boolean has(java.util.List<Map<String, String>> forms, String key, String value, String key2, String value2) {
		return forms.stream().anyMatch(f -> value.equals(f.get(key)) && value2.equals(f.get(key2)));
	}

	@Test
	public void registeredTokenAndShownNotificationsReachTheServer() {
		XGPushManager.registerPush(app);
		String token = XGPushConfig.getToken(app);
		// Registration posts the token asynchronously, so the test polls until the form arrives
		// and only then checks its other field.
		Host.waitFor(() -> has(StubServer.appData.deviceTokens(), "devicetoken", token, "product", "2"));
		assertTrue(has(StubServer.appData.deviceTokens(), "devicetoken", token, "os", "2"));

		shown("{\"ptype\":\"S\",\"fid\":\"f1002\"}");
		shown("{\"ptype\":\"R\",\"fid\":\"f1003\"}");
		// Waiting for exactly two entries shows that each shown notification posted once; both
		// carry type "v".
		Host.waitFor(() -> StubServer.appData.pushStatistics().size() == 2);
		assertTrue(has(StubServer.appData.pushStatistics(), "fid", "f1002", "type", "v"));
		assertTrue(has(StubServer.appData.pushStatistics(), "fid", "f1003", "type", "v"));
	}

	/** LogoActivity started by an opened notification with this custom content. */
	private LogoActivity opened(String custom) {
		// The xg_ extras on a launcher intent are what mark the start as coming from an opened
		// notification.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.putExtra("xg_title", "推送").putExtra("xg_content", "内容").putExtra("xg_custom_content", custom);
		return Host.start(LogoActivity.class, intent);
	}

	/**
	 * The id must name a TextView inside the dialog's layout, or this throws.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void anOpenedNotificationIsRoutedByItsType() {
		// M: the main screen's message tab
		LogoActivity logo = opened("{\"ptype\":\"M\",\"n\":1}");
		// For ptype M, LogoActivity starts MainActivity with this extra set to 1, and MainActivity
		// reads it to pick the message fragment.
		Intent main = shadowOf(logo).getNextStartedActivity();
		assertEquals(1, main.getIntExtra("点击通知栏。进入主界面", 0));
		MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// Commits the fragment transaction queued during setup, so findFragmentById can see the
		// fragment.
		screen.getSupportFragmentManager().executePendingTransactions();
		assertTrue(screen.getSupportFragmentManager().findFragmentById(ResIds.ViewIds.fragmentContainer) instanceof MainMessageFragment);

		// S with a video: its details fetched, offered in a dialog; play reports it and opens the detail screen
		logo = opened("{\"ptype\":\"S\",\"fid\":\"f1001\"}");
		// The offer appears only after the video details come back from the server, so the test
		// waits for it by title; its message must be the fetched title.
		Dialog offer = ShownDialogs.waitFor("视频推荐");
		assertEquals(StubServer.appData.video("f1001").title, text(offer, com.landerix.lib.R.id.dialog_message));
		offer.findViewById(com.landerix.lib.R.id.btn_positive).performClick();
		Intent detail = shadowOf(logo).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("backtomain", false));
		// The play click posts its statistic asynchronously, with type "p" rather than the "v" a
		// shown notification gives.
		Host.waitFor(() -> has(StubServer.appData.pushStatistics(), "fid", "f1001", "type", "p"));

		// U: the version check, whose three outcomes each have their dialog
		StubServer.appData.setVersion("1.0", 1);
		opened("{\"ptype\":\"U\",\"n\":1}");
		ShownDialogs.waitFor("温馨提示");
		assertEquals("当前为最新版本", text(ShadowDialog.getLatestDialog(), com.landerix.lib.R.id.dialog_message));
		// With no version to report, the check fails; the failure message is polled on the latest
		// dialog because it arrives asynchronously.
		StubServer.appData.setVersion(null, 0);
		opened("{\"ptype\":\"U\",\"n\":2}");
		Host.waitFor(() -> "版本检测失败".equals(text(ShadowDialog.getLatestDialog(), com.landerix.lib.R.id.dialog_message)));
		StubServer.appData.setVersion("2.1.0", 210);
		logo = opened("{\"ptype\":\"U\",\"n\":3}");
		// Accepting the newer-version offer starts UpdateService with an AppItem whose URL is the
		// server's download address.
		ShownDialogs.waitFor("检测到新版本V2.1.0").findViewById(com.landerix.lib.R.id.btn_positive).performClick();
		Intent download = shadowOf(logo).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
		assertEquals("http://app.example/download/com.rd.kx.apk",
				((com.rd.kx.modal.AppItem) download.getParcelableExtra("appItem")).getUrl());

		// another type: the main screen when its result is 1, else nothing
		logo = opened("{\"ptype\":\"A0\",\"result\":1}");
		assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
		logo = opened("{\"ptype\":\"A0\",\"result\":0}");
		assertNull(shadowOf(logo).getNextStartedActivity());
		assertTrue(logo.isFinishing());
	}
}
