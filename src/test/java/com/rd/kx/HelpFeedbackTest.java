/*
 * Robolectric tests that drive the help page and the feedback screen against a stub server, which
 * is started once for the class and has its recorded data reset before each test. The help test
 * starts HelpActivity through Host with a needUpdate extra. It switches the shadowed connectivity
 * off and on to check that the next button reloads, clearing the WebView cache, only while a
 * network is active. It also checks that links in the page become ACTION_VIEW intents. The
 * feedback test writes a log line first, then sends text and polls the stub server's recorded
 * forms and the list adapter.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.common.AppCacheDir;
import com.rd.common.Logger;
import com.rd.kx.res.ResIds;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;
import stubserver.StubServer;

/** Help (HelpActivity, as the local-video home opens it) and feedback (FreeBackActivity, from settings). */
@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest {

	/**
	 * The address the help page must load, both at start and after an online refresh; the
	 * WebView's last loaded URL is compared with it exactly.
	 */
	private static final String HELP = "http://www.app-site.example/android-help-default/index.html";

	@BeforeClass
	public static void servers() throws Exception {
		// StubServer is static, so it is started once for all tests here; setUp clears only what
		// it recorded.
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Clears the recorded feedback forms and files, so each test starts counting submissions
		// from zero.
		StubServer.appData.reset();
	}

	@Test
	public void helpLoadsTheVariantsPageAndRefreshesWhenOnline() {
		HelpActivity help = Host.start(HelpActivity.class, new Intent().putExtra("needUpdate", false));
		WebView page = (WebView) help.findViewById(R.id.wv);
		assertEquals(HELP, shadowOf(page).getLastLoadedUrl());
		// With needUpdate false the page loads without its cache being cleared.
		assertFalse(shadowOf(page).wasClearCacheCalled());

		ConnectivityManager network = (ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the offline case: the refresh click that follows must leave the
		// cache alone.
		shadowOf(network).setActiveNetworkInfo(null);
		help.findViewById(R.id.btnNavigationNext).performClick();
		assertFalse(shadowOf(page).wasClearCacheCalled());

		shadowOf(network).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
		// A blank page is loaded first, so the assertion after the click proves the click loaded
		// the help address again rather than leaving an earlier load in place.
		page.loadUrl("about:blank");
		help.findViewById(R.id.btnNavigationNext).performClick();
		assertTrue(shadowOf(page).wasClearCacheCalled());
		assertEquals(HELP, shadowOf(page).getLastLoadedUrl());

		// a link in the page opens in the browser
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.app-site.example/faq.html");
		// getNextStartedActivity removes the intent it returns, so each later check sees only
		// newer starts.
		Intent browser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.app-site.example/faq.html", browser.getDataString());

		// with an update of the pages, they are loaded afresh at once
		help = Host.start(HelpActivity.class, new Intent().putExtra("needUpdate", true));
		// needUpdate true makes the freshly started page clear its cache at once, with no click.
		assertTrue(shadowOf((WebView) help.findViewById(R.id.wv)).wasClearCacheCalled());
	}

	@Test
	public void feedbackIsSentThenTodaysLogIsUploaded() throws Exception {
		// The log line is written before the screen opens, so it is part of today's log that the
		// feedback upload is expected to carry.
		Logger.log("HelpFeedbackTest", "a line of today's log");
		FreeBackActivity feedback = Host.start(FreeBackActivity.class, new Intent());
		EditText input = (EditText) feedback.findViewById(ResIds.ViewIds.feedbackInput);
		// The send button is reached as the second child of the input's parent rather than by id,
		// so reordering that bar breaks these clicks.
		ViewGroup bar = (ViewGroup) input.getParent();
		ListView list = (ListView) feedback.findViewById(ResIds.ViewIds.feedbackList);

		// an empty text is not sent
		bar.getChildAt(1).performClick();
		Host.waitFor(() -> true);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(StubServer.appData.feedback().isEmpty());

		// The text has spaces at both ends; the reply shown later is expected trimmed, and the
		// input is expected to be empty right after sending.
		input.setText("  视频上传太慢了 ");
		bar.getChildAt(1).performClick();
		assertEquals("", input.getText().toString());
		Host.waitFor(() -> StubServer.appData.feedback().size() == 1);
		Map<String, String> form = StubServer.appData.feedback().get(0);
		// The form sends the device brand under mobilebrand and the model under mobilenumber,
		// alongside the fixed product "2" and version "1.0".
		assertEquals(android.os.Build.BRAND, form.get("mobilebrand"));
		assertEquals(android.os.Build.MODEL, form.get("mobilenumber"));
		assertEquals("2", form.get("product"));
		assertEquals("1.0", form.get("version"));
		// The uploaded file must hold the logged line, and the log file on disk must still hold it
		// afterwards, so sending does not empty the log.
		assertTrue(new String(StubServer.appData.feedbackFile(0), "UTF-8").contains("a line of today's log"));
		assertTrue(Files.readString(new File(AppCacheDir.getLogPath()).toPath()).contains("a line of today's log"));

		// the reply is listed
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		// getView with a null convertView builds a new row, whose feedbackContent text is the
		// trimmed message.
		TextView shown = (TextView) list.getAdapter().getView(0, null, list).findViewById(ResIds.ViewIds.feedbackContent);
		assertEquals("视频上传太慢了", shown.getText().toString());
	}
}
