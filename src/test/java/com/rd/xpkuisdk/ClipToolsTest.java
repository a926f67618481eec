package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.manager.ClipRegistry;
import com.rd.xpkuisdk.model.ChartProgressInfo;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.model.MaterialItem;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.ChartView;
import com.rd.xpkuisdk.ui.ExtEditPic;
import com.rd.xpkuisdk.util.EditorState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import stubhost.Host;

/**
 * The storyboard's clip tools, each started by the intent the storyboard sends and read back the way
 * the storyboard reads its result.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What SdkManager.initialize sets up before any screen opens. */
	@Before
	public void setUp() {
		XpkTestMedia.startCore(RuntimeEnvironment.getApplication());
		EditorState.init(RuntimeEnvironment.getApplication());
	}

	/** The device gives the player its surface; the screen then prepares and reports onStart. */
	private static void showSurface(Activity activity, int id) {
		EnhancePlaybackView view = (EnhancePlaybackView) activity.findViewById(id);
		view.surfaceCreated(view.getHolder());
	}

	/** The result as it reaches the storyboard: through a parcel, as between two activities. */
	private static Intent result(Activity activity) {
		XpkTestMedia.waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Parcel parcel = Parcel.obtain();
		shadowOf(activity).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		intent.setExtrasClassLoader(ClipToolsTest.class.getClassLoader());
		return intent;
	}

	private VideoObject video(int width, int height) throws Exception {
		return video(width, height, 400);
	}

	private VideoObject video(int width, int height, int frameMs) throws Exception {
		File file = XpkTestMedia.video(folder.getRoot(), "clip.mp4", width, height, 0, frameMs, Color.RED, Color.GREEN, Color.BLUE);
		return (VideoObject) EnhanceVideoEditor.createMediaObject(file.getPath());
	}

	static void tap(View view, float x, float y) {
		drag(view, x, y, x, y);
	}

	/** A tap on item i of a row of five, as DragItemScrollView lays them out. */
	private static void tapItem(View row, int i) {
		int width = (row.getWidth() - 4 * 4 - 60 * 2) / 5;
		tap(row, 60 + i * (width + 4) + width / 2f, 30 + width / 2f);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The frame on the screen, then a finger dragged across it. */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, action == MotionEvent.ACTION_DOWN ? fromX : toX,
					action == MotionEvent.ACTION_DOWN ? fromY : toY, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private CropVideoActivity startCrop(MediaObject media) {
		Intent intent = new Intent();
		intent.putExtra("video_info_key", media);
		CropVideoActivity activity = Host.start(CropVideoActivity.class, intent);
		showSurface(activity, R.id.playback_view);
		XpkTestMedia.waitFor(() -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
		return activity;
	}

	/** Crop: a clip opens free over its whole frame; 1:1 gives a square that the user moves, and that comes back. */
	@Test
	public void cropReturnsTheBox() throws Exception {
		CropVideoActivity activity = startCrop(video(64, 36));
		assertEquals(new RectF(0, 0, 64, 36), activity.cropView.getCropRect());

		activity.findViewById(R.id.iv_mode_square).performClick();
		assertEquals(new RectF(14, 0, 50, 36), activity.cropView.getCropRect());
		View box = activity.cropView;
		drag(box, box.getWidth() / 2f, box.getHeight() / 2f, box.getWidth() * 1.5f, box.getHeight() / 2f);
		activity.findViewById(R.id.ibtn_ok).performClick();
		MediaObject cropped = result(activity).getParcelableExtra("video_info_key");
		assertTrue(cropped instanceof VideoObject);
		assertEquals(new Rect(28, 0, 64, 36), ((VideoObject) cropped).getSourceRect());

		// cropped again, it opens on that box
		activity = startCrop(cropped);
		assertEquals(new RectF(28, 0, 64, 36), activity.cropView.getCropRect());
		activity.findViewById(R.id.ibtn_ok).performClick();
		assertEquals(new Rect(28, 0, 64, 36), ((VideoObject) result(activity).getParcelableExtra("video_info_key")).getSourceRect());
	}

	/**
	 * Scroll crop: a square window over a tall clip (red above, blue below), moved while it plays,
	 * comes back as regions over time, which the editor's preview and export show.
	 */
	@Test
	public void scrollCropReturnsTheWindowOverTime() throws Exception {
		File tall = XpkTestMedia.video(folder.getRoot(), "tall.mp4", 36, 64, 0, 400, 3,
				(frame, x, y) -> y < 32 ? Color.RED : Color.BLUE);
		Intent intent = new Intent();
		intent.putExtra("video_info_key", EnhanceVideoEditor.createMediaObject(tall.getPath()));
		CropVideoVerActivity activity = Host.start(CropVideoVerActivity.class, intent);
		showSurface(activity, R.id.playbackView);
		XpkTestMedia.waitFor(() -> activity.findViewById(R.id.wait_progress).getVisibility() == View.GONE);
		assertEquals(new RectF(0, 14, 36, 50), activity.cropView.getCropRect());

		View box = activity.cropView;
		float x = box.getWidth() / 2f, y = box.getHeight() / 2f;
		drag(box, x, y, x, y);
		assertTrue(activity.playbackView.isPlaying());
		XpkTestMedia.waitFor(() -> activity.chartView.getPoints().size() > 0);
		drag(box, x, y, x, y * 3);
		XpkTestMedia.waitFor(() -> activity.chartView.getMode() == ChartView.Mode.Auto);
		SparseArray<ChartProgressInfo> points = activity.chartView.getPoints();
		assertEquals(14f, points.valueAt(0).getRect().top, 0f);
		assertEquals(28f, points.valueAt(points.size() - 1).getRect().top, 0f);
		assertEquals(1200, points.keyAt(points.size() - 1));

		activity.findViewById(R.id.ui_btn_replace_sure).performClick();
		VideoObject cropped = result(activity).getParcelableExtra("video_info_key");
		// the window at the start, then one for each point recorded
		assertEquals(1 + points.size(), cropped.getRegionCount());
		assertEquals(1f, cropped.getAspectRatio(), 0f);

		VideoEditActivity editor = VideoEditActivityTest.open(cropped);
		// where the first point was recorded, the window's top (14 of 64) shows red at 40 % down, across the frame
		Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		assertTrue(editor.getEditor().getSnapshot(points.keyAt(0), frame));
		assertEquals(Color.RED, frame.getPixel(2, 40));
		assertEquals(Color.RED, frame.getPixel(97, 40));
		// the export starts with the window where it was left (28), filling the frame: red at the top only
		String video = VideoEditActivityTest.export(editor);
		for (int across : new int[] {2, 50, 97}) {
			assertEquals(Color.RED, VideoEditActivityTest.pixel(video, 0, across, 2));
			assertEquals(Color.BLUE, VideoEditActivityTest.pixel(video, 0, across, 40));
			assertEquals(Color.BLUE, VideoEditActivityTest.pixel(video, 0, across, 97));
		}
	}

	/** Speed: 2x plays the clip in half the time, and the clip goes back at 2x. */
	@Test
	public void speedReturnsTheClipAtItsNewSpeed() throws Exception {
		VideoObject clip = video(64, 36, 1000);
		Intent intent = new Intent();
		intent.putExtra("video_info_key", new VideoOb(0, 3000, 0, 3000, 0, 3000, clip, 1f, 0, null));
		SpeedPreviewActivity activity = Host.start(SpeedPreviewActivity.class, intent);
		showSurface(activity, R.id.ve_preview_playback_v);
		XpkTestMedia.waitFor(() -> text(activity, R.id.ve_preview_duration).equals("00:00:03"));

		tapItem(activity.findViewById(R.id.speedview), 3);
		XpkTestMedia.waitFor(() -> text(activity, R.id.ve_preview_duration).equals("00:00:01"));
		activity.findViewById(R.id.done_btn).performClick();
		VideoOb back = result(activity).getParcelableExtra("video_info_key");
		assertEquals(2f, back.getSpeed(), 0f);
		assertEquals(2f, ((VideoObject) back.media).getSpeed(), 0f);
	}

	/**
	 * Picture duration: a text card's picture of the default 4 s opens on 4 s; 6 s comes back as
	 * the clip's bounds, and the clip is still the card, with its text, on the cards' track.
	 */
	@Test
	public void imageDurationReturnsTheNewLength() throws Exception {
		File file = XpkTestMedia.picture(folder.getRoot(), "picture.png", 64, 36, Color.BLUE);
		ImageObject picture = (ImageObject) EnhanceVideoEditor.createMediaObject(file.getPath());
		Intent intent = new Intent();
		intent.putExtra("video_info_key", new VideoOb(0, 4000, 0, 4000, 0, 4000, picture, 1f, 1,
				new ExtPicInfo(Color.WHITE, Color.BLACK, "片头", "/fonts/a.ttf")));
		ImageDurationActivity activity = Host.start(ImageDurationActivity.class, intent);
		showSurface(activity, R.id.playbackView);
		XpkTestMedia.waitFor(() -> text(activity, R.id.durationLabel).equals("00:00:04"));

		tapItem(activity.findViewById(R.id.durationScroll), 3);
		XpkTestMedia.waitFor(() -> text(activity, R.id.durationLabel).equals("00:00:06"));
		activity.findViewById(R.id.btn_confirm).performClick();
		VideoOb back = result(activity).getParcelableExtra("extra_media_objects");
		assertEquals(6000, back.media.getDuration());
		assertEquals(0, back.timelineStart);
		assertEquals(6000, back.timelineEnd);
		assertEquals(6000, back.trimEnd);
		assertEquals(6000, back.rangeEnd);
		assertEquals(1, back.trackIndex);
		assertEquals(1f, back.volume, 0f);
		assertEquals("片头", back.getExtPicInfo().getText());
		assertEquals(Color.WHITE, back.getExtPicInfo().getTextColor());
		assertEquals(Color.BLACK, back.getExtPicInfo().getBgColor());
		assertEquals("/fonts/a.ttf", back.getExtPicInfo().getTtfPath());
	}

	/** A tap on swatch i of a colour picker's 6 x 4 staggered grid. */
	static void tapColour(View picker, int i) {
		int row = i / 6, col = i % 6, cellWidth = (picker.getWidth() - 40) / 6, cellHeight = (picker.getHeight() - 40) / 4;
		tap(picker, (int) (cellWidth * (col + (row % 2 == 1 ? 0.75 : 0.25))) + 20, (int) (cellHeight * (row + 0.5)) + 20);
	}

	/** Text card: the card being edited gets new text, colours and a downloaded font, and comes back as its picture. */
	@Test
	public void textCardReturnsItsPicture() throws Exception {
		// offline, the font list is the one saved when it was last fetched, with one font downloaded
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MaterialItem font = new MaterialItem();
		font.name = "手写";
		font.fileName = "hand.ttf";
		ClipRegistry.getInstance().saveMaterials(new ArrayList<MaterialItem>(Arrays.asList(font)));
		String fontPath = ClipRegistry.getInstance().getFontPath("hand.ttf");
		Files.copy(getClass().getResourceAsStream("/fonts/DancingScript-Regular.ttf"), Paths.get(fontPath), StandardCopyOption.REPLACE_EXISTING);

		Intent intent = new Intent();
		intent.putExtra("extra_ext_pic_info", new ExtPicInfo(Color.WHITE, Color.BLACK, "片头", ""));
		intent.putExtra("extra_media_objects_ext_isedit", true);
		ExtPhotoActivity activity = Host.start(ExtPhotoActivity.class, intent);
		ExtEditPic card = (ExtEditPic) activity.findViewById(R.id.editText);
		XpkTestMedia.waitFor(() -> card.getText().toString().equals("片头") && activity.textColorPicker.getHeight() > 0);

		card.setText("新年快乐");
		tapColour(activity.textColorPicker, 3);
		activity.findViewById(R.id.modeBackgroundColor).performClick();
		XpkTestMedia.waitFor(() -> activity.backgroundColorPicker.getHeight() > 0);
		tapColour(activity.backgroundColorPicker, 9);
		activity.findViewById(R.id.modeFont).performClick();
		ListView fonts = (ListView) activity.findViewById(R.id.listView_font);
		XpkTestMedia.waitFor(() -> fonts.getCount() == 1);
		fonts.performItemClick(null, 0, 0);
		activity.findViewById(R.id.btn_publish).performClick();

		Intent data = result(activity);
		ExtPicInfo info = data.getParcelableExtra("extra_ext_pic_info");
		assertEquals("新年快乐", info.getText());
		assertEquals(0xFFFE6C6C, info.getTextColor());
		assertEquals(0xFF0271FE, info.getBgColor());
		assertEquals(fontPath, info.getTtfPath());
		ImageObject picture = data.getParcelableExtra("extra_media_objects");
		assertEquals(3000, picture.getDuration());
		Bitmap png = BitmapFactory.decodeFile(picture.getPath());
		assertEquals(card.getWidth(), png.getWidth());
		assertEquals(card.getHeight(), png.getHeight());
		assertEquals(card.getWidth(), picture.getWidth());
		assertEquals(0xFF0271FE, png.getPixel(1, 1));
	}

	/** A new text card as the picker's first cell opens it, in the background colour of swatch i. */
	private ImageObject newTextCard(String text, int background) {
		ExtPhotoActivity activity = Host.start(ExtPhotoActivity.class, new Intent());
		((ExtEditPic) activity.findViewById(R.id.editText)).setText(text);
		activity.findViewById(R.id.modeBackgroundColor).performClick();
		XpkTestMedia.waitFor(() -> activity.backgroundColorPicker.getHeight() > 0);
		tapColour(activity.backgroundColorPicker, background);
		activity.findViewById(R.id.btn_publish).performClick();
		ArrayList<ImageObject> card = result(activity).getParcelableArrayListExtra("extra_media_objects");
		return card.get(0);
	}

	/** Two text cards made one after the other each keep their own picture. */
	@Test
	public void eachTextCardKeepsItsPicture() throws Exception {
		ImageObject first = newTextCard("片头", 9), second = newTextCard("片尾", 3);
		assertEquals(0xFF0271FE, BitmapFactory.decodeFile(first.getPath()).getPixel(1, 1));
		assertEquals(0xFFFE6C6C, BitmapFactory.decodeFile(second.getPath()).getPixel(1, 1));
	}

	/** The player: a file handed over by ACTION_VIEW, or by path; it plays once the device has it ready. */
	@Test
	public void playerPlaysAUriOrAPath() throws Exception {
		File file = XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 1000, Color.RED, Color.GREEN, Color.BLUE);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MediaPlayer device = new MediaPlayer();
		device.setDataSource(file.getPath());
		device.prepare();

		VideoPreviewActivity activity = Host.start(VideoPreviewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.vt_preview_vv));
		assertEquals(Uri.fromFile(file).toString(), video.getVideoURIString());
		video.getOnPreparedListener().onPrepared(device);
		assertEquals("00:03", text(activity, R.id.ve_preview_duration));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		activity.findViewById(R.id.preview_frame).performClick();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

		Intent intent = new Intent();
		intent.putExtra("视频路径", file.getPath());
		activity = Host.start(VideoPreviewActivity.class, intent);
		video = shadowOf((VideoView) activity.findViewById(R.id.vt_preview_vv));
		assertEquals(file.getPath(), video.getVideoPath());
		video.getOnPreparedListener().onPrepared(device);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
