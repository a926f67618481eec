package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.util.StringHasher;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.modal.EncodeConfig;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.manager.DataRegistry;
import com.rd.xpkuisdk.manager.SessionRegistry;
import com.rd.xpkuisdk.manager.ThemeManager;
import com.rd.xpkuisdk.manager.TransitionManager;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.MoreMusicInfo;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.TextStickerView;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarBaidu;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.EditorState;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubhost.Host;
import stubserver.StubServer;

/** The editor, opened as the storyboard opens it; its pictures are drawn as the device would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What SdkManager.initialize sets up, with the hints the user has seen before. */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
		SdkManager.initialize(RuntimeEnvironment.getApplication(), "kx/1.0", "key-1", "user-1");
		EditorState.markSegmentHintShown();
		EditorState.markTimelineHintShown();
	}

	/**
	 * As when the storyboard closes, the editing session's kept state goes; so does a loading
	 * dialog that the editor left up when it was left.
	 */
	@After
	public void tearDown() {
		TimelineStore.getInstance().reset();
		DialogUtil.dismissLoading();
	}

	/** A video of 1 s (red, then green) and a blue picture (4 s). */
	private VideoEditActivity open() throws Exception {
		return open(EnhanceVideoEditor.createMediaObject(
				XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 500, Color.RED, Color.GREEN).getPath()),
				EnhanceVideoEditor.createMediaObject(XpkTestMedia.picture(folder.getRoot(), "still.png", 64, 36, 0x0000ff).getPath()));
	}

	/**
	 * Opens the editor as the storyboard's Next does, and gives its preview the surface that the
	 * device would.
	 */
	static VideoEditActivity open(MediaObject... clips) {
		Intent intent = new Intent();
		intent.putExtra("extra_media_objects", new ArrayList<MediaObject>(Arrays.asList(clips)));
		intent.putExtra("来自录像界面->editpriview->videoedit", false);
		VideoEditActivity activity = Host.start(VideoEditActivity.class, intent);
		EnhancePlaybackView preview = (EnhancePlaybackView) activity.findViewById(R.id.preview);
		preview.surfaceCreated(preview.getHolder());
		// once ready it shows the music tab
		XpkTestMedia.waitFor(() -> ((RadioGroup) activity.findViewById(R.id.tabGroup))
				.getCheckedRadioButtonId() == R.id.radio_label_track);
		return activity;
	}

	/**
	 * The editor leaves the screen for one that it started and gets its result back, as on the
	 * device: paused, its preview's surface gone and back.
	 */
	static void returnTo(VideoEditActivity editor, ShadowActivity.IntentForResult request, int code, Intent data) {
		EnhancePlaybackView preview = (EnhancePlaybackView) editor.findViewById(R.id.preview);
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(editor);
		preview.surfaceDestroyed(preview.getHolder());
		shadowOf(editor).receiveResult(request.intent, code, data);
		host.callActivityOnResume(editor);
		preview.surfaceCreated(preview.getHolder());
	}

	/** Exports, and returns the file handed back to the storyboard. */
	static String export(VideoEditActivity activity) {
		activity.findViewById(R.id.actionButton).performClick();
		XpkTestMedia.waitFor(activity::isFinishing);
		return shadowOf(activity).getNextStartedActivity().getStringExtra("导出的视频的地址");
	}

	/** The colour of a video file's frame at ms, at (x, y) of 100 x 100. */
	static int pixel(String video, int ms, int x, int y) {
		Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		assertTrue(EnhanceVideoEditor.saveSnapshot(video, frame, ms, false));
		return frame.getPixel(x, y);
	}

	/** How many of the 100 x 100 points of a video file's frame at ms show that colour. */
	static int count(String video, int ms, int colour) {
		Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		assertTrue(EnhanceVideoEditor.saveSnapshot(video, frame, ms, false));
		int[] points = new int[100 * 100];
		frame.getPixels(points, 0, 100, 0, 0, 100, 100);
		return (int) Arrays.stream(points).filter(point -> point == colour).count();
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = webView(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	private static final Pattern CALL = Pattern.compile("android\\.(\\w+)\\(([^)]*)\\)");
	private static final Pattern ARG = Pattern.compile("'([^']*)'|(\\d+)");

	/** Taps the button of the named entry on the store page that the web view shows: the page calls the app. */
	static void tapOnPage(View page, String entry) throws Exception {
		WebView web = webView(page);
		String html = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		String line = Arrays.stream(html.split("\n")).filter(l -> l.contains(" " + entry + " ")).findFirst().get();
		Matcher call = CALL.matcher(line);
		assertTrue(call.find());
		ArrayList<String> args = new ArrayList<>();
		for (Matcher arg = ARG.matcher(call.group(2)); arg.find();) {
			args.add(arg.group(1) != null ? arg.group(1) : arg.group(2));
		}
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(call.group(1)) && method.getParameterCount() == args.size()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = method.getParameterTypes()[i] == long.class ? Long.valueOf(args.get(i)) : args.get(i);
				}
				method.setAccessible(true);
				method.invoke(bridge, values);
			}
		}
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

	/**
	 * The caption tab with its styles shown: once the store's styles are kept, a tap shows them
	 * (a later editor shows those kept before at once).
	 */
	private static SubtitleEditPanel captions(VideoEditActivity editor) {
		editor.findViewById(R.id.radio_label_caption).performClick();
		SubtitleEditPanel panel = editor.captionController;
		XpkTestMedia.waitFor(() -> panel.contentView.getVisibility() == View.GONE);
		XpkTestMedia.waitFor(() -> SessionRegistry.getInstance().getStyles().size() == 2);
		GridView styles = (GridView) editor.findViewById(R.id.gv_styles);
		if (styles.getCount() == 0) {
			editor.findViewById(R.id.btn_add_subtitle).performClick();
		}
		XpkTestMedia.waitFor(() -> styles.getCount() == 2);
		return panel;
	}

	/**
	 * 字幕: a caption in a downloaded style and a colour is added while the video plays, edited,
	 * kept and exported over its time; deleted again, no caption is kept.
	 */
	@Test
	public void captionIsAddedEditedExportedAndDeleted() throws Exception {
		VideoEditActivity editor = open();
		SubtitleEditPanel panel = captions(editor);
		TextView add = (TextView) editor.findViewById(R.id.btn_add_subtitle);
		// a tap adds a caption in the first style, downloaded then
		add.performClick();
		XpkTestMedia.waitFor(() -> panel.wordView != null && panel.wordView.isAttachedToWindow());
		((EditText) editor.findViewById(R.id.et_subtitle)).setText("你好");
		editor.findViewById(R.id.rb_color).performClick();
		View colours = editor.findViewById(R.id.color_picker);
		XpkTestMedia.waitFor(() -> colours.getHeight() > 0);
		ClipToolsTest.tapColour(colours, 3);
		editor.findViewById(R.id.btn_confirm).performClick();
		// it plays from the caption's start; 完成 ends the caption where the video is
		XpkTestMedia.waitFor(() -> editor.getPosition() > 1500);
		add.performClick();
		assertEquals(1, panel.words.size());
		assertEquals(0xFFFE6C6C, panel.words.get(0).getTextColor());

		// back at its start, the caption is edited
		panel.timeline.scrollTo(0, 0);
		ClipToolsTest.tap(panel.timeline, 10, 10);
		XpkTestMedia.waitFor(() -> add.getText().toString().equals(editor.getString(R.string.subtitle_edit)));
		add.performClick();
		((EditText) editor.findViewById(R.id.et_subtitle)).setText("再见");
		editor.findViewById(R.id.btn_confirm).performClick();
		editor.findViewById(R.id.actionButton).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.tabRoot).getVisibility() == View.VISIBLE);
		assertEquals("再见", TimelineStore.getInstance().getWords().get(0).getText());

		String video = export(editor);
		// the style's white box with the red text over the picture, for the caption's time only
		assertTrue(count(video, 1000, Color.WHITE) > 0);
		assertTrue(count(video, 1000, 0xFFFE6C6C) > 0);
		assertEquals(0, count(video, 2000, Color.WHITE));

		VideoEditActivity again = open();
		again.findViewById(R.id.radio_label_caption).performClick();
		XpkTestMedia.waitFor(() -> again.captionController.contentView.getVisibility() == View.GONE);
		again.findViewById(R.id.captionController).findViewById(R.id.btn_delete).performClick();
		again.findViewById(R.id.actionButton).performClick();
		assertTrue(TimelineStore.getInstance().getWords().isEmpty());
	}

	/** The box (left, top, right, bottom of 100 x 100) of the points of a video file's frame at ms that show that colour. */
	static int[] box(String video, int ms, int colour) {
		Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		assertTrue(EnhanceVideoEditor.saveSnapshot(video, frame, ms, false));
		int[] box = { 100, 100, -1, -1 };
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				if (frame.getPixel(x, y) == colour) {
					box = new int[] { Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y) };
				}
			}
		}
		return box;
	}

	/**
	 * 字幕: a caption dragged to the top left and outlined is exported there, outlined; one left
	 * where it was added, in the middle at its own size.
	 */
	@Test
	public void captionsKeepTheirPlaceAndOutlineInTheExport() throws Exception {
		VideoEditActivity editor = open();
		SubtitleEditPanel panel = captions(editor);
		TextView add = (TextView) editor.findViewById(R.id.btn_add_subtitle);
		// the first from 0 s, the second from 2 s, each for 1.5 s
		for (int caption = 0; caption < 2; caption++) {
			panel.timeline.scrollTo(40 * caption, 0);
			ClipToolsTest.tap(panel.timeline, 10, 10);
			XpkTestMedia.waitFor(() -> add.getText().toString().equals(editor.getString(R.string.subtitle_add)));
			int end = panel.timeline.getTimelinePosition() + 1500;
			add.performClick();
			XpkTestMedia.waitFor(() -> panel.wordView != null && panel.wordView.isAttachedToWindow());
			if (caption == 0) {
				TextStickerView sticker = panel.wordView;
				int x = sticker.getCenter().x - sticker.getLeft(), y = sticker.getCenter().y - sticker.getTop();
				long now = SystemClock.uptimeMillis();
				for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
					boolean down = action == MotionEvent.ACTION_DOWN;
					MotionEvent event = MotionEvent.obtain(now, now, action, down ? x : x - sticker.getLeft(),
							down ? y : y - sticker.getTop(), 0);
					sticker.dispatchTouchEvent(event);
					event.recycle();
				}
				editor.findViewById(R.id.rb_color).performClick();
				editor.findViewById(R.id.stroke_color_first).performClick();
			}
			editor.findViewById(R.id.btn_confirm).performClick();
			XpkTestMedia.waitFor(() -> editor.getPosition() > end);
			add.performClick();
		}
		editor.findViewById(R.id.actionButton).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.tabRoot).getVisibility() == View.VISIBLE);

		String video = export(editor);
		int[] moved = box(video, 1000, Color.WHITE), left = box(video, 3000, Color.WHITE);
		assertTrue(Arrays.toString(moved), moved[0] < 10 && moved[1] < 10 && moved[2] < 50 && moved[3] < 50);
		// the sticker's own size (a third of the width), centred
		assertTrue(Arrays.toString(left), left[0] > 20 && left[2] < 80 && Math.abs(left[0] + left[2] - 100) <= 2
				&& Math.abs(left[1] + left[3] - 100) <= 2);
		// over the blue picture, the outlined text's edges are grey; the other's white text on its
		// white box shows nothing but white
		assertTrue(count(video, 1000, Color.WHITE) + count(video, 1000, Color.BLUE) < 100 * 100);
		assertEquals(100 * 100, count(video, 3000, Color.WHITE) + count(video, 3000, Color.BLUE));
	}

	/**
	 * 字幕 and 特效: each timeline scrolls to the video's end (5 s), where a caption is too late to
	 * start.
	 */
	@Test
	public void timelinesReachTheEnd() throws Exception {
		VideoEditActivity editor = open();
		SubtitleEditPanel panel = captions(editor);
		TextView add = (TextView) editor.findViewById(R.id.btn_add_subtitle);
		panel.timeline.scrollTo(Integer.MAX_VALUE / 2, 0);
		ClipToolsTest.tap(panel.timeline, 10, 10);
		assertTrue(panel.timeline.getTimelinePosition() > 4900);
		add.performClick();
		assertEquals("时间区域太短无法添加字幕!", ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.actionButton).performClick();

		editor.findViewById(R.id.radio_label_special).performClick();
		SpecialEffectController stickers = editor.specialController;
		XpkTestMedia.waitFor(() -> stickers.loadingView.getVisibility() == View.GONE);
		stickers.timeline.scrollTo(Integer.MAX_VALUE / 2, 0);
		assertTrue(stickers.timeline.getTimelinePosition() > 4900);
	}

	/** 特效: an animated sticker, its style downloaded when it is added, is kept and exported over its time. */
	@Test
	public void stickerIsAddedAndExported() throws Exception {
		VideoEditActivity editor = open();
		editor.findViewById(R.id.radio_label_special).performClick();
		SpecialEffectController stickers = editor.specialController;
		XpkTestMedia.waitFor(() -> stickers.loadingView.getVisibility() == View.GONE);
		View add = editor.findViewById(R.id.btnComplete);
		GridView styles = (GridView) editor.findViewById(R.id.gridStyles);
		XpkTestMedia.waitFor(() -> DataRegistry.getInstance().getStyles().size() == 2);
		add.performClick();
		XpkTestMedia.waitFor(() -> styles.getCount() == 2);
		// the sticker starts at 0, wherever playback (which that tap paused) had got to
		stickers.timeline.scrollTo(0, 0);
		add.performClick();
		// it shows once its style is downloaded, and plays its frames
		XpkTestMedia.waitFor(() -> stickers.currentWordView != null && stickers.currentWordView.isAttachedToWindow());
		editor.findViewById(R.id.btnAdd).performClick();
		XpkTestMedia.waitFor(() -> editor.getPosition() > 1500);
		add.performClick();
		editor.findViewById(R.id.actionButton).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.tabRoot).getVisibility() == View.VISIBLE);
		assertEquals(1, TimelineStore.getInstance().getFilteredExtraWords().size());

		WordInfo sticker = TimelineStore.getInstance().getFilteredExtraWords().get(0);
		String video = export(editor);
		// the style's first frame (星星) over the picture as its frames loop, a second after the
		// sticker's start; none past its last frame
		assertTrue(count(video, (int) sticker.getClipStart() + 1200, 0xFFFFD54F) > 0);
		assertEquals(0, count(video, (int) sticker.getClipEnd() + 600, 0xFFFFD54F));
	}

	/** The colour that the doodle board shows at (x, y). */
	private static int board(View board, int x, int y) {
		Bitmap picture = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(picture));
		return picture.getPixel(x, y);
	}

	/** A finger drawn across the doodle board. */
	private static void stroke(View board, int fromX, int fromY, int toX, int toY) {
		long now = SystemClock.uptimeMillis();
		int[][] points = { { MotionEvent.ACTION_DOWN, fromX, fromY }, { MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2 },
				{ MotionEvent.ACTION_UP, toX, toY } };
		for (int[] point : points) {
			MotionEvent event = MotionEvent.obtain(now, now, point[0], point[1], point[2], 0);
			board.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/**
	 * 手绘: each stroke keeps its brush (a colour, or the eraser); undo takes the strokes off one at
	 * a time and redo brings them back until a new stroke is drawn; the drawing kept shows over
	 * the video for its time.
	 */
	@Test
	public void doodleIsDrawnUndoneAndShown() throws Exception {
		VideoEditActivity editor = open();
		editor.findViewById(R.id.radio_label_doodle).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.doodle_add) != null);
		editor.findViewById(R.id.doodle_add).performClick();
		View board = editor.findViewById(R.id.drawingView);
		XpkTestMedia.waitFor(() -> board.isShown() && board.getWidth() > 0);
		editor.findViewById(R.id.rb_color_4).performClick();
		((SeekBar) editor.findViewById(R.id.doodle_size)).setProgress(20);
		int w = board.getWidth(), h = board.getHeight(), orange = 0xFFFF8A00;
		stroke(board, w / 10, h / 2, w * 9 / 10, h / 2);
		editor.findViewById(R.id.doodle_mode_erase).performClick();
		stroke(board, w / 2, h / 10, w / 2, h * 9 / 10);
		assertEquals(orange, board(board, w / 4, h / 2));
		assertEquals(0, board(board, w / 2, h / 2));

		editor.findViewById(R.id.doodle_undo).performClick();
		assertEquals(orange, board(board, w / 2, h / 2));
		editor.findViewById(R.id.doodle_undo).performClick();
		editor.findViewById(R.id.doodle_undo).performClick();
		assertEquals(0, board(board, w / 4, h / 2));
		editor.findViewById(R.id.doodle_redo).performClick();
		assertEquals(orange, board(board, w / 4, h / 2));
		assertEquals(orange, board(board, w / 2, h / 2));
		// a new stroke: the eraser's stroke no longer comes back
		editor.findViewById(R.id.doodle_mode_draw).performClick();
		stroke(board, w / 2, h / 10, w / 2, h / 5);
		editor.findViewById(R.id.doodle_redo).performClick();
		assertEquals(orange, board(board, w / 2, h / 2));
		// the first colour button's colour
		editor.findViewById(R.id.rb_color_0).performClick();
		stroke(board, w / 10, h / 4, w * 9 / 10, h / 4);
		assertEquals(0xFF555555, board(board, w / 4, h / 4));

		editor.findViewById(R.id.doodle_save).performClick();
		editor.findViewById(R.id.actionButton).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.tabRoot).getVisibility() == View.VISIBLE);
		// the first drawing is kept over the timeline's first second: the preview shows it there
		XpkTestMedia.waitFor(() -> shows(editor, 500, orange));
		assertFalse(shows(editor, 2500, orange));
	}

	/** Whether the preview's picture at ms has points of that colour. */
	private static boolean shows(VideoEditActivity editor, int ms, int colour) {
		Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		if (editor.getEditor() == null || !editor.getEditor().getSnapshot(ms, frame)) {
			return false;
		}
		int[] points = new int[100 * 100];
		frame.getPixels(points, 0, 100, 0, 0, 100, 100);
		return Arrays.stream(points).anyMatch(point -> point == colour);
	}

	/** The view under root that shows that text. */
	private static View labelled(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = labelled(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the filter of that name: its group's title, which opens the group, then the filter. */
	private static void tapFilter(View filters, String name) {
		View entry = labelled(filters, name);
		View group = entry;
		while (group.findViewById(R.id.filter_title) == null) {
			group = (View) group.getParent();
		}
		group.findViewById(R.id.filter_title).performClick();
		while (!entry.hasOnClickListeners()) {
			entry = (View) entry.getParent();
		}
		entry.performClick();
	}

	/** 滤镜: the filter tapped last is the one the export shows (岁月, then 黑白: black and white). */
	@Test
	public void filterTappedLastIsExported() throws Exception {
		VideoEditActivity editor = open();
		editor.findViewById(R.id.radio_label_filter).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.tab_container) != null
				&& labelled(editor.findViewById(R.id.tab_container), "黑白") != null);
		View filters = editor.findViewById(R.id.tab_container);
		tapFilter(filters, "岁月");
		tapFilter(filters, "黑白");

		String video = export(editor);
		// the red video and the blue picture in grey
		assertEquals(0xFF4C4C4C, pixel(video, 0, 50, 50));
		assertEquals(0xFF1C1C1C, pixel(video, 2000, 50, 50));
	}

	/**
	 * A transition downloaded from the store: its slots sit between the clips; Back leaves the
	 * store with it, and it joins the clips of the slot tapped in the export, and no others.
	 */
	@Test
	public void downloadedTransitionJoinsTheClipsOfTheSlotTapped() throws Exception {
		// the video (1 s), a blue picture and a yellow one (4 s each)
		VideoEditActivity editor = open(EnhanceVideoEditor.createMediaObject(
				XpkTestMedia.video(folder.getRoot(), "clip.mp4", 64, 36, 0, 500, Color.RED, Color.GREEN).getPath()),
				EnhanceVideoEditor.createMediaObject(XpkTestMedia.picture(folder.getRoot(), "still.png", 64, 36, 0x0000ff).getPath()),
				EnhanceVideoEditor.createMediaObject(XpkTestMedia.picture(folder.getRoot(), "yellow.png", 64, 36, 0xffff00).getPath()));
		editor.findViewById(R.id.radio_label_transition).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.transition_list) != null);
		ViewGroup types = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.transition_list)).getChildAt(0);
		XpkTestMedia.waitFor(() -> types.getChildCount() > 0);
		// clip, slot, clip, slot, clip: the second slot, between the two pictures
		ViewGroup clips = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.clip_list)).getChildAt(0);
		assertEquals(5, clips.getChildCount());
		clips.getChildAt(3).performClick();
		// the first entry opens the store
		types.getChildAt(0).performClick();
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		MoreTransitionActivity store = Host.start(MoreTransitionActivity.class, request.intent);
		tapOnPage(store.findViewById(R.id.transition_webview), "心形");
		XpkTestMedia.waitFor(() -> TransitionManager.getInstance().getDownloadList().size() == 1);
		store.findViewById(R.id.btn_back).performClick();
		assertTrue(store.isFinishing());
		returnTo(editor, request, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		editor.findViewById(R.id.actionButton).performClick();

		String video = export(editor);
		// the transition's picture (心形) where the blue picture gives way to the yellow one, not
		// where the video gives way to the blue picture
		assertTrue(count(video, 4000, 0xFFE57373) > 0);
		assertEquals(0, count(video, 0, 0xFFE57373));
		assertEquals(0, count(video, 2000, 0xFFE57373));
		assertTrue(count(video, 6000, 0xFFFFFF00) > 0);
	}

	/** Music from the online library comes back from the store and is the editor's music. */
	@Test
	public void downloadedMusicIsTheEditorsMusic() throws Exception {
		VideoEditActivity editor = open();
		editor.findViewById(R.id.more_music).performClick();
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		MoreMusicActivity store = Host.start(MoreMusicActivity.class, request.intent);
		store.findViewById(R.id.tab_web_music).performClick();
		tapOnPage(store.findViewById(R.id.singer_webview), "晨星乐队");
		XpkTestMedia.waitFor(() -> store.findViewById(R.id.music_webview).getVisibility() == View.VISIBLE);
		// the device reads the duration of the file the download makes
		String url = "http://api.example/app/openapi/music/file/101.mp3";
		File file = new File(new File(Environment.getExternalStorageDirectory(), "TempDownLoad"), StringHasher.hash(url) + "_.mp3");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
		tapOnPage(store.findViewById(R.id.music_webview), "晨光 8秒");
		XpkTestMedia.waitFor(store::isFinishing);
		returnTo(editor, request, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		XpkTestMedia.waitFor(() -> TimelineStore.getInstance().getAudioObject() != null);
		assertEquals(file.getPath(), TimelineStore.getInstance().getAudioObject().getPath());
	}

	/** Where the range bar shows that value of its 3 s song. */
	private static float rangeX(View bar, long value) {
		int thumb = bar.getResources().getDimensionPixelSize(R.dimen.range_thumb_width);
		return thumb / 2f + (bar.getWidth() - thumb) * value / 3000f;
	}

	/** A finger on the range bar: pressed at one value of its song, lifted at x. */
	private static void dragRange(View bar, long from, float toX) {
		long now = SystemClock.uptimeMillis();
		float[][] points = { { MotionEvent.ACTION_DOWN, rangeX(bar, from) }, { MotionEvent.ACTION_MOVE, toX },
				{ MotionEvent.ACTION_UP, toX } };
		for (float[] point : points) {
			MotionEvent event = MotionEvent.obtain(now, now, (int) point[0], point[1], bar.getHeight() / 2f, 0);
			bar.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/**
	 * 配乐: the song that the music screen hands back is the music, and its panel cuts it: the range
	 * stays inside the song and its start no later than its end; played, the song stops at the
	 * range's end; the range kept is the part of the song that the music plays.
	 */
	@Test
	public void musicRangeStaysInsideTheSongAndIsKept() throws Exception {
		File song = XpkTestMedia.mp3(folder.getRoot(), "song.mp3", 3);
		// the device's player knows the song's length
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		VideoEditActivity editor = open();
		editor.findViewById(R.id.more_music).performClick();
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		returnTo(editor, request, Activity.RESULT_OK,
				new Intent().putExtra("musicinfo.....", new AudioMusicInfo(song.getPath(), "歌", 0, 3000)));
		// the song, ticked in the list, opens its panel
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.video_check_icon) != null
				&& editor.findViewById(R.id.video_check_icon).isShown());
		editor.findViewById(R.id.video_check_icon).performClick();
		ExpRangeSeekBarBaidu bar = (ExpRangeSeekBarBaidu) editor.findViewById(R.id.music_range_bar);
		XpkTestMedia.waitFor(() -> bar.isShown() && bar.getWidth() > 0);

		// the end dragged past the track stays at the song's end; the start dragged past the end
		// stops there; then the two are pulled apart
		dragRange(bar, 3000, bar.getWidth() + 50);
		assertEquals(Long.valueOf(3000), bar.getSelectedMaxValue());
		dragRange(bar, 3000, rangeX(bar, 2000));
		dragRange(bar, 0, bar.getWidth());
		assertEquals(Long.valueOf(2000), bar.getSelectedMinValue());
		dragRange(bar, 2000, rangeX(bar, 1000));
		assertEquals(Long.valueOf(1000), bar.getSelectedMinValue());
		assertEquals(Long.valueOf(2000), bar.getSelectedMaxValue());

		// played from the range's start, the song stops at its end
		ImageView play = (ImageView) editor.findViewById(R.id.music_play);
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(R.drawable.ic_music_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(R.drawable.ic_music_play, shadowOf(play.getDrawable()).getCreatedFromResId());

		editor.findViewById(R.id.actionButton).performClick();
		assertEquals(1000, TimelineStore.getInstance().getAudioObject().getClipStart());
		assertEquals(2000, TimelineStore.getInstance().getAudioObject().getClipEnd());
	}

	/** 多段配乐: a piece of music placed on the timeline is kept by ✓ and is in the export. */
	@Test
	public void musicPiecesAreKeptAndExported() throws Exception {
		VideoEditActivity editor = open();
		addSongPiece(editor);
		// it plays from where it was added; 完成 ends the piece where the video is
		XpkTestMedia.waitFor(() -> editor.getPosition() > 2000);
		editor.findViewById(R.id.btn_music).performClick();
		editor.findViewById(R.id.actionButton).performClick();
		assertEquals(1, TimelineStore.getInstance().getFilteredMusicList().size());

		String video = export(editor);
		EncodeConfig config = new EncodeConfig();
		assertEquals(5000, EnhanceVideoEditor.getMediaInfo(video, config, null));
		assertEquals(1, config.getSettings()[12]);
	}

	/** 多段配乐: a piece deleted while it is being added is gone, and the video plays on. */
	@Test
	public void musicPieceDeletedWhileAddedIsGone() throws Exception {
		VideoEditActivity editor = open();
		addSongPiece(editor);
		XpkTestMedia.waitFor(() -> editor.getPosition() > 1000);
		editor.findViewById(R.id.btn_delete).performClick();
		editor.findViewById(R.id.iv_play).performClick();
		XpkTestMedia.waitFor(() -> editor.getPosition() > 2000);
		editor.findViewById(R.id.actionButton).performClick();
		assertEquals(0, TimelineStore.getInstance().getFilteredMusicList().size());
	}

	/** In 多段配乐, adds a piece of the device's song, as the music screen hands it back. */
	private void addSongPiece(VideoEditActivity editor) throws Exception {
		File song = XpkTestMedia.mp3(folder.getRoot(), "song.mp3", 3);
		enterMusicPieces(editor);
		editor.findViewById(R.id.btn_music).performClick();
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		returnTo(editor, request, Activity.RESULT_OK,
				new Intent().putExtra("musicinfo.....", new AudioMusicInfo(song.getPath(), "歌", 0, 3000)));
	}

	/** Enters 多段配乐 from the music tab, and waits for its timeline. */
	private static void enterMusicPieces(VideoEditActivity editor) {
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.refresh_music) != null
				&& editor.findViewById(R.id.refresh_music).isShown());
		editor.findViewById(R.id.refresh_music).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.loading) != null
				&& !editor.findViewById(R.id.loading).isShown());
	}

	/**
	 * 多段配乐: a kept piece selected on the timeline, given another volume and its end dragged a
	 * second later is edited apart from the piece kept: leaving without ✓ (放弃 the changes)
	 * keeps the piece as it was; the same edit kept by ✓ is the piece's.
	 */
	@Test
	public void musicPieceEditIsKeptOnlyByTheTick() throws Exception {
		VideoEditActivity editor = open();
		addSongPiece(editor);
		XpkTestMedia.waitFor(() -> editor.getPosition() > 2000);
		editor.findViewById(R.id.btn_music).performClick();
		editor.findViewById(R.id.actionButton).performClick();
		// kept at the page's volume
		int kept = TimelineStore.getInstance().getFilteredMusicList().get(0).getMediaObject().getVolume();
		int end = TimelineStore.getInstance().getFilteredMusicList().get(0).getAudioInfo().getEnd();
		assertEquals(50, kept);

		for (boolean tick : new boolean[] { false, true }) {
			enterMusicPieces(editor);
			// a tap on the piece selects it; the volume bar gives it 20
			ThumbNailLine line = (ThumbNailLine) editor.findViewById(R.id.thumbnail_line);
			float x = (float) (line.getTouchSlop() + line.getTrackWidth() * 1000 / editor.getDuration());
			float y = line.getHeight() / 2f;
			long now = SystemClock.uptimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
				line.dispatchTouchEvent(event);
				event.recycle();
			}
			XpkTestMedia.waitFor(() -> editor.findViewById(R.id.factorlayout).isShown());
			((SeekBar) editor.findViewById(R.id.factorseekbar)).setProgress(20);
			// a press held on its end, then moved a second on
			float edge = (float) (line.getTouchSlop() + line.getTrackWidth() * end / editor.getDuration());
			float on = (float) (line.getTrackWidth() * 1000 / editor.getDuration());
			float[][] drag = { { MotionEvent.ACTION_DOWN, edge }, { MotionEvent.ACTION_MOVE, edge + on },
					{ MotionEvent.ACTION_UP, edge + on } };
			for (float[] point : drag) {
				MotionEvent event = MotionEvent.obtain(now, now, (int) point[0], point[1], y, 0);
				line.dispatchTouchEvent(event);
				event.recycle();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			}
			// the page's play button puts the edited piece in the page's list
			editor.findViewById(R.id.iv_play).performClick();
			if (tick) {
				editor.findViewById(R.id.actionButton).performClick();
			} else {
				editor.onBackPressed();
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			XpkTestMedia.waitFor(() -> editor.findViewById(R.id.tabRoot).getVisibility() == View.VISIBLE);
			MoreMusicInfo piece = TimelineStore.getInstance().getFilteredMusicList().get(0);
			assertEquals(tick ? 20 : kept, piece.getMediaObject().getVolume());
			assertEquals(tick, Math.abs(piece.getAudioInfo().getEnd() - (end + 1000)) < 100);
			assertEquals(piece.getAudioInfo().getEnd(), piece.getMediaObject().getTimelineEnd());
		}
	}

	/** A theme downloaded from the theme store shows in the export like one already there. */
	@Test
	public void downloadedThemeShowsInTheExport() throws Exception {
		VideoEditActivity editor = open();
		editor.findViewById(R.id.radio_label_theme).performClick();
		XpkTestMedia.waitFor(() -> editor.findViewById(R.id.theme_container) != null);
		ViewGroup themes = (ViewGroup) editor.findViewById(R.id.theme_container);
		XpkTestMedia.waitFor(() -> themes.getChildCount() == 2);
		// 自定义 opens the store
		themes.getChildAt(0).performClick();
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		WebThemeActivity store = Host.start(WebThemeActivity.class, request.intent);
		tapOnPage(store.findViewById(R.id.web_view), "清新");
		XpkTestMedia.waitFor(() -> ThemeManager.getInstance().getThemes().size() == 1);
		store.onBackPressed();
		returnTo(editor, request, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		XpkTestMedia.waitFor(() -> themes.getChildCount() == 3);
		themes.getChildAt(2).findViewById(R.id.theme_thumb).performClick();

		String video = export(editor);
		// the theme's frame round the video for its first two seconds
		assertEquals(0xFF81C784, pixel(video, 0, 1, 1));
		assertEquals(Color.RED, pixel(video, 0, 50, 50));
		assertEquals(Color.BLUE, pixel(video, 2000, 1, 1));
	}
}
