package com.rd.xpkuisdk.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.TimelineStore;
import com.rd.xpkuisdk.manager.AppState;
import com.rd.xpkuisdk.model.FilterInfo;
import com.rd.xpkuisdk.model.StyleInfo;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.util.ExitHelper;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordBitmapRendererTest {

	@Test
	public void aCaptionOverATimeRangeBecomesOnePictureOverThatRange() {
		Context context = RuntimeEnvironment.getApplication();
		XpkTestMedia.startCore(context);
		StyleInfo style = new StyleInfo();
		style.code = "plain";
		style.pid = style.code.hashCode();
		style.isDownloaded = true;
		style.setFilterInfo(new FilterInfo("字幕", Color.WHITE, new float[] {0, 0}, new float[] {1, 1}, 0));
		AppState.addStyle(style);

		// as SubtitleEditPanel saves a caption: 1000..3000 ms, left/top 0.2/0.5 and size 0.5 of the preview
		WordInfo word = new WordInfo();
		word.setId(ExitHelper.nextId());
		word.setText("你好");
		word.setLayerIndex(style.pid);
		word.setClipStart(1000);
		word.setClipEnd(3000);
		ArrayList<WordInfo> words = new ArrayList<WordInfo>();
		words.add(word);
		TimelineStore.getInstance().setWords(words);
		TimelineStore.getInstance().setCurrentPosition(10000);

		final ArrayList<SubtitleEffectsObject> result = new ArrayList<SubtitleEffectsObject>();
		new WordBitmapRenderer(context, words, 720, 1280).renderWords(720, 1280, new BitmapCallback() {
			@Override
			public void onEffectsReady(ArrayList<SubtitleEffectsObject> effects) {
				synchronized (result) {
					result.addAll(effects);
				}
			}
		});
		XpkTestMedia.waitFor(() -> {
			synchronized (result) {
				return !result.isEmpty();
			}
		});

		assertEquals(1, result.size());
		SubtitleEffectsObject picture = result.get(0);
		assertEquals(1000, picture.getTimelineStart());
		assertEquals(3000, picture.getTimelineEnd());
		assertEquals(new Rect(144, 640, 504, 1280), picture.getCropRect());
		assertTrue(new File(picture.getPath()).length() > 0);
		assertEquals(1, TimelineStore.getInstance().getWords().get(0).getSubtitleEffects().size());
	}
}
