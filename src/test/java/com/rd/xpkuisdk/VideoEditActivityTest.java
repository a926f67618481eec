package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.modal.EncodeConfig;
import com.rd.xpk.editor.modal.MediaObject;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Opens the editor as the storyboard's Next does, with a video of 1 s and a picture (4 s), and
	 * gives its preview the surface that the device would.
	 */
	private VideoEditActivity open() throws Exception {
		XpkTestMedia.startCore(RuntimeEnvironment.getApplication());
		ArrayList<MediaObject> clips = new ArrayList<MediaObject>();
		clips.add(EnhanceVideoEditor.createMediaObject(
				XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 500, Color.RED, Color.GREEN).getPath()));
		clips.add(EnhanceVideoEditor.createMediaObject(
				XpkTestMedia.picture(folder.getRoot(), "still.png", 64, 36, 0x0000ff).getPath()));
		Intent intent = new Intent();
		intent.putExtra("extra_media_objects", clips);
		intent.putExtra("来自录像界面->editpriview->videoedit", false);
		VideoEditActivity activity = Host.start(VideoEditActivity.class, intent);
		EnhancePlaybackView preview = (EnhancePlaybackView) activity.findViewById(R.id.preview);
		preview.surfaceCreated(preview.getHolder());
		// once ready it shows the music tab
		XpkTestMedia.waitFor(() -> ((RadioGroup) activity.findViewById(R.id.tabGroup))
				.getCheckedRadioButtonId() == R.id.radio_label_track);
		return activity;
	}

	@Test
	public void opensWithTheClipsAndPlaysThem() throws Exception {
		VideoEditActivity activity = open();
		assertEquals(5000, activity.getDuration());
		SeekBar progress = (SeekBar) activity.findViewById(R.id.progressSeek);
		assertEquals(5000, progress.getMax());
		XpkTestMedia.waitFor(() -> progress.getProgress() > 500);
		assertTrue(activity.isPlaying());
	}

	@Test
	public void exportHandsTheVideoBackToTheStoryboard() throws Exception {
		VideoEditActivity activity = open();
		activity.findViewById(R.id.actionButton).performClick();
		XpkTestMedia.waitFor(activity::isFinishing);

		Intent handBack = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditPreviewActivity.class.getName(), handBack.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, handBack.getFlags());
		assertEquals("导出的视频的广播", handBack.getStringExtra("action"));
		String path = handBack.getStringExtra("导出的视频的地址");
		assertTrue(new File(path).isFile());
		assertEquals(5000, EnhanceVideoEditor.getMediaInfo(path, new EncodeConfig(), null));
	}
}
