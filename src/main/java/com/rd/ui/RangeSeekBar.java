/*
 * Range picker drawn on a single track. minRatio and maxRatio hold the two thumbs as shares 0..1
 * of the track; xOf maps them to pixels, ratioAt maps pixels back, and valueOf turns them into
 * values of the bar's number type. Touches move a thumb or toggle playback. Playback is a Runnable
 * that reposts itself every TICK ms, advancing progressRatio by elapsed time times progressStep
 * until it meets maxRatio. The running flag, lastTick and the posted ticker change together in
 * startProgress and pauseProgress, and onDetachedFromWindow pauses so no tick stays posted.
 */
package com.rd.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 区间选择条: two thumbs pick a range of [min, max], and a play position runs from the range's
 * start while the piece plays. A tap between the thumbs starts or stops playing; letting go of a
 * moved thumb reports the new range.
 *
 * @param <T> the number type of the values (Long for milliseconds)
 */
@SuppressLint("ViewConstructor")
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeChangeListener {
        /** A thumb was let go: the new range, as values of the bar's type. */
        void onRangeChanged(Object minValue, Object maxValue);

        /** Playing starts from the range's start. */
        void onPlayStarted();

        /** Playing stopped, by a tap or at the range's end. */
        void onPlayPaused();
    }

    /**
     * Values of pressedThumb: no thumb, the start thumb, the end thumb.
     */
    private static final int NONE = 0, MIN = 1, MAX = 2;
    private static final long TICK = 100;

    private final T absoluteMin, absoluteMax;
    private final double absoluteMinValue, absoluteMaxValue;
    /**
     * Shares of the track from 0 to 1; the touch code keeps minRatio no greater than maxRatio.
     */
    private double minRatio = 0d, maxRatio = 1d, progressRatio = 0d;
    /** Share of the whole bar that a second of playing moves the play position. */
    private double progressStep;
    private boolean running;
    /**
     * Uptime in ms at the last advance, so each tick moves by the real elapsed time rather than by
     * TICK.
     */
    private long lastTick;
    private int pressedThumb = NONE;
    private float downX;
    /**
     * Set once the finger has gone past the touch slop from downX, and stays set until the next
     * down; this is what tells a drag from a tap.
     */
    private boolean moved;
    private final int touchSlop;
    private final float thumbRadius;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeChangeListener listener;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // With progressStep 0.1 and 100 ms since the last tick, the position moves 0.1 * 100 /
            // 1000 = 0.01 of the track.
            progressRatio += progressStep * (now - lastTick) / 1000d;
            lastTick = now;
            // Reaching the end clamps to maxRatio, stops without reposting and reports a pause.
            if (progressRatio >= maxRatio) {
                progressRatio = maxRatio;
                running = false;
                if (listener != null) {
                    listener.onPlayPaused();
                }
            } else {
                postDelayed(this, TICK);
            }
            invalidate();
        }
    };

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context, int color) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        absoluteMinValue = absoluteMin.doubleValue();
        absoluteMaxValue = absoluteMax.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(color);
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.WHITE);
        progressPaint.setColor(color);
        progressPaint.setStrokeWidth(2 * density);
        setFocusable(true);
    }

    public final void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * @param step the share of the whole bar (0..1) that one second of playing covers
     */
    public final void setProgressStep(double step) {
        progressStep = step;
    }

    /** Runs the play position on from where it is (from the range's start if outside it). */
    public final void startProgress() {
        // With minRatio 0.2 and maxRatio 0.6, a position of 0.6 or 0.1 restarts at 0.2, while a
        // position of 0.4 carries on.
        if (progressRatio < minRatio || progressRatio >= maxRatio) {
            progressRatio = minRatio;
        }
        if (!running) {
            running = true;
            lastTick = SystemClock.uptimeMillis();
            // Clearing any posted ticker first keeps only one chain of ticks alive.
            removeCallbacks(ticker);
            postDelayed(ticker, TICK);
        }
        invalidate();
    }

    /** Stops the play position where it is. */
    public final void pauseProgress() {
        running = false;
        removeCallbacks(ticker);
    }

    /**
     * @param rewind puts the play position back at the range's start
     */
    public final void stopProgress(boolean rewind) {
        pauseProgress();
        if (rewind) {
            progressRatio = minRatio;
        }
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T valueOf(double ratio) {
        // Linear in the ratio, then rounded for integral types: for Long bounds 0 and 10000, ratio
        // 0.25 gives 2500. Types not listed, such as Double, keep the double.
        double v = absoluteMinValue + ratio * (absoluteMaxValue - absoluteMinValue);
        Number n;
        if (absoluteMin instanceof Long) {
            n = Math.round(v);
        } else if (absoluteMin instanceof Integer) {
            n = (int) Math.round(v);
        } else if (absoluteMin instanceof Float) {
            n = (float) v;
        } else if (absoluteMin instanceof Short) {
            n = (short) Math.round(v);
        } else if (absoluteMin instanceof Byte) {
            n = (byte) Math.round(v);
        } else {
            n = v;
        }
        return (T) n;
    }

    private float xOf(double ratio) {
        // Thumb centres stay one radius in from each edge: with width 300 and radius 20, ratio 0.5
        // maps to 20 + 0.5 * 260 = 150.
        return (float) (thumbRadius + ratio * (getWidth() - 2 * thumbRadius));
    }

    private double ratioAt(float x) {
        float track = getWidth() - 2 * thumbRadius;
        // Inverse of xOf, clamped to 0..1, so a finger past either end pins the thumb there; a
        // track of zero or negative width gives 0.
        return track <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - thumbRadius) / track));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered width, or 200 px when unconstrained. The height is three thumb radii,
        // cut down to the offered size when there is a limit.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (thumbRadius * 3);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float left = xOf(minRatio), right = xOf(maxRatio);
        // Drawn bottom to top: the track, the selected span, the play line across the full height,
        // then the thumbs. A pressed thumb is drawn at alpha 160.
        canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, trackPaint);
        canvas.drawLine(left, cy, right, cy, rangePaint);
        float px = xOf(progressRatio);
        canvas.drawLine(px, 0, px, getHeight(), progressPaint);
        thumbPaint.setAlpha(pressedThumb == MIN ? 160 : 255);
        canvas.drawCircle(left, cy, thumbRadius, thumbPaint);
        thumbPaint.setAlpha(pressedThumb == MAX ? 160 : 255);
        canvas.drawCircle(right, cy, thumbRadius, thumbPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                moved = false;
                float toMin = Math.abs(x - xOf(minRatio)), toMax = Math.abs(x - xOf(maxRatio));
                // A press counts on a thumb only within two radii of its centre; elsewhere
                // pressedThumb is NONE and the gesture can only act as a tap.
                if (Math.min(toMin, toMax) <= thumbRadius * 2) {
                    // The nearer thumb; the end thumb when both sit together and the finger is right.
                    pressedThumb = toMin < toMax || (toMin == toMax && x < xOf(minRatio)) ? MIN : MAX;
                } else {
                    pressedThumb = NONE;
                }
                // Keeps a scrolling parent from taking over the gesture once it starts moving.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - downX) > touchSlop) {
                    moved = true;
                }
                if (moved && pressedThumb != NONE) {
                    double ratio = ratioAt(x);
                    if (pressedThumb == MIN) {
                        // Each thumb stops at the other, so the range can shrink to a point but
                        // never invert.
                        minRatio = Math.min(ratio, maxRatio);
                    } else {
                        maxRatio = Math.max(ratio, minRatio);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A finished drag rewinds and stops playback before reporting the new range.
                if (pressedThumb != NONE && moved) {
                    stopProgress(true);
                    if (listener != null) {
                        listener.onRangeChanged(valueOf(minRatio), valueOf(maxRatio));
                    }
                } else if (!moved && x >= xOf(minRatio) && x <= xOf(maxRatio)) {
                    // A tap inside the range plays it from the start, or stops it.
                    if (running) {
                        pauseProgress();
                        if (listener != null) {
                            listener.onPlayPaused();
                        }
                    } else {
                        progressRatio = minRatio;
                        startProgress();
                        if (listener != null) {
                            listener.onPlayStarted();
                        }
                    }
                }
                // Taps outside the range, and drags that started off a thumb, reach here without
                // any other effect.
                pressedThumb = NONE;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture reports nothing, though a thumb already dragged keeps its
                // new place.
                pressedThumb = NONE;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the posted ticker so nothing runs against a detached view.
        pauseProgress();
        super.onDetachedFromWindow();
    }
}
