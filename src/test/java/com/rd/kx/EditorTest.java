package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.kx.gl2view.PlaybackView;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.ui.MixAudioSeekBar;
import com.rd.kx.videolist.VideoListManager;
import com.rd.xpk.editor.XpkTestMedia;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubhost.Host;
import stubserver.StubServer;

/** J1: the editor, opened from the main screen's list, the camera or the library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditMedia.DevicePlayer.class)
public class EditorTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		StubServer.appData.reset();
		EditMedia.device();
		EditMedia.MediaStoreProvider.install();
		VideoListManager.getInstance().release();
		VideoListManager.getInstance().initialize(RuntimeEnvironment.getApplication());
	}

	private static VideoItem recorded(File file) {
		VideoItem item = new VideoItem();
		item.setPath(file.getPath());
		item.setTitle("我的视频");
		item.setDate(new Date(file.lastModified()));
		item.setDuration(2000);
		item.setId(-1);
		return item;
	}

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
		VideoListManager.getInstance().insertVideo(recorded(file), "0");
		MainEntryActivity main = Host.start(MainEntryActivity.class, new Intent());
		ListView list = main.findViewById(R.id.lvMyVideoList);
		XpkTestMedia.waitFor(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.ivWoVideoThumbnail).performClick();
		XpkTestMedia.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		VideoEditorAcitivity editor = ready(EditMedia.next(main, VideoEditorAcitivity.class));
		PlaybackView view = editor.findViewById(R.id.gvPreviewPlayer);
		assertEquals(2000, view.getDuration());
		assertEquals("00:02", ((TextView) editor.findViewById(R.id.tvModifiedVideoDuration)).getText().toString());

		editor.findViewById(R.id.ivVideoPlayState).performClick();
		XpkTestMedia.waitFor(view::isPlaying);
		XpkTestMedia.waitFor(() -> view.getCurrentPosition() >= 300);
		editor.findViewById(R.id.rlVideoPreview).performClick();
		assertTrue(view.isPausing());
		int paused = view.getCurrentPosition();
		Thread.sleep(100);
		assertEquals(paused, view.getCurrentPosition());

		// a drag to the middle of the bar seeks to the middle of the video
		MixAudioSeekBar bar = editor.findViewById(R.id.sbPlayControl);
		float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, middle, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, middle, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, middle, 1, 0));
		XpkTestMedia.waitFor(() -> view.getCurrentPosition() == 1000);

		editor.findViewById(R.id.btnNavigationNext1).performClick();
		Intent share = shadowOf(editor).getNextStartedActivity();
		assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(VideoShareActivity.SOURCE_TYPE_EDITOR, share.getIntExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 0));
		VideoItem shared = VideoShareHelper.videoItemFromBundle(share.getBundleExtra("video_info_key"));
		assertEquals(file.getPath(), shared.getPath());
		assertEquals(64, shared.getWidth());
		assertEquals(2000, shared.getDuration());

		editor.onBackPressed();
		editor.onBackPressed();
		Intent back = shadowOf(editor).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}
}
