package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.WordInfo;
import com.rd.kx.ui.ColorPicker;
import com.rd.kx.videolist.VideoListManager;
import com.rd.xpk.editor.XpkTestMedia;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The editor's side screens: words, music, title, cover, the library picker and the previews. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EditMedia.DevicePlayer.class, EditMedia.DeviceVideoView.class })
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
	 * J9: a word held over more than a second of the playing video, refused while its text is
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
}
