/*
 * Drives the storyboard screen under Robolectric as a host would: open builds media objects from
 * the generated files, starts the screen with them and gives its player a surface, then waits for
 * a duration before any tap. click idles the main looper so posted work has run before assertions
 * read the screen's mediaList adapter; drags use dispatched MotionEvents, with pass moving the
 * looper's clock on. setUp marks the tips and guides as seen beforehand.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.adapter.ThumbnailGridAdapter;
import com.rd.xpkuisdk.ui.DraggableGridView;
import com.rd.xpkuisdk.ui.ExtListItemView;
import com.rd.xpkuisdk.util.EditorState;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EditPreviewActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File a, b, picture;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		SdkManager.initialize(RuntimeEnvironment.getApplication(), "kx/1.0", "key-1", "user-1");
		// tips and guides the user has seen before
		EditorState.markInsertTipShown();
		EditorState.markClipTipShown();
		EditorState.markSplitTipShown();
		EditorState.setGuideShown();
		EditorState.setGuideDismissed();
		// Each colour lasts 500 ms, so a runs about 1500 ms and b about 1000 ms; the trim test's
		// expected clip end of 1500 depends on a's length.
		a = XpkTestMedia.video(folder.getRoot(), "a.mp4", 32, 24, 0, 500, Color.RED, Color.GREEN, Color.BLUE);
		b = XpkTestMedia.video(folder.getRoot(), "b.mp4", 32, 24, 0, 500, Color.WHITE, Color.BLACK);
		picture = XpkTestMedia.picture(folder.getRoot(), "p.png", 64, 48, Color.YELLOW);
	}

	/** The storyboard as SdkManager.openPreviewEditor opens it, on the host's surface. */
	private static EditPreviewActivity open(File... files) {
		ArrayList<MediaObject> medias = new ArrayList<>();
		for (File file : files) {
			medias.add(EnhanceVideoEditor.createMediaObject(file.getPath()));
		}
		EditPreviewActivity storyboard = Host.start(EditPreviewActivity.class,
				new Intent().putParcelableArrayListExtra("extra_media_objects", medias));
		EnhancePlaybackView player = storyboard.findViewById(R.id.thrumbnailView);
		// Robolectric gives the player no surface, so surfaceCreated is called by hand; the wait
		// that follows passes only once the player reports a duration.
		player.surfaceCreated(player.getHolder());
		Host.waitFor(() -> player.getDuration() > 0);
		return storyboard;
	}

	private static void click(EditPreviewActivity storyboard, int id) {
		storyboard.findViewById(id).performClick();
		// Idling the main looper runs what the click posted, so the adapter already shows the
		// result when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Duplicate, rotate, mirror, then Next hands the clips to the edit screen. */
	@Test
	public void editsClipsAndHandsThemToTheEditor() {
		EditPreviewActivity storyboard = open(a, b, picture);
		ThumbnailGridAdapter clips = storyboard.mediaList;
		int first = clips.getMediaObject(0).getId();

		// Copy acts on the first clip here: the copy takes position 0 with a new id and the
		// original moves to 1, so 3 clips become 4.
		click(storyboard, R.id.dialog_edit_priview_copy);
		assertEquals(4, clips.getCount());
		assertEquals(a.getPath(), clips.getMediaObject(0).getPath());
		assertNotEquals(first, clips.getMediaObject(0).getId());
		assertEquals(first, clips.getMediaObject(1).getId());

		// Rotation and mirror act on position 0, the copy: one rotation tap gives 90 and one
		// mirror tap a flip type of 1.
		click(storyboard, R.id.dialog_edit_priview_rotation);
		assertEquals(90, ((ImageObject) clips.getMediaObject(0)).getRotation());
		click(storyboard, R.id.dialog_edit_priview_mirror);
		assertEquals(1, ((ImageObject) clips.getMediaObject(0)).getFlipType());

		// Done starts VideoEditActivity for a result with request code 0x10, carrying the four
		// clips in their current order and with their edits.
		click(storyboard, R.id.titlebar_done_text);
		ShadowActivity.IntentForResult next = shadowOf(storyboard).getNextStartedActivityForResult();
		assertEquals(VideoEditActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(0x10, next.requestCode);
		ArrayList<MediaObject> sent = next.intent.getParcelableArrayListExtra("extra_media_objects");
		assertEquals(4, sent.size());
		assertEquals(90, ((ImageObject) sent.get(0)).getRotation());
		assertEquals(first, sent.get(1).getId());
		assertEquals(picture.getPath(), sent.get(3).getPath());
		// The read defaults to true, so the assertion passes only when the screen put false in the
		// intent.
		assertFalse(next.intent.getBooleanExtra("来自录像界面->editpriview->videoedit", true));
	}

	private static void touch(View view, int action, int x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The trim bar keeps the last two thirds of the first clip; the split panel then cuts what is
	 * kept in two halves, which take the clip's place.
	 */
	@Test
	public void trimsAndSplitsAClip() {
		EditPreviewActivity storyboard = open(a, b);
		ThumbnailGridAdapter clips = storyboard.mediaList;
		View bar = storyboard.findViewById(R.id.dialog_edit_priview_video_time);
		int thumb = storyboard.getResources().getDimensionPixelSize(R.dimen.range_thumb_width);
		// A third of the track between the thumbs: with width 300 and thumb 30, 30 + (300 - 60) /
		// 3 = 110.
		int third = thumb + (bar.getWidth() - 2 * thumb) / 3;
		// Pressing at thumb / 2 grabs the left thumb, which the move then drags a third along.
		touch(bar, MotionEvent.ACTION_DOWN, thumb / 2);
		touch(bar, MotionEvent.ACTION_MOVE, third);
		touch(bar, MotionEvent.ACTION_UP, third);
		// A third of a's 1500 ms is 500, so the start lands there and the end stays at 1500,
		// within 15 ms for rounding.
		assertEquals(500, clips.getMediaObject(0).getClipStart(), 15);
		assertEquals(1500, clips.getMediaObject(0).getClipEnd(), 15);

		click(storyboard, R.id.dialog_edit_priview_split);
		View strip = ((ViewGroup) storyboard.findViewById(R.id.thumb_container)).getChildAt(0);
		Host.waitFor(() -> strip.getWidth() > 0);
		// the user drags the timeline until the marker is halfway through the kept part
		storyboard.findViewById(R.id.timeline_scroll).scrollTo(strip.getWidth() / 2, 0);
		click(storyboard, R.id.btn_split);
		click(storyboard, R.id.btn_confirm);
		// Split and confirm replace a by two pieces, 500 to 1000 and 1000 to 1500 ms, so the list
		// goes from 2 to 3 and b moves to position 2.
		assertEquals(3, clips.getCount());
		assertEquals(a.getPath(), clips.getMediaObject(1).getPath());
		assertEquals(clips.getMediaObject(0).getClipEnd(), clips.getMediaObject(1).getClipStart());
		assertEquals(1000, clips.getMediaObject(1).getClipStart(), 15);
		assertEquals(1500, clips.getMediaObject(1).getClipEnd(), 15);
		assertEquals(b.getPath(), clips.getMediaObject(2).getPath());
	}

	/** Moves the finger of a drag to the middle of a view, and lifts it there when up is set. */
	private static void dragTo(EditPreviewActivity storyboard, View target, boolean up) {
		// Events go to this background view rather than the grid, so the target's place is taken
		// relative to it.
		View root = storyboard.findViewById(R.id.video_surfaceview_bg);
		int[] origin = new int[2], place = new int[2];
		root.getLocationOnScreen(origin);
		target.getLocationOnScreen(place);
		int x = place[0] - origin[0] + target.getWidth() / 2, y = place[1] - origin[1] + target.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		for (int action : up ? new int[] { MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP } : new int[] { MotionEvent.ACTION_MOVE }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			root.dispatchTouchEvent(event);
			event.recycle();
		}
		// 400 ms of looper time lets work that the drop posts, delayed or not, run before the
		// caller asserts.
		pass(400);
	}

	private static void longPress(DraggableGridView grid, int position) {
		// The listener is called straight with the child and its position, given as both position
		// and id; this starts the drag that dragTo carries on.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		pass(100);
	}

	/** Lets the main thread run for that many milliseconds of its clock. */
	private static void pass(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * A clip dragged onto another cell moves there, one dragged onto the trash is deleted, the
	 * clip button tapped twice deletes the selected clip, and the last clip is not deleted.
	 */
	@Test
	public void reordersByDragAndDeletes() {
		EditPreviewActivity storyboard = open(a, b, picture);
		ThumbnailGridAdapter clips = storyboard.mediaList;
		DraggableGridView grid = storyboard.findViewById(R.id.dialog_edit_priview_gridview);
		// the drag carries the clip's thumbnail
		Host.waitFor(() -> grid.getChildCount() == 3
				&& ((ExtListItemView) grid.getChildAt(2).findViewById(R.id.thumbnail_view)).getSnapshot() != null);

		// Dropping the picture from position 2 on cell 0 puts it first and moves a and b down one.
		longPress(grid, 2);
		dragTo(storyboard, grid.getChildAt(0), true);
		assertEquals(picture.getPath(), clips.getMediaObject(0).getPath());
		assertEquals(a.getPath(), clips.getMediaObject(1).getPath());
		assertEquals(b.getPath(), clips.getMediaObject(2).getPath());

		longPress(grid, 0);
		dragTo(storyboard, storyboard.findViewById(R.id.dialog_edit_priview_dragg_delete), true);
		assertEquals(2, clips.getCount());
		assertEquals(a.getPath(), clips.getMediaObject(0).getPath());

		// Two taps on the clip button delete the selected clip, which here is a, leaving b.
		click(storyboard, R.id.dialog_edit_priview_clip);
		click(storyboard, R.id.dialog_edit_priview_clip);
		assertEquals(1, clips.getCount());
		assertEquals(b.getPath(), clips.getMediaObject(0).getPath());
		// With one clip left the same two taps delete nothing and show the cannotclipvideo toast.
		click(storyboard, R.id.dialog_edit_priview_clip);
		click(storyboard, R.id.dialog_edit_priview_clip);
		assertEquals(1, clips.getCount());
		assertEquals(storyboard.getString(R.string.cannotclipvideo), ShadowToast.getTextOfLatestToast());
		longPress(grid, 0);
		dragTo(storyboard, storyboard.findViewById(R.id.dialog_edit_priview_dragg_delete), true);
		assertEquals(1, clips.getCount());
	}
}
