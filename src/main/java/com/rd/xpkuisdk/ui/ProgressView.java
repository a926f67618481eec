/*
 * Holds duration and progress as ints and draws the track, the played part and the thumb scaled to
 * the padded width. A fixed slop, measured from the down position, separates a tap from a drag.
 * During a drag, progress follows the finger and setProgress is ignored; the listener sees
 * onDragStart, then onProgress for each move, then onDragEnd.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rd.xpkuisdk.ResourceIds;

/**
 * Playback bar: the played part of the duration and a thumb. A tap is reported as a click; while
 * dragging is enabled, a drag moves the thumb and reports each position.
 */
public class ProgressView extends View {

    public interface ProgressListener {
        void onDragStart();

        /**
         * @param progress the position under the finger, 0..duration
         */
        void onProgress(int progress);

        void onDragEnd();

        void onClick();
    }

    private int duration;
    private int progress;
    private boolean dragEnabled;
    private boolean dragging;
    private float downX;
    private ProgressListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A fixed pixel count, not scaled by screen density.
     */
    private final int touchSlop = 10;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public final void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public final void setDuration(int duration) {
        this.duration = Math.max(0, duration);
        // Reclamps the current progress, so 8000 under a new duration of 5000 becomes 5000; during
        // a drag, setProgress leaves it as it is.
        setProgress(progress);
    }

    public final void setProgress(int progress) {
        // While the finger holds the thumb, playback does not move it.
        if (!dragging) {
            this.progress = Math.max(0, Math.min(duration, progress));
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only after horizontal travel of more than 10 px, and only while
                // dragging is enabled.
                if (!dragging && dragEnabled && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    if (listener != null) {
                        listener.onDragStart();
                    }
                }
                if (dragging) {
                    // The move that crosses the slop already sets the first dragged position.
                    progress = positionAt(event.getX());
                    invalidate();
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends a drag but is never counted as a click.
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.onDragEnd();
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onClick();
                }
                return true;
            default:
                return true;
        }
    }

    private int positionAt(float x) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // With no room between the paddings, every position is 0.
        if (width <= 0) {
            return 0;
        }
        // With left padding 20 and a width of 200, x 120 gives ratio 0.5, so a duration of 60000
        // yields 30000. A finger past either end clamps to 0 or to duration.
        float ratio = Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / width));
        return Math.round(ratio * duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float cy = getHeight() / 2f;
        // A duration of 0 keeps the thumb at the left edge.
        float x = duration > 0 ? left + (right - left) * (float) progress / duration : left;
        // The track is at least 1 px on each side of the centre line.
        float half = Math.max(1f, getHeight() / 8f);
        paint.setColor(getResources().getColor(ResourceIds.ColorIds.colorNeutral));
        canvas.drawRect(left, cy - half, right, cy + half, paint);
        paint.setColor(getResources().getColor(ResourceIds.ColorIds.progressIndicator));
        canvas.drawRect(left, cy - half, x, cy + half, paint);
        canvas.drawCircle(x, cy, getHeight() / 3f, paint);
    }
}
