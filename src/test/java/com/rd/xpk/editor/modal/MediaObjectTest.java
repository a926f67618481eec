/*
 * Checks that media objects keep their settings per object: a video's duration, size, volume, turn
 * and clip range, a picture's rotation, flip and crop, and an audio object's volume. Settings
 * changed on one picture leave a second picture from the same file untouched. Copy and Parcel
 * round trips carry the settings across, with copy giving a new id and the parcel keeping the old
 * one. A group written to a parcel comes back with both of its children.
 */
package com.rd.xpk.editor.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.XpkTestMedia;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaObjectTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		XpkTestMedia.startCore(RuntimeEnvironment.getApplication());
	}

	@Test
	public void eachMediaObjectKeepsItsOwnSettings() throws Exception {
		File clip = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 1000, Color.RED, Color.GREEN, Color.BLUE);
		VideoObject video = (VideoObject) EnhanceVideoEditor.createMediaObject(clip.getPath());
		assertEquals(clip.getPath(), video.getPath());
		// Three 1000 ms frames give 3000, and a video's volume starts at 100.
		assertEquals(3000, video.getDuration());
		assertEquals(64, video.getWidth());
		assertEquals(100, video.getVolume());
		assertEquals(0, video.getPendingRotation());
		assertTrue(video.setClipRange(500, 2500));
		// A range past the 3000 ms duration is refused and leaves the earlier 500 to 2500 in
		// place.
		assertFalse(video.setClipRange(3500, 4000));
		assertEquals(500, video.getClipStart());
		assertEquals(2500, video.getClipEnd());

		File turnedClip = XpkTestMedia.video(folder.getRoot(), "turned.mp4", 64, 36, 90, 500, Color.RED);
		VideoObject turned = (VideoObject) EnhanceVideoEditor.createMediaObject(turnedClip.getPath());
		assertEquals(90, turned.getPendingRotation());
		// The turned clip reports its shown width, 36, while its pending rotation stays 90 until
		// it is cleared.
		assertEquals(36, turned.getWidth());
		turned.clearPendingRotation();
		assertEquals(0, turned.getPendingRotation());

		File still = XpkTestMedia.picture(folder.getRoot(), "still.png", 40, 20, 0xff0000);
		ImageObject picture = (ImageObject) EnhanceVideoEditor.createMediaObject(still.getPath());
		ImageObject other = (ImageObject) EnhanceVideoEditor.createMediaObject(still.getPath());
		// Two objects made from one file each get their own id.
		assertNotEquals(picture.getId(), other.getId());
		picture.setRotation(90);
		picture.setFlipType(1);
		picture.setCropRects(new Rect(0, 0, 20, 10), null);
		assertEquals(90, picture.getRotation());
		// Turning by 90 swaps the reported size, so the 40 x 20 picture reads as 20 wide and 40
		// high.
		assertEquals(20, picture.getWidth());
		assertEquals(40, picture.getHeight());
		assertEquals(1, picture.getFlipType());
		// The first rect given to setCropRects is the one getSourceRect returns.
		assertEquals(new Rect(0, 0, 20, 10), picture.getSourceRect());
		assertEquals(0, other.getRotation());
		assertEquals(0, other.getFlipType());
		assertTrue(other.getSourceRect().isEmpty());

		AudioObject music = new AudioObject("music.mp3", 9000);
		music.setVolume(40);
		assertEquals(40, music.getVolume());
		// An AudioObject built directly starts at volume 0, unlike the video's 100.
		assertEquals(0, new AudioObject("voice.mp3", 2000).getVolume());

		// a copy, and the parcel the screens hand media on in, keep all of it
		ImageObject copy = (ImageObject) picture.copy();
		assertNotEquals(picture.getId(), copy.getId());
		assertEquals(1, copy.getFlipType());
		assertEquals(new Rect(0, 0, 20, 10), copy.getSourceRect());
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(picture, 0);
		parcel.writeParcelable(video, 0);
		// Rewinding to position 0 lets the two objects be read back in the order they were
		// written.
		parcel.setDataPosition(0);
		ImageObject pictureBack = parcel.readParcelable(ImageObject.class.getClassLoader());
		VideoObject videoBack = parcel.readParcelable(VideoObject.class.getClassLoader());
		parcel.recycle();
		assertEquals(picture.getId(), pictureBack.getId());
		assertEquals(still.getPath(), pictureBack.getPath());
		assertEquals(90, pictureBack.getRotation());
		assertEquals(1, pictureBack.getFlipType());
		assertEquals(new Rect(0, 0, 20, 10), pictureBack.getSourceRect());
		assertEquals(500, videoBack.getClipStart());
		assertEquals(2500, videoBack.getClipEnd());
		assertEquals(100, videoBack.getVolume());

		// a group hands on its children with it
		MediaObjectGroup group = new MediaObjectGroup(java.util.Arrays.<MediaObject>asList(copy, videoBack));
		parcel = Parcel.obtain();
		parcel.writeParcelable(group, 0);
		parcel.setDataPosition(0);
		MediaObjectGroup groupBack = parcel.readParcelable(MediaObjectGroup.class.getClassLoader());
		parcel.recycle();
		// The string serves as both the failure message and the check: it must end by counting two
		// children.
		assertTrue(groupBack.toString(), groupBack.toString().endsWith("childCount(2)"));
	}
}
