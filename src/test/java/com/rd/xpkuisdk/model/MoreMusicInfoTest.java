package com.rd.xpkuisdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.modal.AudioObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreMusicInfoTest {

	/**
	 * The multi-music page edits a copy of a piece and puts it back by id; the kept list must
	 * not change meanwhile, and must tell the edit apart.
	 */
	@Test
	public void editedCopyLeavesTheKeptPieceAlone() {
		XpkTestMedia.startCore(RuntimeEnvironment.getApplication());
		AudioObject audio = new AudioObject("/music/a.mp3", 9000);
		audio.setTimeline(1000, 6000);
		MoreMusicInfo kept = new MoreMusicInfo(audio);
		AudioInfo place = new AudioInfo(1000);
		place.setEnd(6000);
		place.setMusicInfo(new AudioMusicInfo("/music/a.mp3", "a", 0, 5000));
		kept.setAudioInfo(place);

		MoreMusicInfo edited = new MoreMusicInfo(kept);
		assertEquals(kept.getId(), edited.getId());
		assertEquals(kept.getAudioInfo(), edited.getAudioInfo());

		edited.getMediaObject().setTimeline(1000, 4000);
		edited.getAudioInfo().setEnd(4000);
		edited.getAudioInfo().getMusicInfo().copyFrom(new AudioMusicInfo("/music/b.mp3", "b", 200, 3200));

		assertEquals(6000, kept.getMediaObject().getTimelineEnd());
		assertEquals(4000, edited.getMediaObject().getTimelineEnd());
		assertEquals(6000, kept.getAudioInfo().getEnd());
		assertEquals("/music/a.mp3", kept.getAudioInfo().getMusicInfo().getPath());
		assertFalse(kept.getAudioInfo().equals(edited.getAudioInfo()));
		edited.getAudioInfo().setEnd(6000);
		edited.getAudioInfo().getMusicInfo().copyFrom(place.getMusicInfo());
		assertTrue(kept.getAudioInfo().equals(edited.getAudioInfo()));
	}
}
