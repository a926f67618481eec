/*
 * Keeps the handle as two fractions of the view height, clamps them in setRange, and scales them
 * to the current height when drawing. Dragging is relative: each move adds the finger's travel
 * since the previous event, so the handle never jumps to where the finger is.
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
 * A vertical bar beside the picture with a handle covering a part of its height, from start to end
 * (fractions 0..1). Dragging moves the handle up and down, keeping its length, and reports the new
 * fractions.
 */
public class HandLine extends View {

    public interface Listener {
        void onDragged(double rateStart, double rateEnd);

        void onPressed();
    }

    /**
     * Only end has an initializer; start defaults to 0, so the handle first covers the whole
     * height.
     */
    private double start, end = 1;
    private float lastY;
    private Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HandLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void setRange(double start, double end) {
        this.start = Math.max(0, Math.min(1, start));
        // end is clamped to at least start, so the range never inverts; setRange(0.8, 0.3) gives
        // start 0.8 and end 0.8.
        this.end = Math.max(this.start, Math.min(1, end));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (listener != null) {
                    listener.onPressed();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Skipped before layout, which avoids dividing by a zero height.
                if (getHeight() > 0) {
                    double length = end - start;
                    double shift = (event.getY() - lastY) / getHeight();
                    // The length stays fixed. With start 0.6, end 0.9 and a 200 px move on a 1000
                    // px view, the shift is 0.2 and start is clamped to min(0.7, 0.8) = 0.7, so
                    // end becomes 1.0.
                    start = Math.max(0, Math.min(1 - length, start + shift));
                    end = start + length;
                    // lastY advances even when the handle is clamped, so reversing direction moves
                    // it again at once.
                    lastY = event.getY();
                    invalidate();
                    if (listener != null) {
                        listener.onDragged(start, end);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        paint.setColor(getResources().getColor(ResourceIds.ColorIds.colorNeutral));
        canvas.drawRect(cx - 2, 0, cx + 2, getHeight(), paint);
        paint.setColor(getResources().getColor(ResourceIds.ColorIds.progressIndicator));
        // The handle spans the full width, over the thin neutral line.
        canvas.drawRect(0, (float) (start * getHeight()), getWidth(), (float) (end * getHeight()), paint);
    }
}
