/*
 * Turns each filtered word from the timeline store into one PNG sticker image and one
 * SubtitleEffectsObject on the canvas, then hands the collected effects to a BitmapCallback.
 * renderWords decides for each word whether its earlier effects can be reused or whether a
 * WordBitmapTask must render it on BackgroundTask. Both paths mark the word's index in the
 * completed map and then call finishIfDone, which calls back only when no index is still pending.
 * The effects list, completed map and words list are shared between the calling thread and the
 * tasks, and the renderer's monitor guards them. The static lastX/lastY keep the previous call's
 * canvas size for every instance.
 */
package com.rd.xpkuisdk.render;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.manager.AppState;
import com.rd.xpkuisdk.TimelineStore;
import com.rd.xpkuisdk.model.FilterInfo;
import com.rd.xpkuisdk.model.StyleInfo;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.TextStickerView;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.StoragePaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class WordBitmapRenderer {
    /**
     * Effects gathered during the current renderWords pass; the list is cleared at the start of
     * the pass and this same list object is what the callback receives.
     */
    private ArrayList<SubtitleEffectsObject> effects = new ArrayList();
    private Context context;
    /**
     * Done flag for each index of the filtered list; finishIfDone reports nothing while any entry
     * is false.
     */
    private HashMap<Integer, Boolean> completed = new HashMap();
    /**
     * Words given to the constructor: used to look up each word's previous version by id, updated
     * by tasks, and written back to TimelineStore when a pass that rendered something finishes.
     */
    private ArrayList<WordInfo> words = new ArrayList();
    /**
     * Constructor size: turns a word's relative center into pixels and is passed to the sticker
     * view as its canvas, unlike the per-call size given to renderWords.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Canvas size of the previous renderWords call, shared by all instances; both start at 0, so a
     * first call with a nonzero size never reuses effects.
     */
    private static int lastX = 0;
    private static int lastY = 0;

    public WordBitmapRenderer(Context context, ArrayList<WordInfo> words, int width, int height) {
        this.context = context;
        this.words = words;
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    /**
     * Rebuilds effects for every filtered word at the given canvas size and reports them through
     * callback, either at once or later from the thread of the task that finishes last. An empty
     * filtered list gets an empty list back at once.
     */
    public final synchronized void renderWords(final int canvasWidth, final int canvasHeight, final BitmapCallback callback) {
        this.effects.clear();
        ArrayList wordsBefore = TimelineStore.getInstance().getFilteredWords();
        int size = wordsBefore.size();
        this.completed.clear();
        if (size == 0) {
            callback.onEffectsReady(this.effects);
        } else {
            // True only when this size equals the previous call's; e.g. a second call at 720x1280
            // gives true, while a switch to 1080x1920 sends every word to rendering.
            boolean positionChanged = lastX == canvasWidth && lastY == canvasHeight;
            lastX = canvasWidth;
            lastY = canvasHeight;
            boolean anyPending = false;

            for (int i = 0; i < size; i++) {
                // Each index is marked pending before any task starts, so finishIfDone cannot
                // report until the task for this index has set it.
                this.completed.put(i, false);
                final WordInfo wordInfo = (WordInfo) wordsBefore.get(i);
                int uuid = wordInfo.getId();
                WordInfo previous = null;

                // Finds the constructor-list word with the same id; previous stays null when there
                // is none, which makes the word render.
                for (WordInfo w : words) {
                    if (w.getId() == uuid) {
                        previous = w;
                        break;
                    }
                }

                // Same canvas size and an unchanged word: reuse the effects rendered before
                if (positionChanged && wordInfo.equals(previous) && !previous.isDirty()) {
                    this.effects.addAll(wordInfo.getSubtitleEffects());
                    anyPending = false;
                    this.completed.put(i, true);
                } else {
                    // The word's old effects are dropped before the task adds the newly rendered
                    // one.
                    wordInfo.clearSubtitleEffects();
                    final int index = i;
                    final int finalCanvasWidth = canvasWidth;
                    final int finalCanvasHeight = canvasHeight;
                    final BitmapCallback finalCallback = callback;
                    // The task takes this renderer's monitor, which this synchronized method
                    // holds, so its bookkeeping waits until renderWords returns.
                    BackgroundTask.execute(new WordBitmapTask(index, wordInfo, finalCanvasWidth, finalCanvasHeight, finalCallback));
                    anyPending = true;
                }
            }

            // Reports here only when every word was reused; otherwise a finishing task calls
            // finishIfDone later.
            this.finishIfDone(callback, anyPending);
        }
    }

    /**
     * Runs with the monitor held, from renderWords and from each task. When all completed flags
     * are true it stores words back in TimelineStore if asked to, then passes effects to the
     * callback; otherwise it returns without doing anything.
     */
    private void finishIfDone(BitmapCallback callback, boolean shouldUpdate) {
        boolean allDone = true;

        for (Map.Entry<Integer, Boolean> entry : this.completed.entrySet()) {
            if (!entry.getValue()) {
                allDone = false;
                break;
            }
        }

        if (allDone) {
            if (shouldUpdate) {
                TimelineStore.getInstance().setWords(this.words);
            }

            callback.onEffectsReady(this.effects);
        }
    }

    /**
     * Renders one word to a PNG on a background thread, sizes and places it by scaling the word's
     * relative fields by the per-call canvas size, and records the resulting effect.
     */
    private final class WordBitmapTask implements Runnable {
        private TextStickerView renderer;
        private int index;
        private WordInfo word;
        private int scaleX;
        private int scaleY;
        private SubtitleEffectsObject effect;
        private BitmapCallback callback;

        public WordBitmapTask(int index, WordInfo word, int scaleX, int scaleY, BitmapCallback callback) {
            this.index = index;
            this.word = word;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.callback = callback;
        }

        @Override
        public final void run() {
            // The center is stored as a fraction of the constructor canvas; e.g. 0.5 on a 720-wide
            // canvas gives x 360.
            int canvasWidth = (int) (this.word.getCenter()[0] * WordBitmapRenderer.this.canvasWidth);
            int canvasHeight = (int) (this.word.getCenter()[1] * WordBitmapRenderer.this.canvasHeight);
            AppState.getInstance();
            StyleInfo styleInfo = AppState.getStyle(this.word.getStyleId());
            FilterInfo filterInfo = styleInfo.getFilterInfo();
            String imagePath = null;
            // Only the style's first frame picture serves as the sticker background; a style with
            // no frames renders with a null image path.
            if (styleInfo.frames.size() > 0) {
                imagePath = styleInfo.frames.valueAt(0).picture;
            }

            // Empty text falls back to the filter's hint, and text color -1 falls back to the
            // filter's default color.
            this.renderer = new TextStickerView(WordBitmapRenderer.this.context,
                    this.word.getRotation(),
                    TextUtils.isEmpty(this.word.getText()) ? filterInfo.getHint() : this.word.getText(),
                    this.word.getTextColor() == -1 ? filterInfo.getTextDefaultColor() : this.word.getTextColor(),
                    this.word.getFontPath(), this.word.getScale(),
                    new Point(WordBitmapRenderer.this.canvasWidth, WordBitmapRenderer.this.canvasHeight),
                    new Point(canvasWidth, canvasHeight),
                    this.word.getTextSize(), this.word.getStrokeColor(),
                    styleInfo, imagePath);
            // The file name depends only on the index, so each pass overwrites the image that the
            // pass before wrote for the same index.
            imagePath = StoragePaths.getTempPath("word_" + this.index, "png");
            this.renderer.save(imagePath);
            this.word.setImagePath(imagePath);
            this.renderer.release();
            // A dirty word is always resized from its relative size; a clean one is resized only
            // in a dimension that still holds 100. E.g. posX 0.25 on a 720 canvas gives width 180.
            if (this.word.isDirty()) {
                this.word.setViewWidth((int) (this.word.getPosX() * this.scaleX));
                this.word.setViewHeight((int) (this.word.getPosY() * this.scaleY));
            } else {
                if (this.word.getViewWidth() == 100) {
                    this.word.setViewWidth((int) (this.word.getPosX() * this.scaleX));
                }

                if (this.word.getViewHeight() == 100) {
                    this.word.setViewHeight((int) (this.word.getPosY() * this.scaleY));
                }
            }

            // Fractions scaled by the canvas size give the pixel rectangle; e.g. left 0.1 on a 720
            // canvas gives 72.
            int left = (int) (this.word.getLeft() * this.scaleX);
            int top = (int) (this.word.getTop() * this.scaleY);
            this.effect = new SubtitleEffectsObject(this.word.getImagePath(),
                    this.word.getViewWidth(), this.word.getViewHeight());
            this.effect.setTimeline((int) this.word.getClipStart(),
                    (int) this.word.getClipEnd());
            this.effect.setRangeOffsets(100, 100);
            Rect childRect = new Rect(left, top, left + this.word.getViewWidth(), top + this.word.getViewHeight());
            this.effect.setRectsWithSize(childRect, childRect, this.scaleX, this.scaleY);
            synchronized (WordBitmapRenderer.this) {
                WordBitmapRenderer.this.effects.add(this.effect);
                this.word.addSubtitleEffect(this.effect);
                // Replaces the constructor-list word with the same id, or appends the word if none matches.
                int pos = -1;
                for (int i = 0; i < WordBitmapRenderer.this.words.size(); i++) {
                    if (WordBitmapRenderer.this.words.get(i).getId() == this.word.getId()) {
                        pos = i;
                        break;
                    }
                }
                if (pos >= 0) {
                    WordBitmapRenderer.this.words.set(pos, this.word);
                } else {
                    WordBitmapRenderer.this.words.add(this.word);
                }

                // Setting the flag and checking all flags inside one locked block means the
                // callback comes from whichever task completes the last pending index.
                WordBitmapRenderer.this.completed.put(this.index, true);
                WordBitmapRenderer.this.finishIfDone(this.callback, true);
            }
        }
    }
}
