/*
 * Checks EnhanceVideoEditor against files made by XpkTestMedia, whose frames are each one solid
 * colour, so one pixel shows which frame a call picked. It covers getMediaInfo for duration, shown
 * size and turn, snapshots taken from a file or from an editor's timeline, and save for a trimmed
 * export and for a save stopped by cancelSave. setUp starts the core before every test, and each
 * editor is released at the end of its test.
 */
package com.rd.xpk.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.rd.xpk.editor.modal.EncodeConfig;
import com.rd.xpk.editor.modal.MediaObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnhanceVideoEditorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		XpkTestMedia.startCore(context);
	}

	@Test
	public void getMediaInfoReadsTheDurationAndSizeOfAFile() throws Exception {
		// Three frames of 1000 ms each give 3000 ms, and rotation 0 keeps the stored 64 x 36 as
		// the shown size.
		File video = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 1000, Color.RED, Color.GREEN, Color.BLUE);
		EncodeConfig config = new EncodeConfig();
		// The duration in milliseconds is the return value, while the size is written into the
		// config passed in.
		assertEquals(3000, EnhanceVideoEditor.getMediaInfo(video.getPath(), config, null));
		assertEquals(64, config.getWidth());
		assertEquals(36, config.getHeight());

		// a video recorded turned is measured as it is shown, and its turn is kept
		File turned = XpkTestMedia.video(folder.getRoot(), "turned.mp4", 64, 36, 90, 500, Color.RED, Color.GREEN);
		// Two frames of 500 ms give 1000. The first call's config is reused, so the size asserts
		// below pass only because this call overwrites the width and height the first call set.
		assertEquals(1000, EnhanceVideoEditor.getMediaInfo(turned.getPath(), config, null));
		assertEquals(36, config.getWidth());
		assertEquals(64, config.getHeight());
		assertEquals(90, config.getKeyFrameInterval());

		File text = folder.newFile("notes.mp4");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("no media here".getBytes());
		}
		// A file named .mp4 that holds plain text is not media, and only the sign of the result,
		// zero or below, is asserted.
		assertTrue(EnhanceVideoEditor.getMediaInfo(text.getPath(), new EncodeConfig(), null) <= 0);
	}

	@Test
	public void snapshotsShowTheFrameOfTheGivenTime() throws Exception {
		File video = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 1000, Color.RED, Color.GREEN, Color.BLUE);
		Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
		// 1500 ms falls in the second frame (1000 to 2000 ms), so the pixel is green, and 2500 ms
		// below falls in the third, so it is blue.
		assertTrue(EnhanceVideoEditor.saveSnapshot(video.getPath(), bitmap, 1500, false));
		assertEquals(Color.GREEN, bitmap.getPixel(10, 10));
		assertTrue(EnhanceVideoEditor.saveSnapshot(video.getPath(), bitmap, 2500, false));
		assertEquals(Color.BLUE, bitmap.getPixel(10, 10));

		// an editor's snapshot is the frame of its timeline: the video, then a picture of 4 s
		EnhanceVideoEditor editor = new EnhanceVideoEditor(context);
		editor.addMediaObject(EnhanceVideoEditor.createMediaObject(video.getPath()));
		File picture = XpkTestMedia.picture(folder.getRoot(), "still.png", 64, 36, 0xffff00);
		editor.addMediaObject(EnhanceVideoEditor.createMediaObject(picture.getPath()));
		// Durations add along the timeline: 3000 ms of video plus the picture's 4000 ms give 7000.
		assertTrue(editor.prepare());
		assertEquals(7000, editor.getDuration());
		Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
		// The 32 x 18 bitmap still receives the frame. 500 ms is in the video's red first frame,
		// and 5000 ms is 2000 ms into the picture, whose 0xffff00 fill reads as yellow.
		assertTrue(editor.getSnapshot(500, frame));
		assertEquals(Color.RED, frame.getPixel(16, 9));
		assertTrue(editor.getSnapshot(5000, frame));
		assertEquals(Color.YELLOW, frame.getPixel(16, 9));
		editor.release();
	}

	/**
	 * Records the callbacks of one save. result stays null until onSaveEnd runs, and the waitFor
	 * conditions poll for that.
	 */
	private static class SaveListener implements EnhanceVideoEditor.OnSaveListener {
		boolean started;
		List<Integer> progress = new ArrayList<Integer>();
		Integer result;

		@Override
		public void onSaveStart() {
			started = true;
		}

		@Override
		public void onSaveProgress(int percent) {
			progress.add(percent);
		}

		@Override
		public void onSaveEnd(int ret) {
			result = ret;
		}
	}

	@Test
	public void saveWritesTheTimelineAndCancelStopsIt() throws Exception {
		File video = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 1000, Color.RED, Color.GREEN, Color.BLUE);
		EnhanceVideoEditor editor = new EnhanceVideoEditor(context);
		MediaObject clip = EnhanceVideoEditor.createMediaObject(video.getPath());
		// Keeping 1000 to 3000 ms drops the red first frame, so the export holds only the green
		// and blue frames.
		assertTrue(clip.setClipRange(1000, 3000));
		editor.addMediaObject(clip);
		File output = new File(folder.getRoot(), "export.mp4");
		SaveListener listener = new SaveListener();
		// A return of 0 means save accepted the job, but the outcome arrives later through the
		// listener, so the test polls for it.
		assertEquals(0, editor.save(output.getPath(), new EncodeConfig(), null, listener));
		XpkTestMedia.waitFor(() -> listener.result != null);
		assertTrue(listener.started);
		assertFalse(listener.progress.isEmpty());
		assertEquals(0, (int) listener.result);
		editor.release();

		// the output holds the kept two seconds at the editor's size
		EncodeConfig config = new EncodeConfig();
		assertEquals(2000, EnhanceVideoEditor.getMediaInfo(output.getPath(), config, null));
		assertEquals(640, config.getWidth());
		assertEquals(360, config.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
		// Output time 500 ms is source time 1500 ms after the 1000 ms trim, which is green, and
		// 1500 ms maps to 2500 ms, which is blue.
		assertTrue(EnhanceVideoEditor.saveSnapshot(output.getPath(), bitmap, 500, false));
		assertEquals(Color.GREEN, bitmap.getPixel(10, 10));
		assertTrue(EnhanceVideoEditor.saveSnapshot(output.getPath(), bitmap, 1500, false));
		assertEquals(Color.BLUE, bitmap.getPixel(10, 10));

		EnhanceVideoEditor cancelled = new EnhanceVideoEditor(context);
		cancelled.addMediaObject(EnhanceVideoEditor.createMediaObject(video.getPath()));
		File dropped = new File(folder.getRoot(), "dropped.gif");
		SaveListener second = new SaveListener();
		cancelled.save(dropped.getPath(), null, null, second);
		// Waiting for onSaveStart makes cancelSave act on a save that is already running.
		XpkTestMedia.waitFor(() -> second.started);
		assertTrue(cancelled.cancelSave());
		XpkTestMedia.waitFor(() -> second.result != null);
		// The cancelled save ends with -8 through the listener and leaves no output file behind.
		assertEquals(-8, (int) second.result);
		assertFalse(dropped.exists());
		cancelled.release();
	}
}
