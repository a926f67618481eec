package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.common.UserManager;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.res.ResIds;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;
import stubserver.StubServer;

/** Test helper: the app's start, log-in and main tabs as the app reaches them, and what a screen shows. */
public final class Screens {

	private Screens() {
	}

	/** Forgets what an earlier test left: server data, pending action, new-version flag. */
	public static void reset() {
		StubServer.appData.reset();
		UserManager.setPendingAction(null);
		UserManager.getInstance().setNewVersion(false);
		Host.newProcess();
	}

	/** Logs in through the splash's deep link, as a link from outside the app would. */
	public static void login(String account, String password) {
		Host.start(LogoActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("kx://login?usr=" + account + "&pwd=" + password)));
		Host.waitFor(UserSession::isLoggedIn);
	}

	/** The main screen, as the splash opens it. */
	public static MainActivity startMain() {
		AppSettings.setShowWelcomePage(false);
		Host.launch(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// a splash opened earlier (a deep link's) has sent its own
		Intent sent = next(RuntimeEnvironment.getApplication());
		for (Intent later = sent; later != null; later = next(RuntimeEnvironment.getApplication())) {
			sent = later;
		}
		return open(MainActivity.class, sent);
	}

	/** The fragment of a tab, after a click on it. */
	public static Fragment tab(MainActivity main, int tabId) {
		main.findViewById(tabId).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(ResIds.ViewIds.fragmentContainer);
	}

	public static Intent next(android.content.Context context) {
		return shadowOf((android.content.ContextWrapper) context).getNextStartedActivity();
	}

	/** The device knows where it is (network provider, permission granted). */
	public static void locateAt(double latitude, double longitude) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager locations = (android.location.LocationManager) app
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf(locations).simulateLocation(here);
	}

	/** A child page of a tab's fragment. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T child(Fragment parent, Class<T> type) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Opens the screen that an intent the app sent names. */
	public static <T extends Activity> T open(Class<T> screen, Intent sent) {
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	/** The object a web view's page reaches as "android". */
	public static Object bridge(View root) {
		return shadowOf(webViews(root).get(0)).getJavascriptInterface("android");
	}

	/** Calls a method of a page's bridge as the page's script would. */
	public static void call(Object bridge, String method, Object... args) {
		for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					m.invoke(bridge, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + method);
	}

	public static String loaded(View root) {
		return shadowOf(webViews(root).get(0)).getLastLoadedUrl();
	}

	public static List<WebView> webViews(View root) {
		List<WebView> found = new ArrayList<>();
		if (root instanceof WebView) {
			found.add((WebView) root);
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(webViews(((ViewGroup) root).getChildAt(i)));
			}
		}
		return found;
	}

	/** The message of the latest of the app's dialogs. */
	public static String dialogMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(com.landerix.lib.R.id.dialog_message)).getText().toString();
	}

	/** Picks an item of the latest list dialog. */
	public static void pickItem(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(com.landerix.lib.R.id.dialog_list);
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
