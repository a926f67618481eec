package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.ui.extrangseekbar.RangSeekBarBase;

/**
 * 区间滑块: picks a range [min, max] inside the absolute range with two thumbs, and shows a
 * play position inside it that runs on its own clock once started (one value unit per
 * millisecond, so values are milliseconds) and stops at the range's end.
 *
 * @param <T> the value type; ExpRangeSeekBarBaidu is the one for Long
 */
public abstract class RangeSeekBarBaidu<T extends Number> extends RangSeekBarBase {

    public interface RangeChangeListener<T> {
        /** A range thumb moved. */
        void onRangeChanged(T min, T max);

        /** The play position was let go at value: play from there. */
        void onPlayRequested(long value);

        /** A range thumb was grabbed: pause at the range's start, value. */
        void onPauseRequested(long value);

        /** The play position was grabbed. */
        void onStartTracking();
    }

    public interface RangeStopListener {
        /** The running play position reached the range's end. */
        void onRangeStop();
    }

    private static final int NONE = 0, MIN = 1, MAX = 2, PROGRESS = 3;
    private static final int TICK = 50;

    private long absoluteMin, absoluteMax;
    private long selectedMin, selectedMax;
    private long progress;
    private boolean running;
    private long lastTick;
    private boolean released;
    private int pressed = NONE;
    private RangeChangeListener<T> rangeListener;
    private RangeStopListener stopListener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable minThumb, maxThumb;
    private int thumbWidth;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            progress += now - lastTick;
            lastTick = now;
            if (progress >= selectedMax) {
                progress = selectedMax;
                running = false;
                if (stopListener != null) {
                    stopListener.onRangeStop();
                }
            } else {
                postDelayed(this, TICK);
            }
            invalidate();
        }
    };

    public RangeSeekBarBaidu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRangeStyle();
        initThumbImages();
        initTouchHandling();
    }

    /** The value of type T for v. */
    protected abstract T toValue(long v);

    /**
     * Sets the absolute range. When it differs from the one before, the selection becomes the
     * whole range and the play position its start.
     */
    public final void setRangeValues(T min, T max) {
        long newMin = min.longValue(), newMax = Math.max(min.longValue(), max.longValue());
        if (newMin != absoluteMin || newMax != absoluteMax) {
            absoluteMin = newMin;
            absoluteMax = newMax;
            resetValues();
        }
    }

    public final T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public final T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    /** Kept inside [absolute min, selected max]. */
    public final void setSelectedMinValue(T value) {
        selectedMin = clamp(value.longValue(), absoluteMin, selectedMax);
        progress = clamp(progress, selectedMin, selectedMax);
        invalidate();
    }

    /** Kept inside [selected min, absolute max]. */
    public final void setSelectedMaxValue(T value) {
        selectedMax = clamp(value.longValue(), selectedMin, absoluteMax);
        progress = clamp(progress, selectedMin, selectedMax);
        invalidate();
    }

    /** The selection becomes the whole range, the play position its start. */
    public final void resetValues() {
        selectedMin = absoluteMin;
        selectedMax = absoluteMax;
        progress = selectedMin;
        invalidate();
    }

    /** Brings the selection and the play position back inside the absolute range. */
    public final void updateRange() {
        selectedMin = clamp(selectedMin, absoluteMin, absoluteMax);
        selectedMax = clamp(selectedMax, selectedMin, absoluteMax);
        progress = clamp(progress, selectedMin, selectedMax);
        invalidate();
    }

    /** The play position, kept inside the selection. */
    public final void setProgress(T value) {
        progress = clamp(value.longValue(), selectedMin, selectedMax);
        invalidate();
    }

    public final void startProgress() {
        if (!running && !released) {
            running = true;
            lastTick = SystemClock.uptimeMillis();
            removeCallbacks(ticker);
            postDelayed(ticker, TICK);
        }
    }

    /** Stops the clock where it is. */
    public final void pauseProgress() {
        running = false;
        removeCallbacks(ticker);
    }

    /** Stops the clock and puts the play position back at the selection's start. */
    public final void stopProgress() {
        pauseProgress();
        progress = selectedMin;
        invalidate();
    }

    /** A released bar (its list row is gone) stops and takes no touches. */
    public final void setReleased(boolean released) {
        this.released = released;
        if (released) {
            pauseProgress();
        }
    }

    public final void setOnRangeChangeListener(RangeChangeListener<T> listener) {
        this.rangeListener = listener;
    }

    public final void setOnRangeStopListener(RangeStopListener listener) {
        this.stopListener = listener;
    }

    /** Colours of the track, the selection and the play position. */
    public final void initRangeStyle() {
        Resources res = getResources();
        trackPaint.setColor(res.getColor(ResourceIds.ColorIds.colorNeutral));
        rangePaint.setColor(res.getColor(ResourceIds.ColorIds.rangeGradientStart));
        progressPaint.setColor(res.getColor(ResourceIds.ColorIds.progressIndicator));
        progressPaint.setStrokeWidth(res.getDimension(ResourceIds.DimenIds.rangeProgressWidth));
    }

    public final void initThumbImages() {
        Resources res = getResources();
        minThumb = res.getDrawable(ResourceIds.DrawableIds.rangeStartThumb);
        maxThumb = res.getDrawable(ResourceIds.DrawableIds.rangeEndThumb);
        thumbWidth = res.getDimensionPixelSize(ResourceIds.DimenIds.rangeThumbWidth);
    }

    /** A thumb is grabbed within its own width of its centre. */
    public final void initTouchHandling() {
        touchSlop = Math.max(touchSlop, thumbWidth);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (released || !isEnabled() || absoluteMax <= absoluteMin) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pauseProgress();
                if (isWithinTouchSlop(x, xOf(selectedMin))) {
                    pressed = MIN;
                } else if (isWithinTouchSlop(x, xOf(selectedMax))) {
                    pressed = MAX;
                } else {
                    pressed = PROGRESS;
                }
                if (rangeListener != null) {
                    if (pressed == PROGRESS) {
                        rangeListener.onStartTracking();
                    } else {
                        rangeListener.onPauseRequested(selectedMin);
                    }
                }
                moveTo(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed == PROGRESS && rangeListener != null) {
                    rangeListener.onPlayRequested(progress);
                }
                pressed = NONE;
                return true;
            default:
                return true;
        }
    }

    private void moveTo(float x) {
        long value = valueAt(x);
        if (pressed == MIN || pressed == MAX) {
            long oldMin = selectedMin, oldMax = selectedMax;
            if (pressed == MIN) {
                selectedMin = clamp(value, absoluteMin, selectedMax);
            } else {
                selectedMax = clamp(value, selectedMin, absoluteMax);
            }
            progress = selectedMin;
            if ((oldMin != selectedMin || oldMax != selectedMax) && rangeListener != null) {
                rangeListener.onRangeChanged(toValue(selectedMin), toValue(selectedMax));
            }
        } else if (pressed == PROGRESS) {
            progress = clamp(value, selectedMin, selectedMax);
        }
        invalidate();
    }

    /** The track runs between half a thumb from either side. */
    private int xOf(long value) {
        int track = getWidth() - thumbWidth;
        long span = absoluteMax - absoluteMin;
        return thumbWidth / 2 + (span > 0 ? (int) (track * (value - absoluteMin) / span) : 0);
    }

    private long valueAt(float x) {
        int track = getWidth() - thumbWidth;
        if (track <= 0) {
            return absoluteMin;
        }
        double ratio = Math.max(0, Math.min(1, (x - thumbWidth / 2f) / track));
        return absoluteMin + Math.round(ratio * (absoluteMax - absoluteMin));
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f, half = Math.max(2f, getHeight() / 10f);
        int left = xOf(selectedMin), right = xOf(selectedMax);
        canvas.drawRect(thumbWidth / 2f, cy - half, getWidth() - thumbWidth / 2f, cy + half, trackPaint);
        canvas.drawRect(left, cy - half, right, cy + half, rangePaint);
        float px = xOf(progress);
        canvas.drawLine(px, 0, px, getHeight(), progressPaint);
        minThumb.setBounds(left - thumbWidth / 2, 0, left + thumbWidth / 2, getHeight());
        minThumb.draw(canvas);
        maxThumb.setBounds(right - thumbWidth / 2, 0, right + thumbWidth / 2, getHeight());
        maxThumb.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        pauseProgress();
        super.onDetachedFromWindow();
    }
}
