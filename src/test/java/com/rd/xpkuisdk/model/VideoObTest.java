package com.rd.xpkuisdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Parcel;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.modal.VideoObject;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoObTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The storyboard hands a clip to the speed and duration screens and back in a parcel. */
	@Test
	public void clipCrossesScreensWithAllItHolds() throws Exception {
		XpkTestMedia.startCore(RuntimeEnvironment.getApplication());
		File file = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 1000, Color.RED, Color.GREEN, Color.BLUE);
		VideoObject video = (VideoObject) EnhanceVideoEditor.createMediaObject(file.getPath());
		video.setClipRange(500, 2500);
		VideoOb clip = new VideoOb(0, 3000, 500, 2500, 250, 1250, video, 0.5f, 1,
				new ExtPicInfo(Color.WHITE, Color.BLACK, "片头", "/fonts/a.ttf"));
		clip.setSpeed(2f);
		// played time times the time scale is source time
		assertEquals(2f, clip.getTimeScale(), 0f);

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new VideoOb(clip), 0);
		parcel.setDataPosition(0);
		VideoOb back = parcel.readParcelable(VideoOb.class.getClassLoader());
		parcel.recycle();

		assertEquals(0, back.timelineStart);
		assertEquals(3000, back.timelineEnd);
		assertEquals(500, back.trimStart);
		assertEquals(2500, back.trimEnd);
		assertEquals(250, back.rangeStart);
		assertEquals(1250, back.rangeEnd);
		assertEquals(0.5f, back.volume, 0f);
		assertEquals(1, back.trackIndex);
		assertEquals(2f, back.getSpeed(), 0f);
		assertTrue(back.media instanceof VideoObject);
		assertEquals(video.getId(), back.media.getId());
		assertEquals(file.getPath(), back.media.getPath());
		assertEquals(500, back.media.getClipStart());
		assertEquals(2500, back.media.getClipEnd());
		assertEquals("片头", back.getExtPicInfo().getText());
		assertEquals(Color.WHITE, back.getExtPicInfo().getTextColor());
		assertEquals(Color.BLACK, back.getExtPicInfo().getBgColor());
		assertEquals("/fonts/a.ttf", back.getExtPicInfo().getTtfPath());
	}
}
