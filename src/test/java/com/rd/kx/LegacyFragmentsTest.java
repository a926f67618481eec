/*
 * Robolectric tests that put the older square, category and nearby fragments into a running
 * MainActivity's fragment container, and exercise the endless banner adapter on its own. Each test
 * resets Screens, fixes a location and starts the main screen. show commits a fragment
 * synchronously and drains the main looper, so the fragment's view and first loads exist before
 * any assertion. started and the local waitFor both advance the main looper before they read
 * anything, because started activities and loaded results are posted to it. The local waitFor
 * advances 100 ms on each poll, so delayed callbacks also get to run.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rd.activity.AdvertisHttpActivity;
import com.rd.adapters.ClassifyAdvertisAdapter;
import com.rd.fragment.NearFragment;
import com.rd.image.ImageLoader;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.kx.thumbnail.ThumbnailLoader;
import com.rd.model.VideoTypeAdvertisItem;
import com.rd.model.VideoTypeItem;
import com.rd.web.IJSSquareeBack;
import com.rd.web.WebUtils;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubhost.Host;
import stubserver.AppData;
import stubserver.StubServer;

/** The legacy square, category, nearby and banner parts, put by the test on the main screen, whose casts they accept. */
@RunWith(RobolectricTestRunner.class)
public class LegacyFragmentsTest {

	@BeforeClass
	public static void servers() throws Exception {
		// Started once for the whole class, as the server is static.
		StubServer.start();
	}

	/**
	 * The host screen, made fresh for each test; every shown fragment replaces the content of its
	 * container, and its started activities are what the tests read.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		Screens.reset();
		// A fixed position, near which the nearby test expects its closest video to have been
		// shot.
		Screens.locateAt(30.25, 120.16);
		main = Screens.startMain();
	}

	private <T extends Fragment> T show(T fragment) {
		// commitNow runs the transaction before returning instead of posting it, so the fragment's
		// view exists when show returns.
		main.getSupportFragmentManager().beginTransaction().replace(ResIds.ViewIds.fragmentContainer, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		// Pops the next started intent, so successive calls each return the intent of the step
		// just before.
		return shadowOf(main).getNextStartedActivity();
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) {
		Host.waitFor(() -> {
			// Each poll moves the main looper's clock on by 100 ms, running posted and delayed
			// work before the condition is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	@Test
	public void oldSquarePage() {
		ClassifyMainFragment square = show(new ClassifyMainFragment());
		assertEquals(WebUtils.guangchang(), shadowOf(square.webView).getLastLoadedUrl());
		// The bridge registered under the name "android" is cast to IJSSquareeBack and called
		// directly, as the page's script would call it.
		IJSSquareeBack page = (IJSSquareeBack) shadowOf(square.webView).getJavascriptInterface("android");

		page.PlayVideo("v1001");
		// The play request for id v1001 completes later; the test waits until an intent is
		// pending, then expects the detail screen with the video whose fid is f1001.
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent detail = started();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("f1001", ((VideoItem) detail.getParcelableExtra("video_info_key")).getFid());
		page.WebUrlJump("http://www.app-site.example/a?%s");
		assertEquals(AdvertisHttpActivity.class.getName(), started().getComponent().getClassName());
		page.ListTheme("旅行", 4);
		// The theme id passed to ListTheme comes back under the extra "theme.id...".
		assertEquals(4, started().getIntExtra("theme.id...", 0));
		page.WebUrlEventJump("https://api.example/app/openapi/webapp/themelist?event=1");
		assertEquals(KxspListThemeActivity.class.getName(), started().getComponent().getClassName());

		// another site's link opens outside the app
		shadowOf(square.webView).getWebViewClient().shouldOverrideUrlLoading(square.webView, "http://www.app-site.example/x");
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		square.webView.loadUrl("about:blank");
		// After a blank page, the refresh button must load the square address again.
		square.getView().findViewById(R.id.btnRefreash).performClick();
		assertEquals(WebUtils.guangchang(), shadowOf(square.webView).getLastLoadedUrl());
	}

	@Test
	public void categoryGrid() {
		ClassifyVideoListItemFragment grid = new ClassifyVideoListItemFragment();
		Bundle args = new Bundle();
		args.putParcelable("arg", new VideoTypeItem("1", "生活"));
		grid.setArguments(args);
		grid.setPauseListener(new ThumbnailLoader(main));
		show(grid);
		// Category "1" is expected to yield two videos from the stub server, the first with fid
		// f1004.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("f1004", grid.getAdapter().getVideoItem(0).getFid());
		// The pull listener is taken from the private field mOnRefreshListener2 and is called by
		// reflection below, as a pull-up gesture would.
		PullToRefreshBase.OnRefreshListener2<?> pull = ReflectionHelpers.getField(grid.listView, "mOnRefreshListener2");
		// The first load has to end before the pull-up, so that the pull-up is not made while a
		// load is in flight.
		waitFor(() -> !grid.loading);
		ReflectionHelpers.callInstanceMethod(pull, "onPullUpToRefresh",
				ReflectionHelpers.ClassParameter.from(PullToRefreshBase.class, grid.listView));
		// With no further page, the fragment reports the end of the category as a toast, which is
		// polled by its latest text.
		waitFor(() -> "当前分类加载完毕!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void nearbyVideosAndPeople() {
		NearFragment near = show(new NearFragment());
		View root = near.getView();
		root.findViewById(R.id.near_locate_button).performClick();
		ListView list = ((com.rd.ui.ExtPullListView) root.findViewById(R.id.near_list_view)).getRefreshableView();
		// Six videos once headers and footers are excluded; the locate click starts the lookup
		// from the fixed position.
		waitFor(() -> list.getAdapter() != null && count(list) == 6);
		// the closest first: the one shot in Hangzhou
		assertEquals("西湖漫步", ((VideoItem) list.getAdapter().getItem(list.getHeaderViewsCount())).getTitle());
		root.findViewById(R.id.near_people_tab).performClick();
		// The people tab reuses the same list, which then holds three entries.
		waitFor(() -> count(list) == 3);
	}

	private static int count(ListView list) {
		// Header and footer rows are subtracted from the adapter count: for example, 8 rows with 1
		// header and 1 footer give 6.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void endlessBanner() {
		ArrayList<VideoTypeAdvertisItem> items = new ArrayList<>();
		for (String fid : new String[] { "f1001", "f1002", "f1003" }) {
			VideoTypeAdvertisItem item = new VideoTypeAdvertisItem();
			// Each banner image points at a thumbnail file served by the stub server.
			item.setImgUrl(AppData.FILES + "thumb/" + fid + ".png");
			items.add(item);
		}
		ArrayList<Integer> clicked = new ArrayList<>();
		ClassifyAdvertisAdapter banner = new ClassifyAdvertisAdapter(main, items, new ImageLoader(main, 320, 160),
				(item, position) -> clicked.add(items.indexOf(item)));
		// A count of Integer.MAX_VALUE makes the pager endless; positions wrap over the three
		// items, so position 7 maps to 7 mod 3 = 1.
		assertEquals(Integer.MAX_VALUE, banner.getCount());
		FrameLayout pager = new FrameLayout(main);
		View page = (View) banner.instantiateItem(pager, 7);
		Host.waitFor(() -> ((ImageView) page.findViewById(R.id.advertis_image)).getDrawable() != null);
		page.performClick();
		// The click at position 7 therefore reports the item at index 1.
		assertEquals(1, (int) clicked.get(0));
		// a page that left makes the next one
		banner.destroyItem(pager, 7, page);
		// The view destroyed at position 7 is reused for position 8: the same object comes back.
		assertTrue(banner.instantiateItem(pager, 8) == page);
	}
}
