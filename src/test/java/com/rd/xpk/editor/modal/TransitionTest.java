/*
 * Checks how prepare lays out each kind of transition placed between two 3 s clips. It covers the
 * duration prepare settles on, which part of each neighbouring clip is used, the two rects each
 * side moves between, the fades and the native data stored. prepared builds a fresh editor holding
 * from, transition and to in that order, prepares it and releases it. The checks then read what
 * prepare left on the transition and on its getClipA and getClipB.
 */
package com.rd.xpk.editor.modal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;
import com.rd.xpk.editor.transition.TransitionDown;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.xpk.editor.transition.TransitionRight;
import com.rd.xpk.editor.transition.TransitionUp;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A transition shows the end of one clip and the start of the next over its duration: each clip
 * moves from its first rect to its second and fades over its offsets.
 */
@RunWith(RobolectricTestRunner.class)
public class TransitionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private File clip;
	/**
	 * FULL spans 640 x 360, and each slide rect below is FULL shifted by one width or height. NONE
	 * is the empty rect the other transitions leave as the display rect.
	 */
	private static final Rect FULL = new Rect(0, 0, 640, 360), NONE = new Rect();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		XpkTestMedia.startCore(context);
		clip = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 1000, Color.RED, Color.GREEN, Color.BLUE);
	}

	private interface Maker {
		Transition make(ImageObject from, ImageObject to);
	}

	/** The transition as the editor prepares it, between two clips of 3 s. */
	private Transition prepared(Maker maker) {
		ImageObject from = (ImageObject) EnhanceVideoEditor.createMediaObject(clip.getPath());
		ImageObject to = (ImageObject) EnhanceVideoEditor.createMediaObject(clip.getPath());
		Transition transition = maker.make(from, to);
		EnhanceVideoEditor editor = new EnhanceVideoEditor(context);
		editor.addMediaObject(from);
		editor.addMediaObject(transition);
		editor.addMediaObject(to);
		// Only the state that prepare writes is checked, and its return value is not.
		editor.prepare();
		editor.release();
		return transition;
	}

	private static void assertClip(ImageObject clip, int start, int end, Rect first, Rect second, int fadeIn, int fadeOut) {
		assertEquals(start, clip.getClipStart());
		assertEquals(end, clip.getClipEnd());
		// The crop rect is a side's first rect and the display rect is its second.
		assertEquals(first, clip.getCropRect());
		assertEquals(second, clip.getDisplayRect());
		assertEquals(fadeIn, clip.native_getInteger(MediaObject.OFFSET_IN));
		assertEquals(fadeOut, clip.native_getInteger(MediaObject.OFFSET_OUT));
	}

	private static void assertSlide(Transition t, Rect outOfA, Rect intoB) {
		// Slides keep the 1500 ms asked for: clip A uses its last 1500 ms (1500 to 3000), clip B
		// its first 1500, and neither fades.
		assertEquals(1500, t.getDuration());
		assertClip(t.getClipA(), 1500, 3000, FULL, outOfA, 0, 0);
		assertClip(t.getClipB(), 0, 1500, intoB, FULL, 0, 0);
	}

	@Test
	public void eachTransitionMovesAndFadesItsClipsOverItsDuration() throws Exception {
		// Left: A ends shifted one width left (-640 to 0) while B arrives from one width right
		// (640 to 1280), and the other three mirror or turn this.
		assertSlide(prepared((a, b) -> new TransitionLeft(a, b, 1500)), new Rect(-640, 0, 0, 360), new Rect(640, 0, 1280, 360));
		assertSlide(prepared((a, b) -> new TransitionRight(a, b, 1500)), new Rect(640, 0, 1280, 360), new Rect(-640, 0, 0, 360));
		assertSlide(prepared((a, b) -> new TransitionUp(a, b, 1500)), new Rect(0, -360, 640, 0), new Rect(0, 360, 640, 720));
		assertSlide(prepared((a, b) -> new TransitionDown(a, b, 1500)), new Rect(0, 360, 640, 720), new Rect(0, -360, 640, 0));

		// a cross-fade lasts at least a second
		Transition overlap = prepared((a, b) -> new TransitionOverlap(a, b, 400));
		// 400 ms is raised to 1000, so A's last second (2000 to 3000) gets the out offset and B's
		// first second gets the in offset.
		assertEquals(1000, overlap.getDuration());
		assertClip(overlap.getClipA(), 2000, 3000, FULL, NONE, 0, 1000);
		assertClip(overlap.getClipB(), 0, 1000, FULL, NONE, 1000, 0);

		// a blink shows its colour in place of both clips, fading in and out; at least 250 ms
		Transition white = prepared((a, b) -> new TransitionBlinkWhite(a, b, 100));
		assertEquals(250, white.getDuration());
		// 100 ms is raised to 250, so A's last 250 ms gets an in offset and B's first 250 ms an
		// out offset, the reverse of the cross-fade.
		assertClip(white.getClipA(), 2750, 3000, FULL, NONE, 250, 0);
		assertClip(white.getClipB(), 0, 250, FULL, NONE, 0, 250);
		// The blink's colour is stored as a byte array under DATA and compared as signed bytes.
		assertArrayEquals(new byte[] {-1, -1, -1, -1}, white.getClipA().native_getByteArray(MediaObject.DATA));
		Transition black = prepared((a, b) -> new TransitionBlinkBlack(a, b, 500));
		// 500 ms is above the 250 ms floor, so it is kept.
		assertClip(black.getClipB(), 0, 500, FULL, NONE, 0, 500);
		assertArrayEquals(new byte[] {0, 0, 0, -1}, black.getClipB().native_getByteArray(MediaObject.DATA));

		// an animated picture plays over the start of the next clip
		File apng = folder.newFile("wipe.png");
		Transition animated = prepared((a, b) -> new TransitionApng(a, b, apng.getPath(), 1200));
		// Clip A uses its last 1200 ms, 1800 to 3000, and B its first 1200, and neither side moves
		// or fades.
		assertClip(animated.getClipA(), 1800, 3000, FULL, NONE, 0, 0);
		assertClip(animated.getClipB(), 0, 1200, FULL, NONE, 0, 0);
		// The picture's path is stored on clip B under the key PATHS + 1, as the bytes of the path
		// string.
		assertArrayEquals(apng.getPath().getBytes(), animated.getClipB().native_getByteArray(MediaObject.PATHS + 1));
	}
}
