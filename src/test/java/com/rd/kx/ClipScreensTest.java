package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.SeekBar;

import com.rd.kx.gl2view.PlaybackView;
import com.rd.kx.adapter.BaseGridAdapter;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.TimelineAdjustmentForJoiner;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.modal.WordInfo;
import com.rd.kx.ui.SuperRangeSeekBar;
import com.rd.kx.videolist.VideoListManager;
import com.rd.xpkuisdk.crop.CropView;
import com.rd.xpkuisdk.ui.DraggableGridView;
import com.rd.xpk.editor.XpkTestMedia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubhost.Host;
import stubserver.StubServer;

/** The editor's clip tools: trim, join and its previews, import, rotate/crop and speed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditMedia.DevicePlayer.class)
public class ClipScreensTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		StubServer.appData.reset();
		EditMedia.device();
		EditMedia.MediaStoreProvider.install();
		// as the main screen has done before the editor opens (a previous test's left behind)
		VideoListManager.getInstance().release();
		VideoListManager.getInstance().initialize(RuntimeEnvironment.getApplication());
	}

	/** A 64x36 video whose left half is red and right half blue, four frames of 500 ms. */
	private static File halves() throws Exception {
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		return XpkTestMedia.video(dir, "halves.mp4", 64, 36, 0, 500, 4, (f, x, y) -> x < 32 ? 0xff0000 : 0x0000ff);
	}

	/**
	 * Each crop style shapes the crop; with words on the video the crop is confirmed first; a
	 * 1:1 crop turned a quarter is written to a new file, turned as the preview showed it, which the
	 * editor then edits.
	 */
	@Test
	public void rotateAndCrop() throws Exception {
		VideoItem item = EditMedia.item(halves());
		ArrayList<WordInfo> words = new ArrayList<WordInfo>();
		words.add(new WordInfo());
		item.setWords(words);
		VideoEditorAcitivity editor = EditMedia.editor(item);
		VideoRotateCropActivity crop = EditMedia.open(editor, "裁剪", VideoRotateCropActivity.class);
		XpkTestMedia.waitFor(() -> crop.findViewById(R.id.ivVideoConver).getVisibility() != View.VISIBLE);
		CropView cropView = crop.findViewById(R.id.cvVideoCrop);
		View styles = crop.findViewById(R.id.lvCropVideoAspectRatio);
		String[] names = { "16:9", "9:16", "4:3", "3:4", "1:1" };
		float[] ratios = { 16f / 9, 9f / 16, 4f / 3, 3f / 4, 1f };
		for (int i = 0; i < names.length; i++) {
			EditMedia.tap(styles, names[i]);
			RectF rect = cropView.getCropRect();
			assertEquals(names[i], ratios[i], rect.width() / rect.height(), 0.05f);
		}
		crop.findViewById(R.id.btnRotateVideo).performClick();
		crop.findViewById(R.id.btnNavigationNext1).performClick();
		EditMedia.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");

		Intent data = EditMedia.result(crop);
		VideoItem cropped = VideoShareHelper.videoItemFromBundle(data.getBundleExtra("video_info_key"));
		EditMedia.Mp4 mp4 = EditMedia.Mp4.read(cropped.getPath());
		assertEquals(36, mp4.width);
		assertEquals(36, mp4.height);
		assertEquals(2000, mp4.duration);
		assertEquals(2000, cropped.getDuration());
		// turned a quarter anticlockwise, as the preview shows it: the right (blue) half on top
		assertEquals(0x0000ff, mp4.colorAt(0, 18, 2));
		assertEquals(0xff0000, mp4.colorAt(1900, 18, 33));

		shadowOf(editor).receiveResult(EditMedia.sent, Activity.RESULT_OK, data);
		assertEquals(cropped.getPath(), EditMedia.shared(editor).getPath());
	}

	/** With nothing changed, Next goes back, converting nothing and keeping the words. */
	@Test
	public void rotateAndCropUnchangedGoesBack() throws Exception {
		VideoItem item = EditMedia.item(halves());
		item.setWords(new ArrayList<WordInfo>(java.util.Arrays.asList(new WordInfo())));
		VideoRotateCropActivity crop = EditMedia.open(EditMedia.editor(item), "裁剪", VideoRotateCropActivity.class);
		XpkTestMedia.waitFor(() -> crop.findViewById(R.id.ivVideoConver).getVisibility() != View.VISIBLE);
		crop.findViewById(R.id.btnNavigationNext1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertTrue(crop.isFinishing());
		assertNotEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
	}

	/** 2x over the whole video halves its length; 1.0x goes back with nothing written. */
	@Test
	public void speed() throws Exception {
		File source = halves();
		Intent intent = new Intent().putExtra("video_info_key", EditMedia.item(source).toBundle());
		VideoSpeedControlActivity speed = Host.start(VideoSpeedControlActivity.class, intent);
		EditMedia.surfaces(speed.getWindow().getDecorView());
		SuperRangeSeekBar range = speed.findViewById(R.id.rsbSpeedControlVideo);
		XpkTestMedia.waitFor(() -> range.getEndPosition() == 2000);
		assertEquals(range.getWidth(), range.findViewById(R.id.rsb_ExtRangeSeekBar).getWidth());
		speed.findViewById(R.id.btnNavigationNext1).performClick();
		XpkTestMedia.waitFor(speed::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(speed).getResultCode());

		speed = Host.start(VideoSpeedControlActivity.class, intent);
		EditMedia.surfaces(speed.getWindow().getDecorView());
		SuperRangeSeekBar range2 = speed.findViewById(R.id.rsbSpeedControlVideo);
		XpkTestMedia.waitFor(() -> range2.getEndPosition() == 2000);
		((SeekBar) speed.findViewById(R.id.sbSpeedControlSeekBar)).setProgress(20);
		speed.findViewById(R.id.btnNavigationNext1).performClick();
		VideoItem fast = VideoShareHelper.videoItemFromBundle(EditMedia.result(speed).getBundleExtra("video_info_key"));
		EditMedia.Mp4 mp4 = EditMedia.Mp4.read(fast.getPath());
		assertEquals(1000, mp4.duration);
		assertEquals(1000, fast.getDuration());
		assertEquals(4, mp4.frames.size());

		// pictures that cannot be decoded here (H.264): the converter fails and nothing is left
		File coded = EditMedia.video("coded.mp4", 64, 36, 500, 0xff0000, 0x00ff00);
		byte[] bytes = Files.readAllBytes(coded.toPath());
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		System.arraycopy("avc1".getBytes(StandardCharsets.US_ASCII), 0, bytes, text.indexOf("raw "), 4);
		Files.write(coded.toPath(), bytes);
		speed = Host.start(VideoSpeedControlActivity.class,
				new Intent().putExtra("video_info_key", EditMedia.item(coded).toBundle()));
		EditMedia.surfaces(speed.getWindow().getDecorView());
		SuperRangeSeekBar range3 = speed.findViewById(R.id.rsbSpeedControlVideo);
		XpkTestMedia.waitFor(() -> range3.getEndPosition() == 1000);
		((SeekBar) speed.findViewById(R.id.sbSpeedControlSeekBar)).setProgress(5);
		speed.findViewById(R.id.btnNavigationNext1).performClick();
		XpkTestMedia.waitFor(() -> "调速失败".equals(EditMedia.message()));
		assertFalse(speed.isFinishing());
		File[] left = new File(com.rd.common.AppCacheDir.getTempDir()).listFiles((dir, name) -> name.startsWith("speed_control"));
		assertEquals(1, left.length); // the 2x video's only
	}

	/**
	 * An import turned and cut square is converted to a 480x480 file that opens the editor with
	 * the original; an unchanged one, or a small shared one, goes straight to the editor.
	 */
	@Test
	public void importTurnsAndCutsSquare() throws Exception {
		File source = halves();
		VideoItem clip = EditMedia.item(source);
		clip.setDuration(2000);
		Intent intent = new Intent().putExtra("video_info_key", clip.toBundle());
		VideoImportActivity unchanged = Host.start(VideoImportActivity.class, intent);
		EditMedia.surfaces(unchanged.getWindow().getDecorView());
		XpkTestMedia.waitFor(() -> ((com.rd.kx.player.TextureViewPlayer) unchanged.findViewById(R.id.vvMain)).getVideoWidth() > 0);
		unchanged.findViewById(R.id.btn_importNext).performClick();
		Intent edit = shadowOf(unchanged).getNextStartedActivity();
		assertEquals(VideoEditorAcitivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1003, edit.getIntExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 0));

		VideoImportActivity importer = Host.start(VideoImportActivity.class, intent);
		EditMedia.surfaces(importer.getWindow().getDecorView());
		XpkTestMedia.waitFor(() -> ((com.rd.kx.player.TextureViewPlayer) importer.findViewById(R.id.vvMain)).getVideoWidth() > 0);
		importer.findViewById(R.id.imgRotateVideo).performClick();
		importer.findViewById(R.id.imgCropVideo).performClick();
		importer.findViewById(R.id.btn_importNext).performClick();
		XpkTestMedia.waitFor(importer::isFinishing);
		edit = shadowOf(importer).getNextStartedActivity();
		assertEquals(1001, edit.getIntExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 0));
		assertEquals(source.getPath(),
				VideoShareHelper.videoItemFromBundle(edit.getBundleExtra("import_orginal_video_key")).getPath());
		VideoItem converted = VideoShareHelper.videoItemFromBundle(edit.getBundleExtra("video_info_key"));
		EditMedia.Mp4 mp4 = EditMedia.Mp4.read(converted.getPath());
		assertEquals(480, mp4.width);
		assertEquals(480, mp4.height);
		assertEquals(2000, converted.getDuration());
		assertEquals(0x0000ff, mp4.colorAt(0, 240, 10));
		assertEquals(0xff0000, mp4.colorAt(0, 240, 470));

		Uri shared = EditMedia.MediaStoreProvider.add(5, source, 2000);
		VideoImportActivity small = Host.start(VideoImportActivity.class,
				new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared));
		edit = shadowOf(small).getNextStartedActivity();
		assertEquals(1003, edit.getIntExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 0));
		assertEquals(source.getPath(), VideoShareHelper.videoItemFromBundle(edit.getBundleExtra("video_info_key")).getPath());
	}

	/** A 64x36 video of four solid frames of 500 ms: red, green, blue, white. */
	private static File colours(String name) throws Exception {
		return EditMedia.video(name, 64, 36, 500, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff);
	}

	/** Drags on a view from x to x (on its middle line), as a finger would. */
	static void drag(View view, float from, float to) {
		float y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
	}

	/**
	 * The range 0.5-1.5 s kept (the loop) is written to a new file of those frames, saved, and
	 * handed back with the timeline adjustment that moves the words; the range removed keeps the
	 * rest.
	 */
	@Test
	public void trimKeepsOrRemovesTheRange() throws Exception {
		VideoItem item = EditMedia.item(colours("colours.mp4"));
		ArrayList<WordInfo> words = new ArrayList<WordInfo>();
		WordInfo word = new WordInfo();
		word.setPicPath("/word0.png");
		word.setStart(1000L);
		word.setEnd(1400L);
		words.add(word);
		item.setWords(words);
		VideoEditorAcitivity editor = EditMedia.editor(item);
		VideoExplorerAndTrimActivity trim = EditMedia.open(editor, "剪切", VideoExplorerAndTrimActivity.class);
		View bar = ((ViewGroup) trim.findViewById(R.id.llTrimRange)).getChildAt(0);
		XpkTestMedia.waitFor(() -> bar.getWidth() > 0);
		// the thumbs sit a radius in from each side: a quarter and three quarters of the track
		float radius = 10 * trim.getResources().getDisplayMetrics().density, track = bar.getWidth() - 2 * radius;
		drag(bar, radius, radius + track / 4);
		drag(bar, radius + track, radius + track * 3 / 4);
		assertEquals("00:00 - 00:01", ((TextView) trim.findViewById(R.id.tvTrimRange)).getText().toString());
		trim.findViewById(R.id.btnTrimConfirm).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		Intent data = EditMedia.result(trim);
		VideoItem trimmed = VideoShareHelper.videoItemFromBundle(data.getBundleExtra("video_info_key"));
		EditMedia.Mp4 mp4 = EditMedia.Mp4.read(trimmed.getPath());
		assertEquals(1000, mp4.duration);
		assertEquals(1000, trimmed.getDuration());
		assertEquals(0x00ff00, mp4.colorAt(0, 5, 5));
		assertEquals(0x0000ff, mp4.colorAt(999, 5, 5));
		assertTrue(VideoListManager.getInstance().getDataPaths().contains(trimmed.getPath()));

		shadowOf(editor).receiveResult(EditMedia.sent, Activity.RESULT_OK, data);
		VideoItem edited = EditMedia.shared(editor);
		assertEquals(trimmed.getPath(), edited.getPath());
		assertEquals(500L, (long) edited.getSubtitles().get(0).getStart());
		assertEquals(900L, (long) edited.getSubtitles().get(0).getEnd());

		// under a second left: refused, the screen stays
		VideoExplorerAndTrimActivity again = EditMedia.open(editor, "剪切", VideoExplorerAndTrimActivity.class);
		View bar2 = ((ViewGroup) again.findViewById(R.id.llTrimRange)).getChildAt(0);
		XpkTestMedia.waitFor(() -> bar2.getWidth() > 0);
		drag(bar2, radius + track, radius + track / 2);
		again.findViewById(R.id.btnTrimConfirm).performClick();
		assertEquals("剪切后的视频至少要1秒", EditMedia.message());
		assertFalse(again.isFinishing());

		// removing the range keeps what is around it
		editor = EditMedia.editor(EditMedia.item(colours("colours2.mp4")));
		trim = EditMedia.open(editor, "剪切", VideoExplorerAndTrimActivity.class);
		View bar3 = ((ViewGroup) trim.findViewById(R.id.llTrimRange)).getChildAt(0);
		XpkTestMedia.waitFor(() -> bar3.getWidth() > 0);
		drag(bar3, radius, radius + track / 4);
		drag(bar3, radius + track, radius + track * 3 / 4);
		trim.findViewById(R.id.btnTrimKeep).performClick();
		trim.findViewById(R.id.btnTrimConfirm).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		mp4 = EditMedia.Mp4.read(VideoShareHelper.videoItemFromBundle(EditMedia.result(trim).getBundleExtra("video_info_key")).getPath());
		assertEquals(1000, mp4.duration);
		assertEquals(0xff0000, mp4.colorAt(0, 5, 5));
		assertEquals(0xffffff, mp4.colorAt(999, 5, 5));
	}

	/**
	 * A clip picked from the grid (its filters), put first, joined at 16:9 into one
	 * file as long as both, which comes back with the offset of the words; the preview plays the
	 * picked files; too long a join, no space or fewer than two clips are refused.
	 */
	@Test
	public void joinPickedClips() throws Exception {
		File source = halves();
		File green = EditMedia.video("green.mp4", 36, 36, 500, 0x00ff00, 0x00ff00);
		File longOne = EditMedia.video("long.mp4", 36, 36, 500, 0xffffff);
		EditMedia.MediaStoreProvider.add(1, source, 2000);
		EditMedia.MediaStoreProvider.add(2, green, 1000);
		EditMedia.MediaStoreProvider.add(3, longOne, 299000);
		VideoItem item = EditMedia.item(source);
		item.setId(1);
		item.setDuration(2000);
		AppSettings.setJoinProportion(0);
		VideoEditorAcitivity editor = EditMedia.editor(item);
		VideoExplorerAndJoinerActivity join = EditMedia.open(editor, "合并", VideoExplorerAndJoinerActivity.class);
		GridView grid = join.findViewById(R.id.gridVideosSelector);
		loaded(grid, 3);
		TextView count = join.findViewById(R.id.tv_video_join_draggable_count);
		assertEquals("1", count.getText().toString());
		// the filters: the videos the app made (none yet), those it did not, all of them
		View none = join.findViewById(R.id.rlNoVideos);
		join.findViewById(R.id.rbMyVideoList).performClick();
		loaded(grid, 0);
		assertEquals(View.VISIBLE, none.getVisibility());
		join.findViewById(R.id.rbLocalVideoList).performClick();
		loaded(grid, 3);
		join.findViewById(R.id.rbAllVideoList).performClick();
		loaded(grid, 3);
		assertEquals(View.GONE, none.getVisibility());
		int greenAt = position(grid, green);
		grid.performItemClick(grid.getChildAt(greenAt), greenAt, grid.getAdapter().getItemId(greenAt));
		assertEquals("2", count.getText().toString());

		// the picked files played as one timeline of 3 s
		join.findViewById(R.id.btn_video_join_preview).performClick();
		VideoJoinExplorerAcitivity preview = EditMedia.next(join, VideoJoinExplorerAcitivity.class);
		assertEquals(Arrays.asList(source.getPath(), green.getPath()),
				preview.getIntent().getStringArrayListExtra("video_info_key"));
		EditMedia.surfaces(preview.getWindow().getDecorView());
		SeekBar progress = preview.findViewById(R.id.sbPlayControl);
		XpkTestMedia.waitFor(() -> progress.getProgress() > 0);
		assertEquals("00:03", ((TextView) preview.findViewById(R.id.tvVideoDuration)).getText().toString());
		preview.onBackPressed();

		DraggableGridView joined = join.findViewById(R.id.gridVideosDstArray);
		XpkTestMedia.waitFor(() -> joined.getChildCount() == 2);
		joined.getOnItemLongClickListener().onItemLongClick(joined, joined.getChildAt(0), 1, 0);
		long t = SystemClock.uptimeMillis();
		joined.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, 5, 0));
		joined.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 5, 0));

		join.findViewById(R.id.iv_operation_selecte_proportion).performClick();
		join.findViewById(R.id.rl_video_join_proportion_16_9).performClick();
		join.findViewById(R.id.btnNavigationNext1).performClick();
		Intent data = EditMedia.result(join);
		VideoItem joinedItem = VideoShareHelper.videoItemFromBundle(data.getBundleExtra("video_info_key"));
		EditMedia.Mp4 mp4 = EditMedia.Mp4.read(joinedItem.getPath());
		assertEquals(3000, mp4.duration);
		assertEquals(3000, joinedItem.getDuration());
		assertEquals(64, mp4.width);
		assertEquals(36, mp4.height);
		// the green square first, in the middle of the 16:9 frame with black beside it
		assertEquals(0x00ff00, mp4.colorAt(0, 32, 18));
		assertEquals(0, mp4.colorAt(0, 2, 18));
		assertEquals(0xff0000, mp4.colorAt(1000, 5, 18));
		assertEquals(0x0000ff, mp4.colorAt(2999, 60, 18));
		TimelineAdjustmentForJoiner adjustment = data.getParcelableExtra("timeline_adjustment_key");
		assertEquals(1000, adjustment.getOffset());
	}

	/**
	 * The join's refusals: a join of the video alone closes the screen, one of five minutes or more is
	 * refused with its message, and a cancelled one leaves no file.
	 */
	@Test
	public void joinRefusals() throws Exception {
		File source = halves();
		File green = EditMedia.video("green.mp4", 36, 36, 500, 0x00ff00, 0x00ff00);
		File longOne = EditMedia.video("long.mp4", 36, 36, 500, 0xffffff);
		EditMedia.MediaStoreProvider.add(1, source, 2000);
		EditMedia.MediaStoreProvider.add(2, green, 1000);
		EditMedia.MediaStoreProvider.add(3, longOne, 298000);
		VideoItem item = EditMedia.item(source);
		item.setId(1);
		item.setDuration(2000);
		VideoEditorAcitivity editor = EditMedia.editor(item);
		VideoExplorerAndJoinerActivity join = EditMedia.open(editor, "合并", VideoExplorerAndJoinerActivity.class);
		GridView grid = join.findViewById(R.id.gridVideosSelector);
		loaded(grid, 3);
		join.findViewById(R.id.btnNavigationNext1).performClick();
		assertTrue(join.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(join).getResultCode());

		VideoExplorerAndJoinerActivity again = EditMedia.open(editor, "合并", VideoExplorerAndJoinerActivity.class);
		GridView grid2 = again.findViewById(R.id.gridVideosSelector);
		loaded(grid2, 3);
		int longAt = position(grid2, longOne);
		grid2.performItemClick(grid2.getChildAt(longAt), longAt, longAt);
		again.findViewById(R.id.btnNavigationNext1).performClick();
		assertEquals("合并后视频时长大于5分钟！", EditMedia.message());
		assertFalse(again.isFinishing());

		// cancelled before it runs: the tasks (the join among them) are held until the dialog is cancelled
		grid2.performItemClick(grid2.getChildAt(longAt), longAt, longAt);
		int greenAt = position(grid2, green);
		grid2.performItemClick(grid2.getChildAt(greenAt), greenAt, greenAt);
		List<Runnable> held = Collections.synchronizedList(new ArrayList<Runnable>());
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		again.findViewById(R.id.btnNavigationNext1).performClick();
		ShadowDialog.getLatestDialog().cancel();
		for (Runnable task : new ArrayList<Runnable>(held)) {
			new Thread(task).start();
		}
		XpkTestMedia.waitFor(() -> again.getString(R.string.join_video_join_cancel).equals(EditMedia.message()));
		assertFalse(again.isFinishing());
		File[] temp = new File(com.rd.common.AppCacheDir.getTempDir()).listFiles((dir, name) -> name.startsWith("Join"));
		assertEquals(0, temp == null ? 0 : temp.length);
	}

	/** Waits for the grid's list to be loaded (the loading dialog gone) with count items shown. */
	private static void loaded(GridView grid, int count) {
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		XpkTestMedia.waitFor(() -> !loading.isShowing() && grid.getAdapter() != null
				&& grid.getAdapter().getCount() == count && grid.getChildCount() == count);
	}

	private static int position(GridView grid, File file) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((VideoItem) ((BaseGridAdapter) grid.getAdapter()).getVideoItem(i)).getPath().equals(file.getPath())) {
				return i;
			}
		}
		throw new AssertionError(file + " not in the grid");
	}
}
