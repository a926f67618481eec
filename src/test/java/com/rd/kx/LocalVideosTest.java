package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.common.AppCacheDir;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.kx.videolist.VideoListManager;
import com.rd.model.VideoPlatform;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubhost.Host;
import stubserver.StubServer;

/** The video library (LocalVideosActivity, from its own intent): own, system, published and favourite videos. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {

	private AppImpl app;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		StubServer.appData.reset();
		app = (AppImpl) RuntimeEnvironment.getApplication();
		LocalMedia.install();
		VideoListManager.getInstance().release();
		new File(AppCacheDir.getDbDir(), "kx.db").delete();
		VideoListManager.getInstance().initialize(app);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String titles(LocalVideosActivity screen) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < screen.videoAdapter.getCount(); i++) {
			titles.append(screen.videoAdapter.getVideoItem(i).getTitle("")).append('|');
		}
		return titles.toString();
	}

	private static View row(LocalVideosActivity screen, int position) {
		return screen.videoAdapter.getView(position, null, (ListView) screen.videoListView.getRefreshableView());
	}

	@Test
	public void fourTabsFromTheMediaStoreTheVideoListAndTheServer() throws Exception {
		MeVideoListTest.logIn();
		VideoItem own = MeVideoListTest.recorded("我的作品", 3000, "f1004", VideoPlatform.RD);
		MeVideoListTest.recorded("新拍的", 2000, null, null);
		LocalMedia.scanned(LocalMedia.video("DCIM_0001.mp4", 3, 0x00FF00), 3000, 5000);
		LocalMedia.scanned(LocalMedia.video("DCIM_0002.mp4", 1, 0xFF0000), 800, 4000);

		LocalVideosActivity screen = Host.start(LocalVideosActivity.class, new Intent());
		// own: the app's videos, with the heat of the uploaded ones
		Host.waitFor(() -> screen.videoAdapter.getCount() == 2 && "2".equals(screen.kxVideoNumView.getText().toString()));
		assertEquals("我的作品|新拍的|", titles(screen));
		int heat = StubServer.appData.video("f1004").views;
		Host.waitFor(() -> (Integer) ReflectionHelpers.getField(screen.videoAdapter.getVideoItem(0), "heat") == heat);
		assertEquals(own.getPath(), screen.videoAdapter.getVideoItem(0).getPath());

		// system: the other videos of the media store longer than a second; the folder scan offered
		screen.localVideoOption.performClick();
		Host.waitFor(() -> screen.videoAdapter.getPage().getType() == 1 && screen.videoAdapter.getCount() == 1);
		assertEquals("DCIM_0001|", titles(screen));
		assertEquals("1", screen.kxVideoNumView.getText().toString());
		assertEquals(View.VISIBLE, screen.scanLocalButton.getVisibility());
		screen.scanLocalButton.performClick();
		Intent scan = shadowOf(screen).getNextStartedActivity();
		assertEquals(SightseeingFileActivity.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getStringArrayListExtra("currentVideoPaths").contains(own.getPath()));

		// published: the account's videos on the server, each row turning through its shots
		screen.uploadRadio.performClick();
		Host.waitFor(() -> screen.videoAdapter.getPage().getType() == 2 && screen.videoAdapter.getCount() == 2);
		assertEquals("猫咪日常|海边日落|", titles(screen));
		View published = row(screen, 0);
		assertEquals(View.VISIBLE, published.findViewById(ResIds.ViewIds.videoShotsContainer).getVisibility());
		assertEquals(app.getString(R.string.share_info_can_share), text(published, ResIds.ViewIds.stateText));

		// favourites
		screen.collectRadio.performClick();
		Host.waitFor(() -> screen.videoAdapter.getPage().getType() == 3 && screen.videoAdapter.getCount() == 1);
		assertEquals("街头美食|", titles(screen));
		assertEquals("1", screen.collectVideoNumView.getText().toString());
	}

	@Test
	public void anotherAuthorsPageShowsTheirHeaderAndPublishedVideosWithoutDelete() {
		MeVideoListTest.logIn();
		LocalVideosActivity screen = Host.start(LocalVideosActivity.class, new Intent().putExtra("作者的guid", "u10003"));
		Host.waitFor(() -> screen.videoAdapter.getCount() == 2);
		assertEquals("山间云海|西湖漫步|", titles(screen));
		assertEquals("旅行镜头的主页", text(screen, R.id.tvMainTitle));
		assertEquals("旅行镜头", screen.headerView.findViewById(R.id.tvUserNameAndSex) == null ? null
				: text(screen.headerView, R.id.tvUserNameAndSex));
		assertEquals("杭州市西湖区", text(screen.headerView, R.id.tv_userAddress));
		assertEquals("ID：10003", text(screen.headerView, R.id.tv_userid));
		assertEquals(View.GONE, row(screen, 0).findViewById(ResIds.ViewIds.deleteButton).getVisibility());
		screen.findViewById(R.id.btnMianHelp).performClick();
		assertTrue(screen.isFinishing());
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
