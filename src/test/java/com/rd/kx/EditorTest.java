/*
 * Robolectric tests drive the video editor against a stub server and generated test videos, with
 * EditMedia.DevicePlayer installed as a shadow. Each test starts from reset server data,
 * reinstalled media fakes and a newly initialized video list manager. The helper ready waits until
 * the preview knows its duration and has hidden its cover before a test touches the editor. The
 * helpers share and edits click Next and read back what was handed to the sharing screen. The
 * tests cover playback and seeking, head styles, voice-over, special effects, reset and deletion.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.account.AvatarUploader;
import com.rd.account.UserSession;
import com.rd.kx.gl2view.PlaybackView;
import com.rd.kx.modal.MixAudioInfo;
import com.rd.kx.modal.SpecialItemInfo;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.ui.HorizontalListView;
import com.rd.kx.ui.MixAudioSeekBar;
import com.rd.util.StringHasher;
import com.rd.kx.videolist.VideoListManager;
import com.rd.xpk.editor.XpkTestMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;
import stubserver.StubServer;

/** The editor, opened from the main screen's list, the camera or the library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditMedia.DevicePlayer.class)
public class EditorTest {

	/**
	 * The stub server is started once for the class; per-test state is reset in setUp instead.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Releasing the list manager before initializing it gives each test a freshly initialized
		// singleton rather than one left over from the previous test.
		StubServer.appData.reset();
		EditMedia.device();
		EditMedia.MediaStoreProvider.install();
		VideoListManager.getInstance().release();
		VideoListManager.getInstance().initialize(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a list item for a file on disk. The date comes from the file's modification time, the
	 * duration is fixed at 2000 ms whatever the file holds, and the id is set to -1.
	 */
	private static VideoItem recorded(File file) {
		VideoItem item = new VideoItem();
		item.setPath(file.getPath());
		item.setTitle("我的视频");
		item.setDate(new Date(file.lastModified()));
		item.setDuration(2000);
		item.setId(-1);
		return item;
	}

	/**
	 * Calls surfaces on the decor view, then blocks until the preview reports a positive duration
	 * and the cover view is GONE; tests call this before any interaction.
	 */
	private static VideoEditorAcitivity ready(VideoEditorAcitivity editor) {
		EditMedia.surfaces(editor.getWindow().getDecorView());
		PlaybackView view = editor.findViewById(R.id.gvPreviewPlayer);
		XpkTestMedia.waitFor(() -> view.getDuration() > 0 && editor.findViewById(R.id.iv_VideoConver).getVisibility() == View.GONE);
		return editor;
	}

	/**
	 * From the main screen's list of the user's videos: the preview plays on the native clock,
	 * pauses, seeks; Next hands the item to sharing; back leaves for the main screen.
	 */
	@Test
	public void editorPlaysPausesSeeksAndHandsOn() throws Exception {
		File file = EditMedia.video("mine.mp4", 64, 36, 500, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff);
		// The item is inserted under "0" before the main screen starts, so its list has a row to
		// click.
		VideoListManager.getInstance().insertVideo(recorded(file), "0");
		MainEntryActivity main = Host.start(MainEntryActivity.class, new Intent());
		ListView list = main.findViewById(R.id.lvMyVideoList);
		XpkTestMedia.waitFor(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.ivWoVideoThumbnail).performClick();
		// The thumbnail click starts the editor asynchronously, so the test waits for a started
		// intent before EditMedia.next launches it.
		XpkTestMedia.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		VideoEditorAcitivity editor = ready(EditMedia.next(main, VideoEditorAcitivity.class));
		PlaybackView view = editor.findViewById(R.id.gvPreviewPlayer);
		// Both values come from the 2000 ms set in recorded; the label shows 2000 ms as minutes
		// and seconds, "00:02".
		assertEquals(2000, view.getDuration());
		assertEquals("00:02", ((TextView) editor.findViewById(R.id.tvModifiedVideoDuration)).getText().toString());

		editor.findViewById(R.id.ivVideoPlayState).performClick();
		XpkTestMedia.waitFor(view::isPlaying);
		// Waiting for at least 300 ms of progress means the pause is checked on a clock that has
		// already advanced.
		XpkTestMedia.waitFor(() -> view.getCurrentPosition() >= 300);
		editor.findViewById(R.id.rlVideoPreview).performClick();
		assertTrue(view.isPausing());
		int paused = view.getCurrentPosition();
		// Sleeping 100 ms and finding the same position shows that the paused clock stands still.
		Thread.sleep(100);
		assertEquals(paused, view.getCurrentPosition());

		// a drag to the middle of the bar seeks to the middle of the video
		MixAudioSeekBar bar = editor.findViewById(R.id.sbPlayControl);
		// The middle of the track is the left padding plus half the width between paddings. For a
		// width of 200 with 10 px of padding on each side, that is 10 + 180 / 2 = 100, and for the
		// 2000 ms video the seek lands at 1000.
		float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, move and up share the down time t, with event times 10 ms apart, so the bar sees
		// them as one drag.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, middle, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, middle, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, middle, 1, 0));
		XpkTestMedia.waitFor(() -> view.getCurrentPosition() == 1000);

		editor.findViewById(R.id.btnNavigationNext1).performClick();
		// Unlike peekNextStartedActivity, this call consumes the intent.
		Intent share = shadowOf(editor).getNextStartedActivity();
		assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(VideoShareActivity.SOURCE_TYPE_EDITOR, share.getIntExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 0));
		// Width 64 is not set by recorded, so it reaches sharing only if the editor filled it in
		// from the video.
		VideoItem shared = VideoShareHelper.videoItemFromBundle(share.getBundleExtra("video_info_key"));
		assertEquals(file.getPath(), shared.getPath());
		assertEquals(64, shared.getWidth());
		assertEquals(2000, shared.getDuration());

		// Two back presses are sent, and the test checks only that together they start the main
		// screen and finish the editor.
		editor.onBackPressed();
		editor.onBackPressed();
		Intent back = shadowOf(editor).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}

	/** What the editor's Next hands to sharing. */
	private static Intent share(VideoEditorAcitivity editor) {
		editor.findViewById(R.id.btnNavigationNext1).performClick();
		Intent share = shadowOf(editor).getNextStartedActivity();
		assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
		return share;
	}

	/** The edits the editor's Next hands to sharing, as a bundle. */
	private static Bundle edits(VideoEditorAcitivity editor) {
		return share(editor).getBundleExtra("VEPForShare");
	}

	/**
	 * Sends one touch at (1,1) with equal down and event times. Callers hold a button by sending
	 * ACTION_DOWN, waiting, and then sending ACTION_UP.
	 */
	private static void touch(View view, int action) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	/**
	 * The editor's own functions: a head style whose title, author and place are edited; a
	 * voice-over recorded while the button is held, listened to and reset; a special effect laid
	 * while the video runs.
	 */
	@Test
	public void headStyleSpecialEffectAndVoiceOver() throws Exception {
		File file = EditMedia.video("fun.mp4", 64, 36, 1000, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff);
		VideoEditorAcitivity editor = ready(Host.start(VideoEditorAcitivity.class,
				new Intent().putExtra("video_info_key", recorded(file).toBundle())));
		View functions = editor.findViewById(R.id.lvVideoEditorFunctionItemList);
		View next = editor.findViewById(R.id.btnNavigationNext1);

		// head style: the film style, its title edited in the style editor
		EditMedia.tap(functions, "片头");
		EditMedia.tap(editor.findViewById(R.id.lvVideoStyle), "电影");
		// The test waits for the style list to be enabled again both before opening the title
		// editor and after confirming it.
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.lvVideoStyle).isEnabled());
		editor.findViewById(R.id.tvTitle1).performClick();
		android.app.Dialog style = ShadowDialog.getLatestDialog();
		((EditText) style.findViewById(R.id.etStyleTitle)).setText("夏天");
		((EditText) style.findViewById(R.id.etStyleAuthor)).setText("小红");
		((EditText) style.findViewById(R.id.etStyleLocation)).setText("厦门");
		style.findViewById(R.id.btnStyleConfirm).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.lvVideoStyle).isEnabled());
		next.performClick();
		Intent share = share(editor);
		// The "mix" bundle's "title" must name a file that exists on disk. The item must carry the
		// title, author and place typed into the dialog.
		assertTrue(new File(share.getBundleExtra("VEPForShare").getBundle("mix").getString("title")).isFile());
		VideoItem item = VideoShareHelper.videoItemFromBundle(share.getBundleExtra("video_info_key"));
		assertEquals("夏天", item.getTitle());
		assertEquals("小红", item.getAuthor());
		assertEquals("厦门", item.getLocationText());

		// voice-over held for over a second, listened to, then reset
		PlaybackView view = editor.findViewById(R.id.gvPreviewPlayer);
		EditMedia.tap(functions, "配音");
		View record = editor.findViewById(R.id.btnRecord);
		XpkTestMedia.waitFor(record::isShown);
		touch(record, MotionEvent.ACTION_DOWN);
		// recording starts once the video plays (the loudness meter shows)
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.llVUMeterHint).getVisibility() == View.VISIBLE);
		long down = SystemClock.uptimeMillis();
		// Holding for more than 1200 ms leaves margin for the take to last at least 1000 ms, which
		// the assertion on its length requires.
		XpkTestMedia.waitFor(() -> SystemClock.uptimeMillis() - down > 1200);
		touch(record, MotionEvent.ACTION_UP);
		View listen = editor.findViewById(R.id.btnListenMixAudio);
		XpkTestMedia.waitFor(() -> listen.getVisibility() == View.VISIBLE);
		listen.performClick();
		XpkTestMedia.waitFor(view::isPlaying);
		next.performClick();
		// Each Next click hands on a new bundle, so edits reads the current takes; after the
		// reset, the same list is empty.
		ArrayList<MixAudioInfo> takes = edits(editor).getBundle("sound").getParcelableArrayList("takes");
		assertEquals(1, takes.size());
		assertTrue(takes.get(0).getEndTime() - takes.get(0).getStartTime() >= 1000);
		EditMedia.tap(functions, "配音");
		editor.findViewById(R.id.btnRecordReset).performClick();
		next.performClick();
		assertEquals(0, edits(editor).getBundle("sound").getParcelableArrayList("takes").size());

		// a special effect from the start while the video runs, ended by a tap on the preview
		EditMedia.tap(functions, "特效");
		// the effects' timeline opens at the start
		XpkTestMedia.waitFor(() -> view.getCurrentPosition() == 0);
		editor.findViewById(R.id.tvTitle1).performClick();
		// The effect starts at position 0 and the preview tap comes at 500 ms or later, so its
		// span is asserted at 400 ms or more.
		XpkTestMedia.waitFor(() -> view.getCurrentPosition() >= 500);
		editor.findViewById(R.id.rlVideoPreview).performClick();
		next.performClick();
		ArrayList<SpecialItemInfo> specials = edits(editor).getBundle("mix").getParcelableArrayList("specials");
		assertEquals(1, specials.size());
		assertTrue(specials.get(0).getEnd() - specials.get(0).getStart() >= 400);
	}

	/**
	 * Reset (refused without changes, otherwise back to the original), and deleting: a local video is registered and announced; an uploaded
	 * one is deleted on the server first.
	 */
	@Test
	public void resetLeaveAndDelete() throws Exception {
		File file = EditMedia.video("mine.mp4", 64, 36, 500, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff);
		VideoEditorAcitivity editor = ready(Host.start(VideoEditorAcitivity.class,
				new Intent().putExtra("video_info_key", recorded(file).toBundle())));
		View functions = editor.findViewById(R.id.lvVideoEditorFunctionItemList);
		EditMedia.tap(functions, "重置");
		// With no edits yet, reset only shows the no-change message. After a film style is chosen
		// and Next is clicked, reset asks for confirmation, and confirming returns the style list
		// to index 0.
		assertEquals(editor.getString(R.string.edit_video_no_change), EditMedia.message());
		EditMedia.tap(functions, "片头");
		EditMedia.tap(editor.findViewById(R.id.lvVideoStyle), "电影");
		editor.findViewById(R.id.btnNavigationNext1).performClick();
		EditMedia.tap(functions, "重置");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertEquals(0, ((HorizontalListView) editor.findViewById(R.id.lvVideoStyle)).getSelectedIndex());

		// a local video: registered, announced, and back to the main screen
		ArrayList<Intent> announced = new ArrayList<Intent>();
		// Collects each broadcast on this action in order, so the local and the uploaded deletion
		// can be checked by index.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced.add(intent);
			}
		}, new IntentFilter("delete_videoitem_update_myvideo"));
		EditMedia.tap(functions, "删除");
		assertEquals("是否删除该视频？", EditMedia.message());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		XpkTestMedia.waitFor(() -> announced.size() == 1);
		// The default here is true, so the extra must be present and false for a local video.
		assertFalse(announced.get(0).getBooleanExtra("isUpload", true));
		assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(editor.isFinishing());
		// After the deletion, the list manager's data paths still contain the file's path.
		assertTrue(VideoListManager.getInstance().getDataPaths().contains(file.getPath()));

		// an uploaded one (the account's RD video f1004): the server deletes it, then the list
		AvatarUploader.login(false, editor, "demo@kx.example", StringHasher.hash("123456"), 0);
		XpkTestMedia.waitFor(UserSession::isLoggedIn);
		VideoItem uploaded = recorded(EditMedia.video("up.mp4", 64, 36, 500, 0xff0000, 0x00ff00));
		// With fid and vid both set, the delete prompt differs from the local one, and the second
		// broadcast carries the vid.
		uploaded.setFid("f1004");
		uploaded.setVid("f1004");
		VideoEditorAcitivity again = ready(Host.start(VideoEditorAcitivity.class,
				new Intent().putExtra("video_info_key", uploaded.toBundle())));
		EditMedia.tap(again.findViewById(R.id.lvVideoEditorFunctionItemList), "删除");
		assertEquals("当前视频已上传，您需要选择删除方式！", EditMedia.message());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		XpkTestMedia.waitFor(() -> announced.size() == 2);
		assertEquals("f1004", announced.get(1).getStringExtra("vid"));
		// The stub server's record is flagged deleted, which confirms the server-side deletion.
		assertTrue(StubServer.appData.video("f1004").deleted);
		assertTrue(again.isFinishing());
	}
}
