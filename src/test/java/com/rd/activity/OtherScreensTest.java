/*
 * Robolectric tests for screens reached off the main flow: friend search with paging, the ad web
 * page and its address parameters, the score list, and the chat test page. Every test talks to
 * StubServer, which is started once for the class, and uses the Screens helpers to log in, start
 * the main screen, switch tabs and open the activity a click started. Host.waitFor polls until a
 * condition holds, because network replies and image loads finish on other threads. Screens.reset
 * runs before each test.
 */
package com.rd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rd.kx.DiscoverSquareeFragment;
import com.rd.kx.MainActivity;
import com.rd.kx.MainDiscoverFragment;
import com.rd.kx.R;
import com.rd.kx.Screens;
import com.rd.kx.res.ResIds;
import com.rd.lib.storage.AppInfo;
import com.rd.login.ScoreActivity;
import com.rd.ui.ExtEditText;
import com.rd.web.IJSFindSquaree;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import stubhost.Host;
import stubserver.StubServer;

/** Add friends, the ad page, and the screens that nothing in the app starts: score and the chat test page. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/**
	 * Started once, before any test sends a request, and shared by all four tests.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		Screens.reset();
	}

	/**
	 * A JsResult whose receiver ignores completion, so the chrome client under test can confirm or
	 * cancel the alert without anything else happening.
	 */
	private static JsResult jsResult() {
		return new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult r) {
			}
		});
	}

	@Test
	public void addFriendsSearchesPageByPage() {
		// Adds 24 users whose nicknames contain the keyword typed below, enough that the results
		// fill a first page of 20 and continue on a second.
		for (int i = 1; i <= 24; i++) {
			StubServer.appData.addUser("trip" + i + "@kx.example", "111111", "旅行者" + i);
		}
		Screens.login("demo@kx.example", "123456");
		MainActivity main = Screens.startMain();
		Screens.tab(main, ResIds.ViewIds.meTab);
		main.findViewById(R.id.user_follow_total).performClick();
		// The follow total opens AddFriendActivity for a result; its intent is replayed into a
		// built activity, so the result code set on back can be read at the end.
		org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
		AddFriendActivity friends = Screens.open(AddFriendActivity.class, sent.intent);
		assertEquals(View.VISIBLE, friends.findViewById(R.id.title_search).getVisibility());
		ExtEditText keyword = (ExtEditText) friends.findViewById(R.id.search_input);
		// the user types into the box (Robolectric's activity reports focus as told)
		keyword.requestFocus();
		shadowOf(friends).setCurrentFocus(keyword);
		// With the box still empty, the search shows a dialog instead of sending a request.
		friends.findViewById(R.id.search_button).performClick();
		assertEquals("亲,请输入关键词!", Screens.dialogMessage());

		keyword.setText("旅行");
		friends.findViewById(R.id.search_button).performClick();
		// The first page brings 20 rows.
		Host.waitFor(() -> friends.adapter.getCount() == 20);
		// the next page ends the list
		PullToRefreshBase.OnRefreshListener2<ListView> pull = ReflectionHelpers.getField(friends.listView, "mOnRefreshListener2");
		pull.onPullUpToRefresh(friends.listView);
		Host.waitFor(() -> friends.adapter.getCount() == 25);
		assertEquals("加载全部完毕", Screens.dialogMessage());
		// After the last page only pull-from-start is left, so no further pull-up can load.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, friends.listView.getMode());
		// each found user with an avatar from the server
		View first = friends.adapter.getView(0, null, friends.listView.getRefreshableView());
		// The avatar loads in the background; the wait ends once the row's head image holds a
		// BitmapDrawable.
		Host.waitFor(() -> ((ImageView) first.findViewById(R.id.friend_item_head)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

		friends.findViewById(R.id.invite_sina).performClick();
		assertEquals(InviteSinaActivity.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());
		friends.findViewById(R.id.invite_contact).performClick();
		assertEquals(InviteContactActivity.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());

		// Back ends the screen with result code 11, which the main screen receives for its
		// request.
		friends.onBackPressed();
		assertEquals(11, shadowOf(friends).getResultCode());
		assertTrue(friends.isFinishing());
	}

	@Test
	public void adPageLoadsWithTheAppsParameters() {
		MainActivity main = Screens.startMain();
		MainDiscoverFragment discover = (MainDiscoverFragment) Screens.tab(main, ResIds.ViewIds.discoverTab);
		IJSFindSquaree square = (IJSFindSquaree) Screens.bridge(Screens.child(discover, DiscoverSquareeFragment.class).getView());
		// The %s marks where the app puts its own parameters; the expected address below is built
		// with AppInfo.getUrlParam on the opened activity.
		square.WebUrlJump("http://www.app-site.example/event?%s");
		// Idling the main looper lets the work queued by the jump run, so the started activity can
		// be read.
		shadowOf(Looper.getMainLooper()).idle();
		AdvertisHttpActivity ad = Screens.open(AdvertisHttpActivity.class, shadowOf(main).getNextStartedActivity());
		String url = "http://www.app-site.example/event?" + AppInfo.getUrlParam(ad);
		WebView page = (WebView) ad.findViewById(R.id.webview);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());

		// Opening in the browser sends ACTION_VIEW with exactly the address the page loaded.
		ad.onOptionsItemSelected(new RoboMenuItem(R.id.open_in_browser));
		Intent browser = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(url), browser.getData());

		// a page's alert is the app's own dialog
		shadowOf(page).getWebChromeClient().onJsAlert(page, url, "活动已结束", jsResult());
		assertEquals("活动已结束", Screens.dialogMessage());

		// Back goes in as a full press, down then up, and the ad page finishes on it.
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ad.isFinishing());

		// an address with escaped characters
		square.WebUrlJump("http://www.app-site.example/event?q=%E5%A4%8F&%s");
		shadowOf(Looper.getMainLooper()).idle();
		AdvertisHttpActivity escaped = Screens.open(AdvertisHttpActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("http://www.app-site.example/event?q=%E5%A4%8F&" + AppInfo.getUrlParam(escaped),
				shadowOf((WebView) escaped.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void scoreListFromTheServer() {
		Screens.login("demo@kx.example", "123456");
		ScoreActivity score = Host.start(ScoreActivity.class, new Intent());
		TextView total = (TextView) score.findViewById(R.id.score_text);
		// Each poll advances the main looper by 100 ms, so delayed work on it runs until the total
		// shows.
		Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return total.getText().toString().equals("60/110");
		});
		assertEquals("小秀", ((TextView) score.findViewById(R.id.user_name)).getText().toString());
		ListView list = (ListView) ((com.handmark.pulltorefresh.library.PullToRefreshListView) score.findViewById(R.id.score_list))
				.getRefreshableView();
		// PullToRefreshListView wraps its adapter in a HeaderViewListAdapter; the count of 3 is
		// taken from the wrapped adapter so header views are left out.
		assertEquals(3, ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void chatTestPageShowsThePagesMessages() {
		// The page address loaded below is built from this property, so it is set before the
		// activity starts.
		System.setProperty("chat.address", "127.0.0.1");
		TestActivity test = Host.start(TestActivity.class, new Intent());
		WebView page = Screens.webViews(test.getWindow().getDecorView()).get(0);
		assertEquals("http://127.0.0.1/chat/chat_android.php", shadowOf(page).getLastLoadedUrl());
		// The page's alert is shown in the screen's message text, not in a dialog.
		shadowOf(page).getWebChromeClient().onJsAlert(page, "", "你好", jsResult());
		assertEquals("你好", ((TextView) test.findViewById(R.id.test_message)).getText().toString());
		// Back ends the test page with RESULT_OK.
		test.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
	}
}
