/*
 * Plays a generated clip through EnhancePlaybackView and checks its duration, seeking, play and
 * pause, and completion. A PlaybackListener records the latest callback values in its fields. The
 * view prepares only after surfaceCreated, so the test calls it directly and then waits for the
 * started flag.
 */
package com.rd.xpk.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnhancePlaybackViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static class Listener implements EnhancePlaybackView.PlaybackListener {
		boolean started, completed;
		/**
		 * Starts at -1 so that a missing onProgress can be told apart from position 0.
		 */
		int progress = -1;

		@Override
		public void onStart(EnhancePlaybackView view) {
			started = true;
		}

		@Override
		public void onProgress(EnhancePlaybackView view, int position) {
			progress = position;
		}

		@Override
		public boolean onError(int errorCode, int what) {
			return false;
		}

		@Override
		public void onComplete(EnhancePlaybackView view) {
			completed = true;
		}
	}

	@Test
	public void playsItsMediaOnAClock() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XpkTestMedia.startCore(activity);
		File clip = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 400, Color.RED, Color.GREEN, Color.BLUE);
		EnhancePlaybackView view = new EnhancePlaybackView(activity, null);
		activity.setContentView(view);
		Listener listener = new Listener();
		view.setPlaybackListener(listener);
		assertTrue(view.addMedia(EnhanceVideoEditor.createMediaObject(clip.getPath())));

		// once its surface is there the view prepares the editor, paused at the start
		view.surfaceCreated(view.getHolder());
		XpkTestMedia.waitFor(() -> listener.started);
		assertEquals(1200, view.getDuration());
		assertFalse(view.isPlaying());
		// While paused, seeking moves the position at once to exactly 600.
		view.seekTo(600);
		assertEquals(600, view.getCurrentPosition());

		view.play();
		assertTrue(view.isPlaying());
		// Progress reaching 800 shows the clock moved forward from 600 while playing.
		XpkTestMedia.waitFor(() -> listener.progress >= 800);
		view.pause();
		assertFalse(view.isPlaying());
		int pausedAt = view.getCurrentPosition();
		// After pause, the position must not change during 100 ms of real time.
		Thread.sleep(100);
		assertEquals(pausedAt, view.getCurrentPosition());

		view.play();
		XpkTestMedia.waitFor(() -> listener.completed);
		// On completion, the last reported progress equals the full 1200 duration, and the view is
		// no longer playing.
		assertEquals(1200, listener.progress);
		assertFalse(view.isPlaying());
		view.release();
	}
}
