package com.rd.kx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import com.rd.common.AppCacheDir;
import com.rd.common.BitmapSaver;
import com.rd.kx.modal.SpecialItemInfo;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.WordInfo;
import com.rd.kx.ui.HorizontalListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's timeline: the opening title (a picture of the video with its title, author and
 * place laid over it in the style chosen in the style list), the captions, the special effects
 * and the range of the video edited. A chosen title is also written as a PNG in the temp folder,
 * for the edit to lay over the video; those files match {@link TempFileFilter}.
 */
public class TimelineEditor {

	private static final String TEMP_PREFIX = "timeline";

	private static final int[] STYLE_NAMES = { R.string.edit_video_style_none, R.string.edit_video_style_classic,
			R.string.edit_video_style_film, R.string.edit_video_style_simple };

	/** The temp files this editor writes. */
	public class TempFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.isFile() && file.getName().startsWith(TEMP_PREFIX);
		}
	}

	private final Activity activity;

	private HorizontalListView styleList;

	/** The video's picture the titles are drawn on. */
	private Bitmap picture;

	/** Whether picture was made here (and is recycled here). */
	private boolean ownPicture;

	/** The last title drawn. */
	private Bitmap frame;

	private String titlePath;

	private VideoItem video;

	private int previewWidth, previewHeight, duration;

	private final ArrayList<WordInfo> words = new ArrayList<WordInfo>();

	private final ArrayList<SpecialItemInfo> specials = new ArrayList<SpecialItemInfo>();

	/** While the native editor renders an edit, the title file it reads is left as it is. */
	private boolean keepTitle;

	public TimelineEditor(Activity activity) {
		this.activity = activity;
	}

	/** Fills the style list, one item a style; the ids are the style indexes. */
	public void attach(HorizontalListView list) {
		styleList = list;
		for (int i = 0; i < STYLE_NAMES.length; i++) {
			list.addItem(i, 0, activity.getString(STYLE_NAMES[i]));
		}
	}

	public synchronized void setBitmap(Bitmap bitmap) {
		if (ownPicture && picture != null && picture != bitmap) {
			picture.recycle();
		}
		picture = bitmap;
		ownPicture = false;
	}

	/**
	 * @param styled the last title drawn, rather than the plain picture
	 */
	public synchronized Bitmap getPreview(boolean styled) {
		return styled && frame != null ? frame : picture;
	}

	/**
	 * The video and the sizes it is shown at. Without a picture yet, one is taken from the video.
	 */
	public synchronized void setVideo(VideoItem item, int previewWidth, int previewHeight, int duration,
			int viewWidth, int viewHeight) {
		video = item;
		this.duration = duration;
		setSize(previewWidth > 0 ? previewWidth : viewWidth, previewHeight > 0 ? previewHeight : viewHeight);
		if (picture == null && this.previewWidth > 0 && this.previewHeight > 0) {
			MobileVideoSnapshot snapshot = new MobileVideoSnapshot();
			snapshot.prepare(item.getPath(), duration, this.previewWidth, this.previewHeight, null);
			Bitmap shot = snapshot.getFrame(Math.min(1000, duration / 2));
			if (shot != null) {
				picture = shot.copy(Bitmap.Config.ARGB_8888, false);
				ownPicture = true;
			}
			snapshot.release();
		}
	}

	public synchronized void setSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}

	/** Tells whether the native editor is rendering an edit, or the title is to be kept anyway. */
	public synchronized void setPreviewState(boolean editing, boolean keep) {
		keepTitle = editing || keep;
	}

	/** Draws the title in this style (0: none) over the picture; getFrame hands it out. */
	public synchronized void showFrame(int style) {
		int w = previewWidth > 0 ? previewWidth : picture != null ? picture.getWidth() : 0;
		int h = previewHeight > 0 ? previewHeight : picture != null ? picture.getHeight() : 0;
		if (w <= 0 || h <= 0) {
			return;
		}
		Bitmap drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(drawn);
		if (picture != null && !picture.isRecycled()) {
			canvas.drawBitmap(picture, null, new Rect(0, 0, w, h), null);
		} else {
			canvas.drawColor(Color.DKGRAY);
		}
		if (style > 0 && video != null) {
			drawTitle(canvas, style, w, h);
		}
		// The last frame may still be on screen: it is left to the collector.
		frame = drawn;
		if (!keepTitle) {
			if (titlePath != null) {
				new File(titlePath).delete();
				titlePath = null;
			}
			if (style > 0) {
				titlePath = BitmapSaver.save(drawn, AppCacheDir.getTempFilePath(TEMP_PREFIX, "png"));
			}
		}
	}

	public synchronized Bitmap getFrame() {
		return frame;
	}

	private void drawTitle(Canvas canvas, int style, int w, int h) {
		Paint shade = new Paint();
		Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
		big.setColor(Color.WHITE);
		big.setTextAlign(Paint.Align.CENTER);
		big.setTextSize(h / 10f);
		Paint small = new Paint(big);
		small.setTextSize(h / 20f);
		String title = video.getTitle();
		String byline = video.getAuthor() + "  " + video.getLocation("");
		float titleY, bylineY;
		if (style == 1) {
			// Classic: a band along the foot.
			shade.setColor(0x80000000);
			canvas.drawRect(0, h * 3 / 4f, w, h, shade);
			titleY = h * 7 / 8f;
			bylineY = h * 0.97f;
		} else if (style == 2) {
			// Film: black bars above and below, the title in the picture.
			shade.setColor(Color.BLACK);
			canvas.drawRect(0, 0, w, h / 8f, shade);
			canvas.drawRect(0, h * 7 / 8f, w, h, shade);
			titleY = h / 2f;
			bylineY = h * 0.95f;
		} else {
			// Simple: the whole picture dimmed, the texts in the middle.
			shade.setColor(0x66000000);
			canvas.drawRect(0, 0, w, h, shade);
			titleY = h / 2f;
			bylineY = h / 2f + h / 10f;
		}
		if (title != null) {
			canvas.drawText(title, w / 2f, titleY, big);
		}
		canvas.drawText(byline.trim(), w / 2f, bylineY, small);
	}

	/** The video changed (trimmed, joined, turned): its effects go. */
	public synchronized void resetTimeline() {
		specials.clear();
	}

	public synchronized void clearWords() {
		words.clear();
	}

	public synchronized void addWord(WordInfo word) {
		words.add(word);
	}

	public synchronized void addWords(List<WordInfo> list) {
		words.addAll(list);
	}

	/** A copy of the captions. */
	public synchronized ArrayList<WordInfo> getWordList() {
		return new ArrayList<WordInfo>(words);
	}

	/** The captions of a saved state (null: none). */
	public synchronized void restoreWords(ArrayList<WordInfo> list) {
		words.clear();
		if (list != null) {
			words.addAll(list);
		}
	}

	public synchronized void setSpecialItems(ArrayList<SpecialItemInfo> list) {
		specials.clear();
		if (list != null) {
			specials.addAll(list);
		}
	}

	/** "words": the captions; "selected": the style chosen. */
	public synchronized Bundle getTimelineState() {
		Bundle state = new Bundle();
		state.putParcelableArrayList("words", new ArrayList<WordInfo>(words));
		state.putInt("selected", styleList == null ? 0 : styleList.getSelectedIndex());
		return state;
	}

	/** What is laid over the video: "title" (the title picture's file) and "specials" (the effects). */
	public synchronized Bundle getMixConfig() {
		Bundle mix = new Bundle();
		mix.putString("title", titlePath);
		mix.putParcelableArrayList("specials", new ArrayList<SpecialItemInfo>(specials));
		return mix;
	}

	/** {start, end} ms: the whole video. */
	public synchronized int[] getTimeRange() {
		return new int[] { 0, duration };
	}

	public synchronized void release() {
		if (frame != null) {
			frame.recycle();
			frame = null;
		}
		if (ownPicture && picture != null) {
			picture.recycle();
		}
		picture = null;
	}
}
