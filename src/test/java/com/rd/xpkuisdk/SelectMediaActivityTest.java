/*
 * Tests the media picker against a fake media store: setUp generates two photos and a video and
 * lists them as rows of ImageManagerTest.MediaProvider, registered as the media store, so the
 * grids load these rows. The first test starts the picker alone and expects Next to open the
 * storyboard with the picks; the second starts it from the storyboard's add button and carries
 * each result back by hand with receiveResult, one of them a text card from ExtPhotoActivity.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AdapterView;

import com.rd.gallery.ImageManagerTest;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.ExtPicInfo;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import stubhost.Host;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelectMediaActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Paths that the provider rows point at; picked paths are compared against them.
	 */
	private File older, newer, video;

	/** The device's media store: two photos of one album and a two-second video. */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
		SdkManager.initialize(RuntimeEnvironment.getApplication(), "kx/1.0", "key-1", "user-1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		older = XpkTestMedia.picture(folder.getRoot(), "older.png", 64, 48, Color.RED);
		newer = XpkTestMedia.picture(folder.getRoot(), "newer.png", 64, 48, Color.GREEN);
		video = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 32, 24, 0, 1000, Color.RED, Color.BLUE);
		ImageManagerTest.MediaProvider.images = new Object[][] {
				{ 1L, older.getPath(), older.length(), 1000L, "10", "相机" },
				{ 2L, newer.getPath(), newer.length(), 2000L, "10", "相机" } };
		// The video row carries one value more than the photo rows, 2000, which the picked
		// VideoObject reports as its duration.
		ImageManagerTest.MediaProvider.videos = new Object[][] {
				{ 7L, video.getPath(), video.length(), 3000L, "30", "视频", 2000L } };
		// Registered under MediaStore.AUTHORITY, the provider answers the picker's media queries
		// with these rows.
		Robolectric.setupContentProvider(ImageManagerTest.MediaProvider.class, MediaStore.AUTHORITY);
	}

	private static void click(SelectMediaActivity picker, int gridId, int position) {
		AdapterView<?> grid = picker.findViewById(gridId);
		// performItemClick takes the on-screen child, so the adapter position is shifted by the
		// first visible position; the id passed is 0.
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
	}

	/** Photos picked, one dropped again, then a video: the storyboard opens with them in that order. */
	@Test
	public void picksPhotosAndVideosForTheStoryboard() {
		// as SdkManager.openMediaSelector starts it
		SelectMediaActivity picker = Host.start(SelectMediaActivity.class, new Intent());
		AdapterView<?> photos = picker.findViewById(R.id.photo_grid);
		// cell 0 is the text card, then the photos newest first
		Host.waitFor(() -> photos.getCount() == 3);
		// The taps at 2 and 1 pick older and newer; the second tap at 2 drops older again, leaving
		// newer.
		click(picker, R.id.photo_grid, 2);
		click(picker, R.id.photo_grid, 1);
		click(picker, R.id.photo_grid, 2);
		picker.findViewById(R.id.select_media_video).performClick();
		// The video grid counts two cells for its one video, and the video is tapped at position
		// 1.
		assertEquals(2, ((AdapterView<?>) picker.findViewById(R.id.video_grid)).getCount());
		click(picker, R.id.video_grid, 1);
		picker.findViewById(R.id.select_media_next).performClick();

		Intent sent = shadowOf(picker).getNextStartedActivity();
		assertEquals(EditPreviewActivity.class.getName(), sent.getComponent().getClassName());
		ArrayList<MediaObject> medias = sent.getParcelableArrayListExtra("extra_media_objects");
		// Only the picks that remain are sent, in pick order: newer as an ImageObject, then the
		// video.
		assertEquals(2, medias.size());
		assertEquals(newer.getPath(), medias.get(0).getPath());
		assertTrue(medias.get(0) instanceof ImageObject);
		assertEquals(video.getPath(), medias.get(1).getPath());
		assertEquals(2000, ((VideoObject) medias.get(1)).getDuration());
		assertTrue(picker.isFinishing());
	}

	/**
	 * The storyboard's add button opens the picker to append; the picked photo comes back to the
	 * storyboard, and so does a text card made from cell 0, on track 1 with its text.
	 */
	@Test
	public void appendsToTheStoryboard() {
		// One starting clip makes the append show as a count of 2.
		ArrayList<MediaObject> clips = new ArrayList<>();
		clips.add(EnhanceVideoEditor.createMediaObject(video.getPath()));
		EditPreviewActivity storyboard = Host.start(EditPreviewActivity.class,
				new Intent().putParcelableArrayListExtra("extra_media_objects", clips));
		storyboard.findViewById(R.id.dialog_edit_priview_addbtn).performClick();
		ShadowActivity.IntentForResult request = shadowOf(storyboard).getNextStartedActivityForResult();
		// The add button starts the picker for a result with code 0x0a; the test then starts the
		// picker itself from that same intent.
		assertEquals(0x0a, request.requestCode);

		SelectMediaActivity picker = Host.start(SelectMediaActivity.class, request.intent);
		AdapterView<?> photos = picker.findViewById(R.id.photo_grid);
		Host.waitFor(() -> photos.getCount() == 3);
		click(picker, R.id.photo_grid, 1);
		picker.findViewById(R.id.select_media_next).performClick();
		assertTrue(picker.isFinishing());
		// Started this way, Next finishes the picker with RESULT_OK; the result is then delivered
		// to the storyboard by hand, which appends newer at position 1.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(storyboard).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(2, storyboard.mediaList.getCount());
		assertEquals(newer.getPath(), storyboard.mediaList.getMediaObject(1).getPath());

		picker = Host.start(SelectMediaActivity.class, request.intent);
		// Cell 0, the text card, starts ExtPhotoActivity for a result.
		click(picker, R.id.photo_grid, 0);
		ShadowActivity.IntentForResult textCard = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(ExtPhotoActivity.class.getName(), textCard.intent.getComponent().getClassName());
		// what the text card screen gives back when it makes a new card
		ArrayList<MediaObject> card = new ArrayList<>();
		// The card reuses newer's file and its 64 x 48 size.
		card.add(new ImageObject(newer.getPath(), 3000, 64, 48));
		shadowOf(picker).receiveResult(textCard.intent, Activity.RESULT_OK, new Intent()
				.putParcelableArrayListExtra("extra_media_objects", card)
				.putExtra("extra_ext_pic_info", new ExtPicInfo(Color.WHITE, Color.BLACK, "片头", null)));
		Intent result = shadowOf(picker).getResultIntent();
		// The picker passes the card on as its own result, flagged 1 under
		// extra_media_objects_ext_isextpic.
		assertEquals(1, result.getIntExtra("extra_media_objects_ext_isextpic", 0));
		// Delivered to the storyboard, the card becomes its third clip.
		shadowOf(storyboard).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals(3, storyboard.mediaList.getCount());
	}
}
