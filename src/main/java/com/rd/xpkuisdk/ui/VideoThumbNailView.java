package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.model.ClipFrame;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.SizeConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频分割缩略图条: the frames of one video in a strip, one frame per second or more (at most
 * 100), at a fixed number of pixels per millisecond. Splitting cuts it into clips, which can be
 * put in another order; each clip then shows its own part of the frames at its new place.
 * Times are milliseconds of the video's timeline (0 is its clip start).
 */
public class VideoThumbNailView extends View {

    /**
     * One piece of the video: the part [origStart, origEnd) of the video's timeline, now placed at
     * [timelineStart, timelineEnd) of the reordered strip.
     */
    public static final class TimelineClip {
        private final int origStart, origEnd;
        private int timelineStart;
        private final Rect screenBounds = new Rect();
        private final ArrayList<ClipFrame> frames = new ArrayList<ClipFrame>();
        private int sourceBase;

        TimelineClip(int origStart, int origEnd) {
            this.origStart = origStart;
            this.origEnd = origEnd;
        }

        public int getTimelineStart() {
            return timelineStart;
        }

        public int getTimelineEnd() {
            return timelineStart + getDuration();
        }

        public int getDuration() {
            return origEnd - origStart;
        }

        /** Where the clip lies on the strip, in pixels. */
        public Rect getScreenBounds() {
            return screenBounds;
        }

        /** The parts of the strip's frame pictures that show this clip, placed on the strip. */
        public ArrayList<ClipFrame> getFrames() {
            return frames;
        }

        /** The clip's start in the media, for VideoObject.setClipRange. */
        public int getClipStart() {
            return sourceBase + origStart;
        }

        public int getClipEnd() {
            return sourceBase + origEnd;
        }
    }

    private int duration;
    private int sourceBase;
    private int frameDuration = 1000;
    private double pixelsPerMs;
    private Bitmap[] frameBitmaps = new Bitmap[0];
    private EnhanceVideoEditor editor;
    private volatile int generation;
    private final ArrayList<TimelineClip> clips = new ArrayList<TimelineClip>();
    private TimelineClip selectedClip;
    private int dragIndex = -1;
    private final Paint paint = new Paint();

    public VideoThumbNailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Lays the strip out for the video the prepared editor plays; showFrames then draws its frames.
     *
     * @return {the strip's width, its height} in pixels
     */
    public final int[] buildThumbnails(EnhanceVideoEditor editor, VideoObject video) {
        reset();
        this.editor = editor;
        duration = Math.max(1, editor.getDuration());
        sourceBase = video.getClipStart();
        frameDuration = Math.max(1000, (duration + 99) / 100);
        int frameCount = (duration + frameDuration - 1) / frameDuration;
        frameBitmaps = new Bitmap[frameCount];
        pixelsPerMs = (double) SizeConfig.thumbWidth / frameDuration;
        return new int[]{getStripWidth(), SizeConfig.thumbHeight};
    }

    /**
     * Takes the frame pictures from the editor in the background, drawing each as it comes, then
     * releases the editor.
     */
    public final void showFrames() {
        final EnhanceVideoEditor source = editor;
        final Bitmap[] target = frameBitmaps;
        final int run = generation;
        final int length = duration;
        final int step = frameDuration;
        editor = null;
        if (source == null) {
            return;
        }
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < target.length && run == generation; i++) {
                    Bitmap bmp = Bitmap.createBitmap(SizeConfig.thumbWidth, SizeConfig.thumbHeight,
                            Bitmap.Config.ARGB_8888);
                    // Each frame shows the middle of its second.
                    if (source.getSnapshot(Math.min(length - 1, i * step + step / 2), bmp)) {
                        synchronized (target) {
                            if (run == generation) {
                                target[i] = bmp;
                                postInvalidate();
                            } else {
                                bmp.recycle();
                            }
                        }
                    } else {
                        bmp.recycle();
                    }
                }
                source.release();
            }
        });
    }

    public final Bitmap getFrameBitmap(int frameIndex) {
        return frameIndex >= 0 && frameIndex < frameBitmaps.length ? frameBitmaps[frameIndex] : null;
    }

    /**
     * The clips in strip order; none before the first split.
     */
    public final List<TimelineClip> getClips() {
        return clips;
    }

    /**
     * Cuts the clip at strip time ts in two; before any split, the whole video. A time on a clip's
     * edge cuts nothing.
     */
    public final void splitAt(int ts) {
        if (clips.isEmpty()) {
            clips.add(new TimelineClip(0, duration));
        }
        TimelineClip clip = clipAtPosition(ts);
        if (clip != null && clip.getTimelineStart() < ts && ts < clip.getTimelineEnd()) {
            int cut = clip.origStart + ts - clip.getTimelineStart();
            int index = clips.indexOf(clip);
            clips.set(index, new TimelineClip(clip.origStart, cut));
            clips.add(index + 1, new TimelineClip(cut, clip.origEnd));
        }
        layoutClips();
    }

    public final TimelineClip clipAtScroll(int scrollX) {
        for (TimelineClip clip : clips) {
            if (clip.screenBounds.left <= scrollX && scrollX < clip.screenBounds.right) {
                return clip;
            }
        }
        return null;
    }

    /**
     * @return the clip at strip time position (the last one at the very end), or null
     */
    public final TimelineClip clipAtPosition(int position) {
        for (int i = 0; i < clips.size(); i++) {
            TimelineClip clip = clips.get(i);
            if (clip.getTimelineStart() <= position
                    && (position < clip.getTimelineEnd() || (i == clips.size() - 1 && position == clip.getTimelineEnd()))) {
                return clip;
            }
        }
        return null;
    }

    /**
     * @return the x on the strip of strip time time, inside clip
     */
    public static int computeFrameX(int time, TimelineClip clip) {
        Rect bounds = clip.screenBounds;
        return bounds.left + (clip.getDuration() > 0
                ? (int) ((long) (time - clip.getTimelineStart()) * bounds.width() / clip.getDuration()) : 0);
    }

    public final TimelineClip getSelectedClip() {
        return selectedClip;
    }

    /**
     * The clip being dragged, drawn marked; null ends the drag with nothing moved.
     */
    public final void setSelectedClip(TimelineClip clip) {
        selectedClip = clip;
        dragIndex = clip == null ? -1 : clips.indexOf(clip);
        invalidate();
    }

    /**
     * Points the dragged clip at the place under strip x.
     */
    public final void dragSelectedClipTo(int x) {
        if (selectedClip != null) {
            TimelineClip under = clipAtScroll(Math.max(0, Math.min(getStripWidth() - 1, x)));
            if (under != null) {
                dragIndex = clips.indexOf(under);
            }
        }
    }

    /**
     * Drops clip (the dragged one) at the place it was pointed at, and lays the strip out again.
     */
    public final void updateClip(TimelineClip clip) {
        if (clips.remove(clip)) {
            clips.add(Math.max(0, Math.min(clips.size(), dragIndex)), clip);
        }
        selectedClip = null;
        dragIndex = -1;
        layoutClips();
    }

    /**
     * @return the strip, from 0 to its width and height
     */
    public final Rect getTotalBounds() {
        return new Rect(0, 0, getStripWidth(), SizeConfig.thumbHeight);
    }

    /**
     * @return the strip's length in milliseconds
     */
    public final double getScale() {
        return duration;
    }

    /**
     * Forgets the video: its clips, its frames, and a load still running.
     */
    public final void reset() {
        generation++;
        clips.clear();
        selectedClip = null;
        dragIndex = -1;
        synchronized (frameBitmaps) {
            for (Bitmap bmp : frameBitmaps) {
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
        frameBitmaps = new Bitmap[0];
        if (editor != null) {
            editor.release();
            editor = null;
        }
        invalidate();
    }

    private int getStripWidth() {
        return (int) Math.round(duration * pixelsPerMs);
    }

    /**
     * Places the clips one after another, and cuts each one's frames out of the frame pictures.
     */
    private void layoutClips() {
        int start = 0;
        for (TimelineClip clip : clips) {
            clip.sourceBase = sourceBase;
            clip.timelineStart = start;
            clip.screenBounds.set(xOf(start), 0, xOf(clip.getTimelineEnd()), SizeConfig.thumbHeight);
            clip.frames.clear();
            for (int i = clip.origStart / frameDuration; i * frameDuration < clip.origEnd; i++) {
                int from = Math.max(clip.origStart, i * frameDuration);
                int to = Math.min(clip.origEnd, (i + 1) * frameDuration);
                Rect src = new Rect(xOf(from - i * frameDuration), 0, xOf(to - i * frameDuration),
                        SizeConfig.thumbHeight);
                Rect dst = new Rect(xOf(start + from - clip.origStart), 0, xOf(start + to - clip.origStart),
                        SizeConfig.thumbHeight);
                ClipFrame frame = new ClipFrame(to - from, src, dst, false, false);
                frame.frameIndex = i;
                clip.frames.add(frame);
            }
            start = clip.getTimelineEnd();
        }
        invalidate();
    }

    private int xOf(int time) {
        return (int) Math.round(time * pixelsPerMs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (clips.isEmpty()) {
            for (int i = 0; i < frameBitmaps.length; i++) {
                drawFrame(canvas, i, null, new Rect(xOf(i * frameDuration), 0,
                        xOf(Math.min(duration, (i + 1) * frameDuration)), SizeConfig.thumbHeight));
            }
            return;
        }
        for (TimelineClip clip : clips) {
            for (ClipFrame frame : clip.frames) {
                drawFrame(canvas, frame.frameIndex, frame.srcRect, frame.dstRect);
            }
            paint.setColor(getResources().getColor(clip == selectedClip
                    ? ResourceIds.ColorIds.colorHighlight : ResourceIds.ColorIds.segmentBorder));
            paint.setStrokeWidth(clip == selectedClip ? 4 : 2);
            canvas.drawRect(clip.screenBounds, paint);
        }
    }

    private void drawFrame(Canvas canvas, int index, Rect src, Rect dst) {
        Bitmap bmp = getFrameBitmap(index);
        if (bmp != null && !bmp.isRecycled()) {
            canvas.drawBitmap(bmp, src, dst, null);
        }
    }
}
