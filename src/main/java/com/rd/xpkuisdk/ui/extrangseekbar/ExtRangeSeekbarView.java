/*
 * A two-thumb range picker over a time span of length duration, with a movable progress indicator
 * between the thumbs. Time values are mapped to pixel rectangles across a track that leaves
 * thumbWidth of padding at each end, and onDraw paints only those rectangles. Touches first pick a
 * target (start thumb, end thumb or progress indicator), then drag it within clamped bounds and
 * report to the listener. On release the rectangles are turned back into times. setListener must
 * be called before the first touch, because the listener is called without a null check.
 */
package com.rd.xpkuisdk.ui.extrangseekbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.rd.xpkuisdk.ResourceIds;

public class ExtRangeSeekbarView extends RangSeekBarBase {
    private int progressWidth = 10, progressHeight, thumbWidth = 20, thumbHeight;
    /**
     * Pixel rectangles derived from startValue, endValue and the progress value; the update
     * methods rebuild them and onDraw only reads them.
     */
    private Rect startThumbRect = new Rect(), endThumbRect = new Rect(), progressRect = new Rect();
    private Drawable startThumbDrawable, endThumbDrawable;
    /**
     * All three use the same time unit, and the update methods keep 0 <= startValue <= endValue <=
     * duration.
     */
    private long startValue, endValue, duration;
    private Paint barPaint = new Paint();

    private RangeSeekBarListener listener;
    private final int gradientInset = 5;
    private final int maxRange = 1000;//默认最小裁剪间隔
    /**
     * Smallest gap kept between the two thumbs while dragging; setDuration can only lower it, when
     * the whole range is shorter than maxRange.
     */
    private int minRange = maxRange;
    private final String label = this.toString();
    /**
     * 0 = nothing grabbed, 1 = start thumb, 2 = end thumb, 3 = progress indicator; the same code
     * is passed to onThumbSelected.
     */
    private int activeThumb = 0;
    private Paint gradientPaint = new Paint();

    public ExtRangeSeekbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        startThumbDrawable = res.getDrawable(ResourceIds.DrawableIds.rangeStartThumb);
        endThumbDrawable = res.getDrawable(ResourceIds.DrawableIds.rangeEndThumb);
        gradientPaint.setAntiAlias(true);

        // 设置进度条颜色
        barPaint.setColor(res.getColor(ResourceIds.ColorIds.progressIndicator));

        // 设置反锯齿
        barPaint.setAntiAlias(true);

        // These resource sizes replace the field defaults, and thumbWidth also sets the dead
        // margin at each end of the track.
        thumbWidth = res.getDimensionPixelSize(ResourceIds.DimenIds.rangeThumbWidth);
        progressWidth = res.getDimensionPixelSize(ResourceIds.DimenIds.rangeProgressWidth);
        thumbHeight = res.getDimensionPixelSize(ResourceIds.DimenIds.rangeThumbHeight);
    }

    /**
     * Moves the end to the full duration; e.g. with start 0 and duration 600, the range 600 is
     * under 1000, so minRange becomes 600 and the thumbs can still be dragged apart.
     */
    public final void setDuration(long v) {
        this.duration = v;
        endValue = duration;
        long range = endValue - startValue;
        if (maxRange > range) {
            minRange = (int) range;
        }
        this.invalidate();
    }

    /**
     * An out-of-range start snaps to 0, not to the nearest bound. E.g. width 520 and thumbWidth 20
     * give a track of 480; with duration 10000 and start 2500, startX = 120 and the thumb spans
     * 120..140. The progress indicator then jumps to the new start.
     */
    private void updateStartThumb(long startValue) { // 开始
        if (startValue > endValue || startValue < 0) {
            startValue = 0;
        }
        this.startValue = startValue;

        int startX = (int) ((getTrackWidth() * this.startValue / (double) duration));
        startThumbRect.set(startX, 0, thumbWidth + startX, thumbHeight);

        setProgress(this.startValue);
    }

    public final void setRange(long startValue, long endValue) { // 裁剪范围
        // The end is set first so that the start check compares against the new endValue.
        updateEndThumb(endValue);
        updateStartThumb(startValue);
    }

    private void updateEndThumb(long endValue) { // 结束
        if (endValue > duration) {
            endValue = duration;
        }

        this.endValue = endValue;
        // The end thumb is shifted right by one thumb width, so with the example above an end of
        // 10000 gives endX = 20 + 480 = 500 and the thumb spans 500..520, flush with the right
        // edge.
        int endX = (int) (thumbWidth + (getTrackWidth() * this.endValue / (double) duration));
        endThumbRect.set(endX, 0, thumbWidth + endX, thumbHeight);
        setProgress(startValue);
    }

    public final long getStartValue() {
        return this.startValue;
    }

    public final long getEndValue() {
        return this.endValue;
    }

    /**
     * With duration 0 the rectangle is left as it is and only a redraw is requested. Otherwise the
     * bar starts thumbWidth in, e.g. progress 5000 of 10000 on a 480 track gives x = 260, and it
     * spans the full view height.
     */
    public final void setProgress(long progress) {
        if (duration > 0) {
            int progressX = (int) (thumbWidth + ((progress + 0.0) / duration * getTrackWidth()));
            progressRect.set(progressX, 0, progressWidth + progressX, this.getHeight());
        }
        invalidate();
    }

    // 扣除两边滑动杆的宽度
    private double getTrackWidth() {
        return (this.getWidth() - thumbWidth * 2) + 0.0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangles depend on getWidth(), so they are rebuilt from the stored values once the
        // real size is known.
        setRange(startValue, endValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));

        // The shaded selection runs from the centre of the start thumb to the centre of the end
        // thumb, 5 px in from top and bottom.
        Rect selRect = new Rect(startThumbRect.left + startThumbRect.width() / 2, 5, endThumbRect.left + endThumbRect.width() / 2, getHeight() - 5);
        // The gradient is laid out from the canvas origin over the selection's width and height,
        // and MIRROR tiling repeats it beyond that.
        LinearGradient lp = new LinearGradient(0.0f, 0.0f, selRect.width(), selRect.height(), getResources().getColor(ResourceIds.ColorIds.rangeGradientStart), getResources().getColor(ResourceIds.ColorIds.rangeGradientEnd), Shader.TileMode.MIRROR);
        gradientPaint.setShader(lp);
        canvas.drawRect(selRect, gradientPaint);
        // 画滑块
        startThumbDrawable.setBounds(startThumbRect);
        startThumbDrawable.draw(canvas);

        // 画滑块
        endThumbDrawable.setBounds(endThumbRect);
        endThumbDrawable.draw(canvas);

        // 画进度条
        canvas.drawRect(progressRect, barPaint);

    }

    public final void enableTouch() {
        touchEnabled = true;
    }

    /**
     * Set true on each accepted down and false when a down hits no zone; onTouchEvent does not
     * read it.
     */
    public boolean touchEnabled = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int mouseX = (int) event.getX();
                float x = (float) mouseX;

                // Each hit test widens the rectangle by thumbWidth on both sides, so the zones can
                // overlap when the thumbs are close.
                boolean isTouchingEndThumb = isTouchingRect(x, endThumbRect);
                boolean isTouchingStartThumb = isTouchingRect(x, startThumbRect);
                boolean isTouchingProgressBar = isTouchingRect(x, progressRect);
                if (isTouchingStartThumb && isTouchingEndThumb) {
                    // the two thumbs are overlapping => use the touch event to
                    // decide which one to use
                    if ((x / this.getWidth()) > 0.5f) {
                        activeThumb = 1;
                    } else {
                        activeThumb = 2;
                    }
                } else if (isTouchingStartThumb) {
                    // user touched the start thumb
                    activeThumb = 1;
                } else if (isTouchingEndThumb) {
                    // user touched the end thumb
                    activeThumb = 2;
                } else if (isTouchingProgressBar) {
                    // user touched the progress bar
                    activeThumb = 3;
                } else {
                    activeThumb = 0;
                }
                if (activeThumb == 0) {
                    // A touch outside every widened zone still picks a target by where it lies:
                    // between the thumbs selects the progress indicator, left of the start thumb
                    // selects it, and right of the end thumb selects it. Anything else rejects the
                    // gesture, so no further events of it arrive.
                    if (startThumbRect.right < mouseX && mouseX < endThumbRect.left) {
                        activeThumb = 3;
                    } else if (mouseX < startThumbRect.left) {
                        activeThumb = 1;
                    } else if (mouseX > endThumbRect.right) {
                        activeThumb = 2;
                    } else {
                        touchEnabled = false;
                        return false;
                    }
                }
                touchEnabled = true;
                listener.onThumbSelected(activeThumb);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activeThumb!=0) {
                    long trans = 0;
                    if (1 == activeThumb) {
                        // Finger x is mapped back to time by removing the left margin, e.g. x 260,
                        // thumbWidth 20, track 480, duration 10000 gives 5000. The start is then
                        // clamped to [0, endValue - minRange].
                        trans = (long) ((event.getX() - thumbWidth) / getTrackWidth() * duration);
                        trans = trans > endValue - minRange ? endValue - minRange : trans;
                        trans = trans < 0 ? 0 : trans;
                        updateStartThumb(trans);//移动裁剪开始位置
                    } else if (2 == activeThumb) {
                        trans = (long) ((event.getX() - thumbWidth) / getTrackWidth() * duration);
                        // The end is clamped to [startValue + minRange, duration], so it keeps at
                        // least minRange after the start.
                        trans = trans < startValue + minRange ? startValue + minRange : trans;
                        trans = trans > duration ? duration : trans;
                        updateEndThumb(trans);//移动裁剪结束位置
                    } else if (3 == activeThumb) {
                        trans = (long) (((event.getX() - thumbWidth) / getTrackWidth()) * duration);
                        // The indicator is held inside the current selection.
                        trans = trans < startValue ? startValue : trans > endValue ? endValue : trans;
                        setProgress(trans);
                    }
                    // Reports the clamped value of whichever target moved.
                    listener.onValueChanged(trans);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (activeThumb!=0) {
                    // Times are read back from rectangle left edges. Only the end and progress
                    // subtract thumbWidth, which matches how those rectangles were offset when
                    // built.
                    long start = (long) ((startThumbRect.left / getTrackWidth()) * duration);
                    long end = (long) (((endThumbRect.left - thumbWidth) / getTrackWidth()) * duration);
                    long progress = (long) (((progressRect.left - thumbWidth) / getTrackWidth()) * duration);
                    listener.onRangeReleased(start, end, progress);
                }
                this.invalidate();
                activeThumb = 0;
            }
            break;
        }
        // Returning true keeps this view receiving the MOVE and UP events of an accepted gesture.
        return true;
    }

    /** 触摸检测手指是否落在按钮上 */
    private boolean isTouchingRect(float x, Rect thumbRect) {
        // Only x is tested. With a rectangle spanning 120..140 and thumbWidth 20, any x strictly
        // between 100 and 160 counts.
        return (x > thumbRect.left - thumbWidth) && (x < thumbRect.right + thumbWidth);
    }

    public final void setListener(RangeSeekBarListener listener) {
        this.listener = listener;
    }



}
