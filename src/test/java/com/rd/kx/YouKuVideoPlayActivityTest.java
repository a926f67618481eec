/*
 * Drives YouKuVideoPlayActivity straight from an intent holding video f1002's bundle, against
 * StubServer and a PlayerDevice that collects the MediaPlayers the screen creates. The single test
 * walks through playback, posting a comment, liking twice, sharing and clicking a related video.
 * Each step is checked on the screen, on the server's records or on the player. Setup resets the
 * server data and prepares network state and the player device before every test.
 */
package com.rd.kx;

import static com.rd.kx.PlayShareSupport.dialogText;
import static com.rd.kx.PlayShareSupport.login;
import static com.rd.kx.PlayShareSupport.network;
import static com.rd.kx.PlayShareSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.rd.kx.modal.VideoItem;
import com.rd.kx.utils.CommentDialog;
import com.rd.kx.videolist.VideoListManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import stubhost.Host;
import stubserver.StubServer;

/** The Youku detail screen, which nothing in the app starts, from its own intent. */
@RunWith(RobolectricTestRunner.class)
public class YouKuVideoPlayActivityTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		StubServer.appData.reset();
		network(2);
		PlayerDevice.install(10000);
	}

	@Test
	public void playsCommentsLikesSharesAndOpensARelatedVideo() throws Exception {
		login("demo@kx.example", "123456");
		// the likes table is opened with the video list, as the me tab has done by then
		Host.newProcess();
		VideoListManager.getInstance().initialize(RuntimeEnvironment.getApplication());
		YouKuVideoPlayActivity screen = Host.start(YouKuVideoPlayActivity.class,
				new Intent().putExtra("video_info_key", video("f1002").toBundle()));
		// Waits until the first MediaPlayer exists and is playing; its data source then shows
		// which Youku address the screen resolved for the video.
		Host.waitFor(() -> !PlayerDevice.players.isEmpty() && PlayerDevice.players.get(0).isPlaying());
		MediaPlayer player = PlayerDevice.players.get(0);
		assertEquals(DataSource.toDataSource("http://v.youku.example/play/XNzgyODExNDY4.mp4"), shadowOf(player).getDataSource());

		screen.findViewById(R.id.ib_Video_Play_Comment).performClick();
		// The comment button opens a CommentDialog. Sending its text posts the comment, and the
		// list's adapter, wrapped because the list has header views, must then hold one row.
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box instanceof CommentDialog);
		((EditText) box.findViewById(R.id.comment_dialog_input)).setText("好吃");
		box.findViewById(R.id.comment_dialog_send).performClick();
		ListView comments = (ListView) screen.findViewById(R.id.ptrVideoCommentList);
		Host.waitFor(() -> ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount() == 1);
		assertEquals("好吃", StubServer.appData.comments("f1002").get(0).content);

		screen.findViewById(R.id.ib_Video_Play_Zan).performClick();
		// The wait needs both the server's like by u10001 and zanButton enabled again; the second
		// click then only shows the already-liked message.
		Host.waitFor(() -> StubServer.appData.video("f1002").zans.contains("u10001") && screen.zanButton.isEnabled());
		screen.findViewById(R.id.ib_Video_Play_Zan).performClick();
		assertEquals("您已经赞过了！", dialogText());

		// Reading the count before and after keeps the check independent of earlier events: one
		// click adds exactly one and opens the share dialog.
		int shares = com.umeng.aux.aux_2.count("视频详情-分享");
		screen.findViewById(R.id.ib_Video_Play_Share).performClick();
		assertEquals(shares + 1, com.umeng.aux.aux_2.count("视频详情-分享"));
		assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// the related video plays elsewhere (it is not on Youku): its detail screen opens
		ListView related = (ListView) screen.findViewById(R.id.ptrRelatedVideoList);
		Host.waitFor(() -> related.getAdapter() != null
				&& ((HeaderViewListAdapter) related.getAdapter()).getWrappedAdapter().getCount() == 1);
		// Position getHeaderViewsCount() is the first data row, because list positions count
		// header views first.
		related.performItemClick(null, related.getHeaderViewsCount(), 0);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals("f1005", ((VideoItem) sent.getParcelableExtra("video_info_key")).getFid());
		// The screen finishes once it has handed related video f1005 to VideoDetailActivity.
		assertTrue(screen.isFinishing());
	}
}
