/*
 * Renders each filtered extra word as a series of timed PNG frames taken from its style's
 * animation and hands RenderCallback one TrackModel per word. renderWords reuses earlier effects
 * for unchanged words when the canvas size is unchanged, and it hands every other word to a
 * SplitTask on BackgroundTask. Each task places frames on the timeline according to the style's
 * time ranges, then adds its track under the renderer's monitor and calls finishIfDone, which
 * reports only when no completed flag is false. Word sizes and positions are relative and are
 * scaled by the per-call canvas size, while word centers use the constructor size.
 */
package com.rd.xpkuisdk.render;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.manager.LayoutRegistry;
import com.rd.xpkuisdk.TimelineStore;
import com.rd.xpkuisdk.model.FilterInfo;
import com.rd.xpkuisdk.model.IntRange;
import com.rd.xpkuisdk.model.StyleInfo;
import com.rd.xpkuisdk.model.TimedPicture;
import com.rd.xpkuisdk.model.TrackModel;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.TextStickerView;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class WordEffectRenderer {
    private Context context;
    /**
     * The 1024x1024 default is replaced by the constructor's size before it is ever read.
     */
    private int canvasWidth = 1024;
    private int canvasHeight = 1024;
    /**
     * Done flag for each index of the filtered list; renderWords sets indexes 0 to size-1 to false
     * as it walks the list.
     */
    private HashMap<Integer, Boolean> completed = new HashMap();
    private ArrayList<WordInfo> words = new ArrayList();
    /**
     * One TrackModel per word, cleared at the start of each pass; reused words are added in list
     * order, rendered words in the order their tasks finish, and the callback gets this same list.
     */
    private ArrayList<TrackModel> results = new ArrayList();
    /**
     * Canvas size of the previous renderWords call, shared by all instances; starting at 0 means a
     * first call with a real size renders every word.
     */
    private static int lastX = 0;
    private static int lastY = 0;

    public WordEffectRenderer(Context context, ArrayList<WordInfo> words, int width, int height) {
        this.context = context;
        this.words = words;
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    /**
     * Rebuilds one track for every filtered extra word at the given canvas size and reports the
     * tracks through callback, either at once or from the thread of the last task to finish. An
     * empty filtered list gets an empty list back at once.
     */
    public final synchronized void renderWords(final int canvasWidth, final int canvasHeight, final RenderCallback callback) {
        this.results.clear();
        ArrayList wordsBefore = TimelineStore.getInstance().getFilteredExtraWords();
        int size = wordsBefore.size();
        if (size == 0) {
            callback.onTracksReady(this.results);
        } else {
            // True only when this size equals the previous call's; e.g. a repeated 720x1280 call
            // gives true, while any new size renders every word again.
            boolean positionChanged = lastX == canvasWidth && lastY == canvasHeight;
            lastX = canvasWidth;
            lastY = canvasHeight;
            boolean anyPending = false;

            for (int i = 0; i < size; i++) {
                this.completed.put(i, false);
                final WordInfo wordInfo = (WordInfo) wordsBefore.get(i);
                int uuid = wordInfo.getId();
                WordInfo previous = null;

                for (WordInfo w : words) {
                    if (w.getId() == uuid) {
                        previous = w;
                        break;
                    }
                }

                // Same canvas size and an unchanged word: reuse the effects rendered before
                if (positionChanged && wordInfo.equals(previous) && !previous.isDirty()) {
                    // A reused word still gets a new TrackModel spanning its clip, filled with the
                    // effects stored on the word.
                    TrackModel item = new TrackModel((int) wordInfo.getClipStart(), (int) wordInfo.getClipEnd());
                    item.addEffects(wordInfo.getSubtitleEffects());
                    this.results.add(item);
                    this.completed.put(i, true);
                    anyPending = false;
                } else {
                    wordInfo.clearSubtitleEffects();
                    final int index = i;
                    // The task needs this renderer's monitor for its final step, and this
                    // synchronized method holds it, so no task can record a result before
                    // renderWords returns.
                    BackgroundTask.execute(new SplitTask(index, wordInfo, canvasWidth, canvasHeight, callback));
                    anyPending = true;
                }
            }

            // Reports here only when every word was reused; otherwise a finishing task calls
            // finishIfDone later.
            finishIfDone(callback, anyPending);
        }
    }

    /**
     * Runs with the monitor held. When no completed flag is false it writes words back to
     * TimelineStore if asked to, then passes results to the callback; otherwise it returns without
     * doing anything.
     */
    private void finishIfDone(final RenderCallback callback, final boolean shouldUpdate) {
        boolean allDone = true;

        for (Map.Entry<Integer, Boolean> entry : this.completed.entrySet()) {
            if (!entry.getValue()) {
                allDone = false;
                break;
            }
        }

        if (allDone) {
            if (shouldUpdate) {
                TimelineStore.getInstance().setExtraWords(this.words);
            }

            callback.onTracksReady(this.results);
        }
    }

    /**
     * Renders one word's animation frames to PNG files and turns each frame into effects on
     * consecutive timeline slots, all collected in resultItem.
     */
    private final class SplitTask implements Runnable {
        private TextStickerView renderer;
        private int index;
        private WordInfo word;
        private int scaleX;
        private int scaleY;
        private TrackModel resultItem;
        private SubtitleEffectsObject effect;
        private RenderCallback callback;
        /**
         * Slot length in the frames' time unit; run replaces 100 with the gap between the style's
         * first two frame times.
         */
        private int stepWidth = 100;

        public SplitTask(int index, WordInfo word, int scaleX, int scaleY, RenderCallback callback) {
            this.index = index;
            this.word = word;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.callback = callback;
            // The track spans the word's clip, with both ends truncated to int.
            this.resultItem = new TrackModel((int) this.word.getClipStart(),
                    (int) this.word.getClipEnd());
        }

        @Override
        public final void run() {
            // The center is stored as a fraction of the constructor canvas; e.g. 0.5 on 720 gives
            // 360.
            int canvasWidth = (int) (this.word.getCenter()[0] * WordEffectRenderer.this.canvasWidth);
            int canvasHeight = (int) (this.word.getCenter()[1] * WordEffectRenderer.this.canvasHeight);
            // A dirty word is always resized from its relative size; a clean one only in a
            // dimension still at 100. E.g. posX 0.25 with scaleX 720 gives 180.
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

            int left = (int) (this.word.getLeft() * this.scaleX);
            int top = (int) (this.word.getTop() * this.scaleY);
            LayoutRegistry.getInstance();
            StyleInfo styleInfo = LayoutRegistry.getStyle(this.word.getStyleId());
            Rect childRect = new Rect(left, top, left + this.word.getViewWidth(), top + this.word.getViewHeight());
            FilterInfo filterInfo = styleInfo.getFilterInfo();
            // Every slot below is this long; e.g. frame times 0 and 100 give a step of 100.
            this.stepWidth = styleInfo.frames.valueAt(1).time - styleInfo.frames.valueAt(0).time;
            int wordDuration = (int) (this.word.getClipEnd()
                    - this.word.getClipStart());
            // Two or three time ranges select the opening/loop/closing layout; any other count
            // repeats the whole animation.
            int timeCount = styleInfo.timeList.size();
            if (timeCount != 2 && timeCount != 3) {
                // No time ranges: repeat all frames over the whole duration
                int loopCount = (int) Math.ceil((double) wordDuration
                                / (double) styleInfo.duration);
                int framesCount = styleInfo.frames.size();

                for (int frameIndex = 0; frameIndex < framesCount; frameIndex++) {
                    TimedPicture timedPicture = styleInfo.frames
                            .valueAt(frameIndex);
                    if (null != timedPicture) {
                        this.renderer = new TextStickerView(WordEffectRenderer.this.context, this.word.getRotation(),
                                TextUtils.isEmpty(this.word.getText()) ? filterInfo.getHint() : this.word.getText(),
                                this.word.getTextColor() == -1 ? filterInfo.getTextDefaultColor() : this.word.getTextColor(),
                                this.word.getFontPath(), this.word.getScale(),
                                new Point(WordEffectRenderer.this.canvasWidth, WordEffectRenderer.this.canvasHeight),
                                new Point(canvasWidth, canvasHeight),
                                this.word.getTextSize(), this.word.getStrokeColor(),
                                styleInfo, timedPicture.picture);
                        // Each frame of each word index gets its own file name.
                        String imagePath = StoragePaths.getTempPath("word_" + this.index + "j_" + frameIndex, "png");
                        this.renderer.save(imagePath);
                        this.renderer.release();
                        // Frames whose image file does not exist are skipped.
                        if ((new File(imagePath)).exists()) {
                            for (int loopIndex = 0; loopIndex < loopCount; loopIndex++) {
                                this.effect = new SubtitleEffectsObject(imagePath,
                                        this.word.getViewWidth(), this.word.getViewHeight());
                                // A slot starts at clip start + step*frame + duration*loop; e.g.
                                // start 0, step 100, duration 1000, frame 2, loop 1 gives 1200.
                                // Slots starting at or after the clip end are dropped.
                                int startTime = (int) this.word.getClipStart() + this.stepWidth * frameIndex + styleInfo.duration * loopIndex;
                                if (startTime < this.word.getClipEnd()) {
                                    int endTime = startTime + this.stepWidth;
                                    this.effect.setTimeline(startTime, endTime);
                                    this.effect.setRectsWithSize(childRect, childRect, this.scaleX, this.scaleY);
                                    this.word.addSubtitleEffect(this.effect);
                                    this.resultItem.addEffect(this.effect);
                                }
                            }
                        }
                    }
                }
            } else {
                // First range plays once, the second one loops, an optional third one closes
                IntRange firstRange = styleInfo.timeList.get(0);
                // Number of opening frames; e.g. range length 600 with step 100 gives indexes 0 to
                // 5.
                int frames = firstRange.length() / this.stepWidth;

                int row;
                int timePoint;
                int endTime;
                for (row = 0; row < frames; row++) {
                    final TimedPicture timedPicture = styleInfo.frames.valueAt(row);
                    if (null != timedPicture) {
                        this.renderer = new TextStickerView(WordEffectRenderer.this.context, this.word.getRotation(),
                                TextUtils.isEmpty(this.word.getText()) ? filterInfo.getHint() : this.word.getText(),
                                this.word.getTextColor() == -1 ? filterInfo.getTextDefaultColor() : this.word.getTextColor(),
                                this.word.getFontPath(), this.word.getScale(),
                                new Point(WordEffectRenderer.this.canvasWidth, WordEffectRenderer.this.canvasHeight),
                                new Point(canvasWidth, canvasHeight),
                                this.word.getTextSize(), this.word.getStrokeColor(),
                                styleInfo, timedPicture.picture);
                        String imagePathWord = StoragePaths.getTempPath("word_" + this.index + "j_"
                                        + firstRange.getStart(), "png");
                        this.renderer.save(imagePathWord);
                        this.renderer.release();
                        if ((new File(imagePathWord)).exists()) {
                            this.effect = new SubtitleEffectsObject(imagePathWord,
                                    this.word.getViewWidth(), this.word.getViewHeight());
                            // Opening frames play once from the clip start; e.g. row 3 starts at
                            // start+300.
                            timePoint = (int) this.word.getClipStart() + this.stepWidth * row;
                            if (timePoint < this.word.getClipEnd()) {
                                endTime = timePoint + this.stepWidth;
                                this.effect.setTimeline(timePoint, endTime);
                                this.effect.setRectsWithSize(childRect, childRect, this.scaleX, this.scaleY);
                                this.word.addSubtitleEffect(this.effect);
                                this.resultItem.addEffect(this.effect);
                            }
                        }
                    }
                }

                // row now holds the time the opening range ends; e.g. start 0 and length 600 give
                // 600. If that time reaches the clip end, nothing more is placed.
                row = (int) (this.word.getClipStart() + firstRange.length());
                IntRange u2;
                int u3;
                int k;
                int totalFrames2;
                if (row < this.word.getClipEnd()) {
                    if (timeCount == 2) {
                        int firstStartTime;
                        // Time left after the opening range; e.g. end 1500 and opening end 600
                        // leave 900.
                        u3 = (int) (this.word.getClipEnd() - row);
                        u2 = styleInfo.timeList.get(1);
                        // First frame index of the loop range; e.g. a range starting at 600 with
                        // step 100 gives index 6.
                        k = u2.getStart() / this.stepWidth;
                        firstStartTime = u2.length();
                        // Repeats needed to fill the rest; e.g. 900 left with a 400-long loop
                        // gives ceil(2.25) = 3.
                        totalFrames2 = (int) Math.ceil((double) u3
                                        / (double) firstStartTime);
                        // Exclusive end index of the loop frames; e.g. 6 + 400/100 = 10.
                        frames = k + firstStartTime / this.stepWidth;

                        for (int frameIndex = k; frameIndex < frames; frameIndex++) {
                            timePoint = frameIndex - k;
                            TimedPicture timedPicture1 = styleInfo.frames
                                    .valueAt(frameIndex);
                            if (timedPicture1 != null) {
                                this.renderer = new TextStickerView(WordEffectRenderer.this.context, this.word.getRotation(),
                                        TextUtils.isEmpty(this.word.getText()) ? filterInfo.getHint() : this.word.getText(),
                                        this.word.getTextColor() == -1 ? filterInfo.getTextDefaultColor() : this.word.getTextColor(),
                                        this.word.getFontPath(), this.word.getScale(),
                                        new Point(WordEffectRenderer.this.canvasWidth, WordEffectRenderer.this.canvasHeight),
                                        new Point(canvasWidth, canvasHeight),
                                        this.word.getTextSize(), this.word.getStrokeColor(),
                                        styleInfo, timedPicture1.picture);
                                String imagePathName81 = StoragePaths.getTempPath("word_" + this.index + "j_" + frameIndex + "begin_" + u2.getStart(), "png");
                                this.renderer.save(imagePathName81);
                                this.renderer.release();
                                if ((new File(imagePathName81)).exists()) {

                                    for (int loopIndex = 0; loopIndex < totalFrames2; loopIndex++) {
                                        this.effect = new SubtitleEffectsObject(imagePathName81,
                                                this.word.getViewWidth(), this.word.getViewHeight());
                                        // Here endTime is a slot start: opening end + offset*step
                                        // + loopLength*repeat; e.g. 600 + 2*100 + 400*1 = 1200.
                                        // Slots at or past the clip end are dropped, so the last
                                        // repeat can be cut short.
                                        endTime = row + timePoint * this.stepWidth + firstStartTime * loopIndex;
                                        if (endTime < this.word.getClipEnd()) {
                                            int frameEnd = endTime + this.stepWidth;
                                            this.effect.setTimeline(endTime, frameEnd);
                                            this.effect.setRectsWithSize(childRect, childRect, this.scaleX, this.scaleY);
                                            this.word.addSubtitleEffect(this.effect);
                                            this.resultItem.addEffect(this.effect);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (timeCount == 3) {
                        IntRange u4 = styleInfo.timeList.get(2);
                        int lastLength = u4.length();
                        double curPos = this.word.getClipEnd();
                        // This branch runs when the closing range fits in the time left after
                        // the opening range.
                        if (lastLength <= curPos - (double) row) {
                            // Frame index bounds of the closing range, end exclusive; e.g. range
                            // 1000 to 1300 with step 100 gives 10 to 12.
                            k = u4.getStart() / this.stepWidth;
                            int k6 = u4.getEnd() / this.stepWidth;
                            // The closing frames are anchored to the clip end; e.g. end 2000 with
                            // length 300 starts them at 1700.
                            int tailStart = (int) (this.word.getClipEnd() - (double) u4.length());

                            int totalFrames3;
                            TimedPicture timedPicture2;
                            int endTime1;
                            for(totalFrames3 = k; totalFrames3 < k6; ++totalFrames3) {
                                timedPicture2 = styleInfo.frames.valueAt(totalFrames3);
                                if (timedPicture2 != null) {
                                    this.renderer = new TextStickerView(WordEffectRenderer.this.context, this.word.getRotation(),
                                            TextUtils.isEmpty(this.word.getText()) ? filterInfo.getHint() : this.word.getText(),
                                            this.word.getTextColor() == -1 ? filterInfo.getTextDefaultColor() : this.word.getTextColor(),
                                            this.word.getFontPath(), this.word.getScale(),
                                            new Point(WordEffectRenderer.this.canvasWidth, WordEffectRenderer.this.canvasHeight),
                                            new Point(canvasWidth, canvasHeight),
                                            this.word.getTextSize(), this.word.getStrokeColor(),
                                            styleInfo, timedPicture2.picture);
                                    String imagePathName82 = StoragePaths.getTempPath("word_"
                                                    + this.index + "j_" + totalFrames3
                                                    + "begin_" + firstRange.getStart(), "png");
                                    this.renderer.save(imagePathName82);
                                    this.renderer.release();
                                    if ((new File(imagePathName82)).exists()) {
                                        this.effect = new SubtitleEffectsObject(imagePathName82,
                                                this.word.getViewWidth(), this.word.getViewHeight());
                                        // Slot start for a closing frame; e.g. frame 11 with k 10
                                        // gives 1700 + 100 = 1800.
                                        endTime1 = tailStart + this.stepWidth * (totalFrames3 - k);
                                        if (endTime1 < this.word.getClipEnd()) {
                                            int endTime2 = endTime1 + this.stepWidth;
                                            this.effect.setTimeline(endTime1, endTime2);
                                            this.effect.setRectsWithSize(childRect, childRect, this.scaleX, this.scaleY);
                                            this.word.addSubtitleEffect(this.effect);
                                            this.resultItem.addEffect(this.effect);
                                        }
                                    }
                                }
                            }

                            // The loop range fills the gap between the opening end (row) and the
                            // start of the closing frames.
                            totalFrames3 = (int) (this.word.getClipEnd() - (double) u4.length());
                            u2 = styleInfo.timeList.get(1);
                            k6 = u2.length();
                            endTime1 = u2.getStart() / this.stepWidth;
                            // Repeats needed to fill that gap; e.g. 1700 - 600 = 1100 with a
                            // 400-long loop gives ceil(2.75) = 3.
                            frames = (int) Math.ceil((double) (totalFrames3 - row) / (double) k6);
                            // Number of frames in one loop pass; e.g. 400 / 100 = 4.
                            totalFrames2 = k6 / this.stepWidth;

                            for (int frameIndex = endTime1; frameIndex < endTime1 + totalFrames2; frameIndex++) {
                                TimedPicture timedPicture3 = styleInfo.frames
                                        .valueAt(frameIndex);
                                if (timedPicture3 != null) {
                                    this.renderer = new TextStickerView(WordEffectRenderer.this.context, this.word.getRotation(),
                                            TextUtils.isEmpty(this.word.getText()) ? filterInfo.getHint() : this.word.getText(),
                                            this.word.getTextColor() == -1 ? filterInfo.getTextDefaultColor() : this.word.getTextColor(),
                                            this.word.getFontPath(), this.word.getScale(),
                                            new Point(WordEffectRenderer.this.canvasWidth, WordEffectRenderer.this.canvasHeight),
                                            new Point(canvasWidth, canvasHeight),
                                            this.word.getTextSize(), this.word.getStrokeColor(),
                                            styleInfo, timedPicture3.picture);

                                    String imagePathName83 = StoragePaths.getTempPath("word_"
                                                    + this.index + "j_" + frameIndex
                                                    + "begin_" + u2.getStart(), "png");
                                    this.renderer.save(imagePathName83);
                                    this.renderer.release();
                                    if ((new File(imagePathName83)).exists()) {
                                        for (int loopIndex = 0; loopIndex < frames; loopIndex++) {
                                            this.effect = new SubtitleEffectsObject(imagePathName83,
                                                    this.word.getViewWidth(), this.word.getViewHeight());
                                            // Slot start for a loop frame; the check below cuts at
                                            // the closing start instead of the clip end, so loop
                                            // slots never begin inside the closing frames. E.g.
                                            // offset 1, repeat 2: 600 + 100 + 800 = 1500 < 1700,
                                            // kept.
                                            timePoint = row + (frameIndex - endTime1) * this.stepWidth
                                                    + k6 * loopIndex;
                                            if (timePoint < totalFrames3) {
                                                endTime = timePoint + this.stepWidth;
                                                this.effect.setTimeline(timePoint, endTime);
                                                this.effect.setRectsWithSize(childRect, childRect, this.scaleX, this.scaleY);
                                                this.word.addSubtitleEffect(this.effect);
                                                this.resultItem.addEffect(this.effect);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Otherwise frames from the closing range's first index onward are
                            // laid out one step apart from the opening end. The loop covers as many
                            // frames as there are steps left after the opening range, e.g. start 0,
                            // opening 600 and end 1500 give 9.
                            k = (int) (this.word.getClipStart() + (double) firstRange.length());
                            // row is now the frame index where the closing range begins.
                            row = u4.getStart() / this.stepWidth;
                            totalFrames2 = (int) ((this.word.getClipEnd() - (double) k) / (double) this.stepWidth);
                            frames = styleInfo.frames.size();

                            for (int frameIndex = row; frameIndex < row + totalFrames2; frameIndex++) {
                                // Indexes past the style's last frame are skipped, so fewer frames
                                // than the count can appear.
                                if (frameIndex < frames) {
                                    TimedPicture timedPicture4 = styleInfo.frames
                                            .valueAt(frameIndex);
                                    if (null != timedPicture4) {
                                        this.renderer = new TextStickerView(WordEffectRenderer.this.context, this.word.getRotation(),
                                                TextUtils.isEmpty(this.word.getText()) ? filterInfo.getHint() : this.word.getText(),
                                                this.word.getTextColor() == -1 ? filterInfo.getTextDefaultColor() : this.word.getTextColor(),
                                                this.word.getFontPath(), this.word.getScale(),
                                                new Point(WordEffectRenderer.this.canvasWidth, WordEffectRenderer.this.canvasHeight),
                                                new Point(canvasWidth, canvasHeight),
                                                this.word.getTextSize(), this.word.getStrokeColor(),
                                                styleInfo, timedPicture4.picture);
                                        String imagePathName84 = StoragePaths.getTempPath("word_" + this.index + "j_" + frameIndex + "begin_" + firstRange.getStart(), "png");
                                        this.renderer.save(imagePathName84);
                                        this.renderer.release();
                                        if ((new File(imagePathName84)).exists()) {
                                            this.effect = new SubtitleEffectsObject(imagePathName84, this.word.getViewWidth(), this.word.getViewHeight());
                                            // Slot start for this frame: opening end + step*(frame
                                            // - first closing index); e.g. 600 + 100*2 = 800.
                                            endTime = k + this.stepWidth * (frameIndex - row);
                                            if (endTime < this.word.getClipEnd()) {
                                                int endTime3 = endTime + this.stepWidth;
                                                this.effect.setTimeline(endTime, endTime3);
                                                this.effect.setRectsWithSize(childRect, childRect, this.scaleX, this.scaleY);
                                                this.word.addSubtitleEffect(this.effect);
                                                this.resultItem.addEffect(this.effect);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The shared results, words and flags are touched only under this monitor, the same
            // one renderWords holds.
            synchronized (WordEffectRenderer.this) {
                WordEffectRenderer.this.results.add(this.resultItem);

                // Replaces the constructor-list word with the same id, or appends the word if none
                // matches: index is the word's position in the filtered store list, not in words.
                int pos = -1;
                for (int i = 0; i < WordEffectRenderer.this.words.size(); i++) {
                    if (WordEffectRenderer.this.words.get(i).getId() == this.word.getId()) {
                        pos = i;
                        break;
                    }
                }
                if (pos >= 0) {
                    WordEffectRenderer.this.words.set(pos, this.word);
                } else {
                    WordEffectRenderer.this.words.add(this.word);
                }
                // Setting the flag and checking all flags in one locked block means the callback
                // comes from whichever task completes the last pending index.
                WordEffectRenderer.this.completed.put(this.index, true);
                WordEffectRenderer.this.finishIfDone(this.callback, true);
            }
        }
    }
}
