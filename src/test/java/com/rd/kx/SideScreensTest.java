package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.kx.adapter.BaseGridAdapter;
import com.rd.kx.modal.MixAudioInfo;
import com.rd.kx.modal.VideoInfoParser;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.player.TextureViewPlayer;
import com.rd.kx.modal.WordInfo;
import com.rd.kx.ui.ColorPicker;
import com.rd.kx.videolist.VideoListManager;
import com.rd.xpk.editor.XpkTestMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubserver.StubServer;

/** The editor's side screens: words, music, title, cover, the library picker and the previews. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EditMedia.DevicePlayer.class, EditMedia.DeviceVideoView.class, EditMedia.DeviceScanner.class })
public class SideScreensTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		StubServer.appData.reset();
		EditMedia.device();
		EditMedia.MediaStoreProvider.install();
		VideoListManager.getInstance().release();
		VideoListManager.getInstance().initialize(RuntimeEnvironment.getApplication());
	}

	private static void touch(View view, int action) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	/**
	 * A word held over more than a second of the playing video, refused while its text is
	 * empty, written with a style and colour, comes back drawn to a picture and is added to the
	 * editor's timeline.
	 */
	@Test
	public void wordsOverARange() throws Exception {
		File file = EditMedia.video("words.mp4", 64, 36, 500, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff);
		VideoEditorAcitivity editor = EditMedia.editor(EditMedia.item(file));
		WordsActivity words = EditMedia.open(editor, "字幕", WordsActivity.class);
		VideoView video = words.findViewById(R.id.vvMain);
		XpkTestMedia.waitFor(() -> video.getDuration() == 2000);

		View add = words.findViewById(R.id.add);
		long down = System.currentTimeMillis();
		touch(add, MotionEvent.ACTION_DOWN);
		XpkTestMedia.waitFor(() -> System.currentTimeMillis() - down > 1100 && video.getCurrentPosition() >= 1200);
		touch(add, MotionEvent.ACTION_UP);

		words.findViewById(R.id.sure).performClick();
		assertEquals("请输入有效的内容", ShadowToast.getTextOfLatestToast());
		((EditText) words.findViewById(R.id.add_word)).setText("你好");
		// a style of the list, a colour from the picker, the font of the font list (downloaded)
		ViewGroup styles = words.findViewById(R.id.word_filters).findViewById(R.id.llfiltersContainer);
		XpkTestMedia.waitFor(() -> styles.getChildCount() > 3);
		styles.getChildAt(2).performClick();
		ColorPicker picker = words.findViewById(R.id.word_color_picker);
		words.findViewById(R.id.word_color).performClick();
		long t = SystemClock.uptimeMillis();
		float x = picker.getWidth() / 3f, y = picker.getHeight() / 2f;
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		int colour = picker.getColor();
		words.findViewById(R.id.word_font).performClick();
		ViewGroup fonts = words.findViewById(R.id.ttf_filters).findViewById(R.id.llfiltersContainer);
		XpkTestMedia.waitFor(() -> fonts.getChildCount() == 2);
		fonts.getChildAt(1).findViewById(R.id.ttf_down).performClick();
		XpkTestMedia.waitFor(() -> fonts.getChildAt(1).findViewById(R.id.ttf_down).getVisibility() == View.GONE);
		words.findViewById(R.id.sure).performClick();
		words.findViewById(R.id.right).performClick();
		Intent data = EditMedia.result(words);
		ArrayList<WordInfo> list = data.getParcelableArrayListExtra("mwords");
		assertEquals(1, list.size());
		WordInfo word = list.get(0);
		assertEquals("你好", word.getText());
		assertEquals(2 - 1, word.getFilterIndex());
		assertEquals(colour, word.getColor());
		assertTrue(word.getFontPath().endsWith(".ttf") && new File(word.getFontPath()).length() > 1000);
		assertEquals(0L, (long) word.getStart());
		assertTrue(word.getEnd() >= 1200);
		Bitmap picture = BitmapFactory.decodeFile(word.getPicPath());
		assertNotNull(picture);

		shadowOf(editor).receiveResult(EditMedia.sent, Activity.RESULT_OK, data);
		VideoItem shared = EditMedia.shared(editor);
		assertEquals(1, shared.getSubtitles().size());
		assertEquals("你好", shared.getSubtitles().get(0).getText());
	}

	/**
	 * From the editor's sound track: the media store's music listed, a folder scanned for more
	 * (the custom scan), the A-Z index, a song previewed and its range chosen; done hands back the
	 * song, its range and name, which become the editor's sound track with the mix factor; back
	 * answers 30.
	 */
	@Test
	public void musicPickedWithItsRange() throws Exception {
		File music = new File(android.os.Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		File apple = XpkTestMedia.mp3(music, "apple.mp3", 3);
		EditMedia.MediaStoreProvider.addAudio(apple, "Apple");
		File download = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
		download.mkdirs();
		XpkTestMedia.mp3(download, "Cherry.mp3", 2);

		VideoEditorAcitivity editor = EditMedia.editor(EditMedia.item(
				EditMedia.video("tune.mp4", 64, 36, 500, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff)));
		EditMedia.tap(editor.findViewById(R.id.lvVideoEditorFunctionItemList), "配乐");
		View tracks = editor.findViewById(R.id.lvSoundTrack);
		SelectMusicActivity picker = EditMedia.open(editor, tracks, "本地音乐", SelectMusicActivity.class);
		ListView list = picker.findViewById(R.id.lvKXOrLocalMusicList);
		// (the list shows what a scan found once it is done)
		XpkTestMedia.waitFor(() -> list.getChildCount() == 1);

		// the custom scan of the Download folder finds the other song
		picker.findViewById(R.id.select_music_bottom).performClick();
		EditMedia.choose(1); // 自定义扫描
		SightseeingMusicActivity scan = EditMedia.next(picker, SightseeingMusicActivity.class);
		ListView folders = scan.findViewById(R.id.lvScanFolders);
		EditMedia.tap(folders, "Download");
		scan.findViewById(R.id.btnScanFolder).performClick();
		XpkTestMedia.waitFor(scan::isFinishing);
		XpkTestMedia.waitFor(() -> list.getChildCount() == 2);

		View letters = picker.findViewById(R.id.LetterlistView);
		long t = SystemClock.uptimeMillis();
		float c = letters.getHeight() * 3.5f / 27;
		letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, c, 0));
		assertEquals("C", ((TextView) picker.findViewById(R.id.tvOverlay)).getText().toString());
		letters.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, c, 0));

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Apple", ((TextView) picker.findViewById(R.id.tvSelectedMusicName)).getText().toString());
		ViewGroup holder = picker.findViewById(R.id.llRangeSeekBar);
		View bar = holder.getChildAt(holder.getChildCount() - 1);
		XpkTestMedia.waitFor(() -> bar.getWidth() > 0);
		float radius = 10 * picker.getResources().getDisplayMetrics().density, track = bar.getWidth() - 2 * radius;
		ClipScreensTest.drag(bar, radius, radius + track / 3);
		picker.findViewById(R.id.btnNavigationNext).performClick();
		Intent data = EditMedia.result(picker);
		assertEquals(apple.getPath(), data.getStringExtra("musicPath"));
		// a third of the 3 s song, to its end (to the pixel)
		assertEquals(1000, data.getIntExtra("startTime", 0), 20);
		assertEquals(3000, data.getIntExtra("endTime", 0), 20);
		assertEquals("Apple", data.getStringExtra("musicName"));

		shadowOf(editor).receiveResult(EditMedia.sent, Activity.RESULT_OK, data);
		SeekBar factor = editor.findViewById(R.id.sbSoundTrackFactor);
		shadowOf(factor).getOnSeekBarChangeListener().onProgressChanged(factor, 30, true);
		editor.findViewById(R.id.btnNavigationNext1).performClick();
		editor.findViewById(R.id.btnNavigationNext1).performClick();
		Intent share = shadowOf(editor).getNextStartedActivity();
		Bundle sound = share.getBundleExtra("VEPForShare").getBundle("sound");
		assertEquals(0.3f, sound.getFloat("soundTrackFactor"), 0.001f);
		MixAudioInfo song = sound.getParcelable("music");
		assertEquals(apple.getPath(), song.getPath());
		assertEquals(data.getIntExtra("startTime", 0), song.getInPoint());

		// back from the picker: code 30
		EditMedia.tap(editor.findViewById(R.id.lvVideoEditorFunctionItemList), "配乐");
		picker = EditMedia.open(editor, tracks, "apple.mp3", SelectMusicActivity.class);
		picker.findViewById(R.id.btnNavigationPrevious).performClick();
		assertEquals(30, shadowOf(picker).getResultCode());
	}

	/**
	 * From the main screen's edit menu (type 3) a new title comes back and is kept in
	 * the list; the full-screen preview plays it and hides its controls; a video of the system's
	 * camera (type 1) gets the place where the device is and is saved as the user's, and the saved
	 * one's screen closes and keeps its file.
	 */
	@Test
	public void titleAndPlace() throws Exception {
		File file = EditMedia.video("title.mp4", 64, 36, 1000, 0xff0000, 0x00ff00, 0x0000ff);
		VideoItem item = EditMedia.item(file);
		item.setId(-1);
		item.setAuthor("小明");
		VideoListManager.getInstance().insertVideo(item, "0");
		ActivityController<MainEntryActivity> screen = Robolectric.buildActivity(MainEntryActivity.class, new Intent()).setup();
		MainEntryActivity main = screen.get();
		ListView list = main.findViewById(R.id.lvMyVideoList);
		XpkTestMedia.waitFor(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.btnWoVideoEedit).performClick();
		EditMedia.choose(1); // 修改视频信息
		ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(2, sent.requestCode);
		VideoTitleActivity title = Robolectric.buildActivity(VideoTitleActivity.class, sent.intent).setup().get();
		EditText name = title.findViewById(R.id.etVideoTitle);
		assertEquals("一段视频", name.getText().toString());
		assertEquals("小明", ((EditText) title.findViewById(R.id.etAuthor)).getText().toString());

		// the full-screen preview of the video: it plays, and its controls go after 5 s
		title.findViewById(R.id.ivVideoPreview).performClick();
		VideoPreviewActivity preview = EditMedia.next(title, VideoPreviewActivity.class);
		EditMedia.surfaces(preview.getWindow().getDecorView());
		SeekBar progress = preview.findViewById(R.id.sbPlayControl);
		XpkTestMedia.waitFor(() -> progress.getProgress() > 0);
		assertEquals(View.VISIBLE, preview.findViewById(R.id.rlBottom).getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.rlBottom).getVisibility());

		name.setText("海边");
		((EditText) title.findViewById(R.id.etLocation)).setText("青岛");
		title.findViewById(R.id.btnNavigationNext).performClick();
		Intent data = EditMedia.result(title);
		// back on the main screen, which was stopped under the title screen
		screen.pause().stop();
		shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, data);
		screen.start().resume();
		XpkTestMedia.waitFor(() -> list.getChildCount() > 0
				&& "海边".equals(((TextView) list.getChildAt(0).findViewById(R.id.tvItemTitle)).getText().toString()));

		// type 1: a video of the system's camera, where the device is
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.LOCATION_SERVICE);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
				android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(36.07);
		here.setLongitude(120.38);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		File captured = EditMedia.video("VID_1.mp4", 64, 36, 500, 0xffffff);
		Uri uri = EditMedia.MediaStoreProvider.add(9, captured, 500);
		main.sendBroadcast(new Intent("LiveCameraActivity"));
		XpkTestMedia.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(uri));
		VideoTitleActivity fresh = EditMedia.next(main, VideoTitleActivity.class);
		EditText place = fresh.findViewById(R.id.etLocation);
		// (the Geocoder here names no place: the coordinates stand for it)
		XpkTestMedia.waitFor(() -> "36.07000,120.38000".equals(place.getText().toString()));
		String copy = VideoInfoParser.fromBundle(fresh.getIntent().getBundleExtra("video_info_key")).getPath();
		XpkTestMedia.waitFor(() -> new File(copy).length() == captured.length());
		((EditText) fresh.findViewById(R.id.etVideoTitle)).setText("新视频");
		fresh.findViewById(R.id.btnNavigationNext).performClick();
		// no author: kept without one when the user says so
		assertEquals(fresh.getString(R.string.video_title_incomplete_info_tip_author), EditMedia.message());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		XpkTestMedia.waitFor(() -> VideoListManager.getInstance().getDataPaths().contains(copy));

		// saved: the screen closes and keeps its file
		XpkTestMedia.waitFor(fresh::isFinishing);
		assertTrue(new File(copy).exists());
	}

	/** The frame at three quarters of the strip becomes the cover: result 56 with its picture. */
	@Test
	public void coverPickedFromTheStrip() throws Exception {
		File file = EditMedia.video("cover.mp4", 64, 36, 500, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff);
		VideoThumbnailActivity cover = Host.start(VideoThumbnailActivity.class, new Intent()
				.putExtra("设置封面.本地路径", file.getPath()).putExtra("设置封面...视频持续时间ms", 2000L));
		EditMedia.surfaces(cover.getWindow().getDecorView());
		View strip = cover.findViewById(R.id.thumb_seek_bar);
		TextureViewPlayer player = cover.findViewById(R.id.video_player);
		XpkTestMedia.waitFor(() -> player.isPrepared() && strip.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		float x = strip.getWidth() * 0.85f;
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
		cover.findViewById(R.id.title_right).performClick();
		XpkTestMedia.waitFor(cover::isFinishing);
		assertEquals(56, shadowOf(cover).getResultCode());
		Bitmap picture = BitmapFactory.decodeFile(shadowOf(cover).getResultIntent().getStringExtra("data"));
		// the last (white) frame
		int pixel = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), (pixel & 0xff) > 200 && (pixel >> 8 & 0xff) > 200 && (pixel >> 16 & 0xff) > 200);
	}

	/**
	 * The media store's videos of a second or more, by filter; a small short one opens the
	 * editor, a large or a long one the import, and with no space a message.
	 */
	@Test
	public void libraryPicker() throws Exception {
		File small = EditMedia.video("small.mp4", 64, 36, 500, 0xff0000, 0x00ff00);
		File large = EditMedia.video("large.mp4", 648, 36, 500, 0xff0000, 0x00ff00);
		File blink = EditMedia.video("blink.mp4", 64, 36, 500, 0xff0000);
		EditMedia.MediaStoreProvider.add(1, small, 1000);
		EditMedia.MediaStoreProvider.add(2, large, 1000);
		EditMedia.MediaStoreProvider.add(3, blink, 500);
		EditMedia.MediaStoreProvider.add(4, EditMedia.video("long.mp4", 64, 36, 500, 0xffffff, 0xffffff), 300000);
		MainActivity.hasFreeSpace = true; // (a previous test's main screen may have left it)
		VideoSelectedActivity picker = Host.start(VideoSelectedActivity.class, new Intent());
		GridView grid = picker.findViewById(R.id.gridVideosSelector);
		XpkTestMedia.waitFor(() -> grid.getChildCount() == 3);
		picker.findViewById(R.id.rbMyVideoList).performClick();
		XpkTestMedia.waitFor(() -> grid.getAdapter().getCount() == 0);
		picker.findViewById(R.id.rbLocalVideoList).performClick();
		XpkTestMedia.waitFor(() -> grid.getAdapter().getCount() == 3 && grid.getChildCount() == 3);

		String[] opened = new String[3];
		for (int i = 0; i < 3; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i);
			Intent next = shadowOf(picker).getNextStartedActivity();
			String path = ((BaseGridAdapter) grid.getAdapter()).getVideoItem(i).getPath();
			opened[path.equals(small.getPath()) ? 0 : path.equals(large.getPath()) ? 1 : 2] = next.getComponent().getClassName();
			if (path.equals(small.getPath())) {
				assertEquals(small.getPath(), VideoShareHelper.videoItemFromBundle(next.getBundleExtra("video_info_key")).getPath());
				MainActivity.hasFreeSpace = false;
				grid.performItemClick(grid.getChildAt(i), i, i);
				MainActivity.hasFreeSpace = true;
				assertEquals(picker.getString(R.string.disk_space_insufficient), EditMedia.message());
				assertEquals(null, shadowOf(picker).getNextStartedActivity());
			}
		}
		assertEquals(Arrays.asList(VideoEditorAcitivity.class.getName(), VideoImportActivity.class.getName(),
				VideoImportActivity.class.getName()), Arrays.asList(opened));
	}
}
