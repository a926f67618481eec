/*
 * An ImageView that draws a time-range selector with a start thumb, an end thumb and an optional
 * play position. Each is stored as a ratio from 0 to 1 of the width between the side paddings.
 * valueToX and xToValue map ratios to pixels, valueToTick and tickToValue map them to the tick
 * range set by setRange, and updateLabels formats the ticks as time texts. onTouchEvent picks the
 * held thumb on down and lets the RangeListener veto it. On move it shifts ratios, keeping the
 * thumbs minGap apart, and on release it reports the range. Bitmaps load in the constructor,
 * outside edit mode.
 */
package com.rd.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.lib.storage.AppInfo;
import com.landerix.lib.R;

/**
 * 滑动范围条
 */
@SuppressLint("WrongCall")
public class ExtRangeSeekBar extends ImageView {

    private NinePatch thumbPatch;
    private NinePatch progressPatch;
    private Rect padRect;
    /**
     * Touch tolerance around a thumb centre, and the base for padding.
     */
    private final float halfThumbWidth;
    /**
     * Horizontal inset of the value range on each side: halfThumbWidth minus 25, so a 100 px thumb
     * gives 25.
     */
    private float padding;

    private float barHeight;
    private float thumbHeight;
    private final float thumbWidth;

    private RectF selectedRect;
    private RectF progressRect;
    private RectF tmpRect;
    private final float progressOffset;
    private final float progressWidth;

    /**
     * Ratios of the usable width, not ticks; setRange changes the ticks they stand for but leaves
     * them in place.
     */
    private double minRatio = 0d; //最小距离值
    private double maxRatio = 1.0d;//默认最大距离
    private long absoluteMinTick = 0l;//最小滑动值
    private long absoluteMaxTick = 1l;//默认最大滑动值
    /**
     * Ratio of the play position, kept inside the range by setCurrentValue in single-thumb mode.
     */
    private double currentValue = 0d;//当前值

    private String minLabel;//最小值
    private String maxLabel;//最大值
    private String rangeLabel;//滑块范围之间值
    private String currentLabel;//是否默认滑块所在位置的值


    /**
     * Set together with the listener in setListener; enables the posted onPositionChanged calls
     * while dragging.
     */
    private boolean notifyOnMove = false;
    private boolean showLabels = false;
    private boolean moved;
    private RangeListener listener;

    private final Paint paint = new Paint();

    /**
     * Which thumb is held: 0 none, 1 start, 2 end, 3 play position.
     */
    private int pressedThumb = 0;
    /**
     * When true, dragging a thumb also moves the play position, and the bar outside the range is
     * shaded instead of the range itself.
     */
    private boolean singleThumb = true;
    private boolean showProgress = false;
    /**
     * Smallest allowed distance between the thumbs as a ratio; 0 until setPixelsPerSecond runs
     * with a laid-out width.
     */
    private double minGap;


    private final Bitmap pressThumbBitmap;
    private final Bitmap progressThumbBitmap;
    private final Bitmap thumbBitmap;
    private final Bitmap thumbBitmapUs;

    private View parentView;
    private int parentWidth;

    private int measuredHeight;
    private int measuredWidth = 0;

    /**
     * Set only after resources load, so onMeasure leaves the size at 0 by 0 in edit mode.
     */
    boolean ready;


    /**
     * 滑动触发
     *
     */
    public interface RangeListener {
        /**
         * 按下时询问是否允许拖动
         *
         * @param thumb 0 none, 1 start thumb, 2 end thumb, 3 play position
         * @return 允许拖动; false leaves the gesture to the views below
         */
        boolean onTouchStart(int thumb);

        /**
         * While dragging: the value under the dragged thumb.
         */
        void onPositionChanged(long value);

        /**
         * On release: the range and the play position.
         */
        void onRangeChanged(long start, long end, long position);

        /**
         * A press that was let go without moving.
         */
        default void onViewClicked() {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Rebuilt on every size change; progressRect reaches 8 px past the nine-patch padding at
        // top and bottom.
        selectedRect = new RectF(0F, 0F, 0F, thumbHeight);
        progressRect = new RectF(padding, padRect.top - 8, getWidth() - padding, barHeight - padRect.bottom + 8.0F);
        super.onSizeChanged(w, h, oldW, oldH);
    }

    public ExtRangeSeekBar(Context context, AttributeSet attrs) throws IllegalArgumentException {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        tmpRect = new RectF();
        // The layout editor has no decoded resources, so every size stays 0 and onDraw returns
        // early.
        if (isInEditMode()) {
            // 编辑模式下不加载资源
            pressThumbBitmap = progressThumbBitmap =
                    thumbBitmap = thumbBitmapUs = null;
            thumbPatch = null;
            progressPatch = null;
            barHeight = thumbHeight = thumbWidth = halfThumbWidth = padding = progressOffset = progressWidth = 0;
        } else {
            //模式1：程序调用
            paint.setAntiAlias(true);
            paint.setTextSize(AppInfo.getDensity() * 11);
            //准备资源
            pressThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.press_btn_range_thumb);
            progressThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_progress_thumb);
            thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_range_thumb);
            thumbBitmapUs = BitmapFactory.decodeResource(getResources(), R.drawable.btn_range_thumb_us);
            //获取滑块高度 宽度
            thumbHeight = thumbBitmap.getHeight();
            thumbWidth = thumbBitmap.getWidth();
            halfThumbWidth = thumbWidth / 2.0f;
            //计算有效范围边缘向外一定距离延伸
            padding = halfThumbWidth - 25;
            // Example: thumb 100 px wide and progress bitmap 20 px give progressWidth 24 and
            // progressOffset 38, centring the marker inside the thumb width.
            progressWidth = progressThumbBitmap.getWidth() * 1.2f;
            barHeight = thumbBitmap.getHeight();
            progressOffset = (thumbWidth - progressWidth) / 2F;
            thumbPatch = new NinePatch(thumbBitmap, thumbBitmap.getNinePatchChunk(), null);
            progressPatch = new NinePatch(progressThumbBitmap, progressThumbBitmap.getNinePatchChunk(), null);
            // padRect is only set when the thumb bitmap carries a valid nine-patch chunk; drawing
            // and hit-testing both read it.
            if (NinePatch.isNinePatchChunk(thumbBitmap.getNinePatchChunk())) {
                padRect = NinePatchChunk.parse(thumbBitmap.getNinePatchChunk()).padRect;
            }
            ready = true;
        }
    }

    private long currentTick() {
        return valueToTick(currentValue);
    }

    private long maxTick() {
        return valueToTick(maxRatio);
    }

    private long minTick() {
        return valueToTick(minRatio);
    }


    /**
     * 滑动条 滚动条 触碰处理
     *
     * @param value 滑块位置比例
     */
    private boolean isTouchingThumb(float x, float y, double value) {
        //坐标系原点基于 左上角
        int isTouchableX = Math.abs(x - valueToX(value)) < halfThumbWidth ? 1 : 0;
        //坐标系原点基于 左上角 这里不是判定X像素的条件 而是一个点位后的经过控件的判定
        // 原点(0.0)控件将滑动轴分成上下边
        int isTouchableY = y > getHeight() - padRect.bottom + 8 ? 1 : 0;
        // Both tests must pass: x within halfThumbWidth of the thumb centre, and y in the lower
        // strip; height 80 with padRect.bottom 20 accepts y above 68.
        return isTouchableX != 0 && isTouchableY != 0;

    }

    /**
     * 返回一个映射到像素坐标的值
     */
    private float valueToX(double value) {
        //计算有效范围
        float available = getWidth() - 2 * padding;
        // Example: width 400 and padding 25 leave 350 px, so ratio 0.5 maps to x 200.
        return (float) (padding + available * value);
    }

    /**
     * 返回真实的值。
     */
    private double xToValue(float x) {
        //重绘时 本视图可能尺寸为0
        int width = getWidth();
        // Guards against a view narrower than both paddings; otherwise the result is clamped, so
        // width 400 and padding 25 give 0 at x 10 and 0.5 at x 200.
        if (width <= padding * 2) return 0d;
        //比例转换 水平坐标 值 映射
        return Math.min(1d, Math.max(0d, (x - padding) / (width - padding * 2)));
    }

    /**
     * 取值
     */
    private long valueToTick(double value) {
        // Example: range 1000 to 61000 at ratio 0.25 gives 16000; the cast truncates toward zero.
        return (long) (absoluteMinTick + ((absoluteMaxTick - absoluteMinTick) * value));
    }

    @Override
    protected void onDraw(Canvas cas) {
        super.onDraw(cas);
        // Returns in edit mode, where no bitmaps or patches were loaded.
        if (isInEditMode()) return;

        // 当前支持点击 最小点 最大点
        selectedRect.left = valueToX(minRatio) - padding / 2;
        selectedRect.right = valueToX(maxRatio) + padding / 2;
        //非选中部分
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(127);
        // Half-alpha grey shades the parts left of the start and right of the end in single-thumb
        // mode, or else the selected span itself.
        if (singleThumb) {
            tmpRect.top = padRect.top - 4;
            tmpRect.bottom = (getHeight() - padRect.bottom + 4);
            tmpRect.left = 0f;
            tmpRect.right = (selectedRect.left + pressThumbBitmap.getWidth() / 2);
            // 镂空||fill 都可以画圆角 值与介质 比如线条、尺寸、颜色
            cas.drawRoundRect(tmpRect, 1, 1, paint);
            tmpRect.left = (selectedRect.right - pressThumbBitmap.getWidth() / 2);
            tmpRect.right = (getWidth());
            cas.drawRoundRect(
                    tmpRect, 1, 1, paint);
        } else {
            cas.drawRoundRect(selectedRect, 1, 1, paint);
        }
        //绘制底板
        paint.setAlpha(255);
        // Reset because the shading above may have read these values; the full-alpha nine-patch
        // frame is then drawn over the range.
        selectedRect.left = valueToX(minRatio) - padding / 2;
        selectedRect.right = valueToX(maxRatio) + padding / 2;
        // 画底槽 带尺寸的矩形
        thumbPatch.draw(cas, selectedRect);
        // The pressed bitmap is drawn at the held thumb's edge; a held play position (3) draws
        // none.
        if (pressedThumb != 0) {
            if (pressedThumb == 1) {
                cas.drawBitmap(pressThumbBitmap, valueToX(minRatio) - padding / 2, 0f, paint);
            } else {
                cas.drawBitmap(pressThumbBitmap, selectedRect.right - pressThumbBitmap.getWidth(), 0f, paint);
            }
        }
        // 绘制当前进度
        progressRect.left = valueToX(minRatio) - padding / 2;
        progressRect.right = valueToX(maxRatio) + padding / 2;
        // The play marker is drawn only when setInteractive turned it on.
        if (showProgress) {
            progressRect.left = valueToX(currentValue) + progressOffset - padding - pressThumbBitmap.getWidth() / 2;
            progressRect.right = progressRect.left + progressWidth;
            progressPatch.draw(cas, progressRect);
        }
        // The start and end times, under the thumbs.
        if (showLabels && minLabel != null) {
            // Labels are centred under each thumb, with the baseline raised by the descent so
            // letters stay inside the view.
            paint.setColor(Color.WHITE);
            float y = getHeight() - paint.descent();
            cas.drawText(minLabel, valueToX(minRatio) - paint.measureText(minLabel) / 2, y, paint);
            cas.drawText(maxLabel, valueToX(maxRatio) - paint.measureText(maxLabel) / 2, y, paint);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Reads the keys written by onSaveInstanceState; the ticks are not saved, so setRange must
        // be called again after a restore.
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        minRatio = bundle.getDouble("MIN");
        maxRatio = bundle.getDouble("MAX");
        currentValue = bundle.getDouble("CUR");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", minRatio);
        bundle.putDouble("CUR", currentValue);
        bundle.putDouble("MAX", maxRatio);
        return bundle;
    }

    /**
     * 测量：宽度取父视图宽度，高度取滑块高度
     */
    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        // Width is the parent's current width, or the width spec's size on the first pass, before
        // the parent has one; height is the thumb height.
        if (ready) {
            parentView = (View) getParent();
            measuredWidth = parentWidth = parentView.getWidth() > 0 ? parentView.getWidth()
                    : MeasureSpec.getSize(widthSpec);
            // The height spec is ignored; the view is always as tall as the thumb bitmap.
            measuredHeight = (int) barHeight;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final float mDownX = event.getX(), mDownY = event.getY();

                final boolean onLeftThumb, onRightThumb;
                final boolean inSingleThumbRange;

                onLeftThumb = isTouchingThumb(mDownX, mDownY, minRatio);
                onRightThumb = isTouchingThumb(mDownX, mDownY, maxRatio);
                if (singleThumb) {
                    // In single-thumb mode the bar counts as hit between the two thumbs; otherwise
                    // it counts only outside them.
                    inSingleThumbRange = mDownX > valueToX(minRatio) && mDownX < valueToX(maxRatio);
                } else {
                    inSingleThumbRange = mDownX < valueToX(minRatio) - halfThumbWidth || mDownX > valueToX(maxRatio) + halfThumbWidth;
                }

                // Requires y above the strip that isTouchingThumb uses, so one press cannot hit
                // both a thumb and the bar.
                final boolean onBar = inSingleThumbRange && mDownY < getHeight() - padRect.bottom + 8;

                if (onLeftThumb && onRightThumb) {
                    // Overlapping thumbs: a press on the right half picks the start thumb,
                    // otherwise the end thumb; width 400 and x 300 pick 1.
                    pressedThumb = ((mDownX / getWidth()) > 0.5f) ? 1 : 2;
                } else if (onLeftThumb) {
                    pressedThumb = 1;
                } else if (onRightThumb) {
                    pressedThumb = 2;
                } else if (onBar && showProgress) {
                    pressedThumb = 3;
                } else {
                    pressedThumb = 0;
                }
                // 由监听决定是否允许拖动
                moved = false;
                // A refused press leaves nothing held and returns false, so the view gets no
                // further events of that gesture.
                if (listener != null) {
                    if (!listener.onTouchStart(pressedThumb)) {
                        pressedThumb = 0;
                    } else {
                        handled = true;
                    }
                } else {
                    handled = true;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Every up or cancel reports the range; only an up with no move before it also
                // counts as a click.
                pressedThumb = 0;
                invalidate();//强制重绘图片
                if (listener != null) {
                    final long minValue = this.minTick();
                    final long maxValue = this.maxTick();
                    final long actValue = this.currentTick();
                    listener.onRangeChanged(minValue, maxValue, actValue);
                    if (!moved && event.getAction() == MotionEvent.ACTION_UP) {
                        listener.onViewClicked();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    moved = true;
                    if (1 == pressedThumb) {
                        double reverseRatio = (xToValue(event.getX()));
                        // Example: maxRatio 0.6 and minGap 0.1 with the finger at 0.55 put the
                        // start at 0.5.
                        if ((maxRatio - reverseRatio) < this.minGap) {
                            reverseRatio = maxRatio - this.minGap;
                        }
                        // The clamp keeps the start within 0 to 1 and never past the end.
                        minRatio = Math.max(0d, Math.min(1d, Math.min(reverseRatio, maxRatio)));
                        updateLabels();
                        if (singleThumb) {
                            // Passes the finger's ratio, which setCurrentValue clamps into the new
                            // range, so the play position follows the thumb.
                            setCurrentValue(reverseRatio);
                        }
                    } else if (2 == pressedThumb) {
                        double reverseRatio = (xToValue(event.getX()));
                        if ((reverseRatio - minRatio) < this.minGap) {
                            reverseRatio = minRatio + this.minGap;
                        }
                        maxRatio = Math.max(0d, Math.min(1d, Math.max(reverseRatio, minRatio)));
                        updateLabels();
                        if (singleThumb) {
                            setCurrentValue(reverseRatio);
                        }
                    } else if (3 == pressedThumb) {
                        if (showProgress) {
                            final double v = xToValue(event.getX());
                            setCurrentValue(v);
                        }
                    }
                    invalidate();
                    // The tick is captured now and the callback is posted to run after this event
                    // is handled; its value can lag the thumb by a frame.
                    if (notifyOnMove && listener != null) {
                        final long tick;
                        switch (pressedThumb) {
                            case 1:
                                tick = minTick();
                                break;
                            case 2:
                                tick = maxTick();
                                break;
                            case 3:
                                tick = currentTick();
                                break;
                            default:
                                return true;
                        }
                        post(new Runnable() {
                            @Override
                            public final void run() {
                                RangeListener touchListener = listener;
                                long value = tick;
                                if (touchListener != null) {
                                    touchListener.onPositionChanged(value);
                                }
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * 更新
     */
    private boolean setCurrentValue(final double value) {
        // In single-thumb mode the value is clamped into the range and false is returned; with min
        // 0.2 and max 0.6, 0.8 becomes 0.6.
        boolean took = false;
        if (singleThumb) {
            currentValue = Math.max(minRatio, Math.min(value, maxRatio));
            took = false;
        } else if (value > minRatio) {
            //说明拖动的是最大值
            took = currentValue < maxRatio;
            currentValue = Math.max(maxRatio, Math.min(value, 1d));
        } else {
            //拖动的最小值
            took = currentValue > minRatio;
            currentValue = Math.min(minRatio, Math.max(value, 0d));
        }
        updateLabels();
        return took;
    }

    /**
     * 更新条码 点坐标
     */
    private void updateLabels() {
        // Positions are formatted with the flag true and the range length with it false; each is
        // rebuilt from the current ticks.
        minLabel = (TimeFormat.format(minTick(), true));
        maxLabel = (TimeFormat.format(maxTick(), true));
        rangeLabel = (TimeFormat.format(maxTick() - minTick(), false));
        currentLabel = (TimeFormat.format(currentTick(), true));
    }


    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    /**
     * The listener also gets the value under a dragged thumb on every move.
     */
    public final void setListener(RangeListener listener) {
        // Setting null also stops the per-move notifications.
        this.listener = listener;
        notifyOnMove = listener != null;
    }

    /**
     * The values (milliseconds) that the two ends of the bar stand for. The thumbs keep their
     * places on the bar, so their values move with the range.
     */
    public final void setRange(long min, long max) {
        // No order check here; tickToValue returns 0 when the span is zero or negative.
        absoluteMinTick = min;
        absoluteMaxTick = max;
        updateLabels();
        invalidate();
    }

    /**
     * How far the value range is inset from each side of the view.
     */
    public final float getHorizontalPadding() {
        return padding;
    }

    /**
     * Keeps the thumbs at least one second apart, with this many pixels to a second.
     */
    public final void setPixelsPerSecond(double pixelsPerSecond) {
        // Needs a laid-out width; for example 350 px at 35 px per second gives minGap 0.1, capped
        // at 1.
        float available = getWidth() - 2 * padding;
        if (available > 0) {
            minGap = Math.min(1d, pixelsPerSecond / available);
        }
    }

    /**
     * Lets go of any thumb still held.
     */
    public final void reset() {
        // Only clears the held state; no listener is called.
        pressedThumb = 0;
        invalidate();
    }

    /**
     * Shows the play position, which can then be dragged.
     */
    public final void setInteractive(boolean interactive) {
        showProgress = interactive;
        invalidate();
    }

    public final boolean isTracking() {
        return pressedThumb != 0;
    }

    public final long getStartPosition() {
        return minTick();
    }

    public final long getEndPosition() {
        return maxTick();
    }

    /**
     * Moves the start thumb to this value, not past the end thumb.
     */
    public final void setStartPosition(long value) {
        // Clamped to 0 through the end ratio; calling setCurrentValue again pulls the play
        // position back inside the new range and refreshes the labels.
        minRatio = Math.max(0d, Math.min(tickToValue(value), maxRatio));
        setCurrentValue(currentValue);
        invalidate();
    }

    /**
     * Moves the end thumb to this value, not before the start thumb.
     */
    public final void setEndPosition(long value) {
        // Clamped from the start ratio up to 1, then the play position and labels are refreshed as
        // for the start.
        maxRatio = Math.min(1d, Math.max(tickToValue(value), minRatio));
        setCurrentValue(currentValue);
        invalidate();
    }

    /**
     * Moves the play position to this value, inside the range.
     */
    public final void setPlayPosition(long value) {
        // Clamped into the range by setCurrentValue, which also refreshes the labels.
        setCurrentValue(tickToValue(value));
        invalidate();
    }

    private double tickToValue(long tick) {
        long span = absoluteMaxTick - absoluteMinTick;
        // Example: range 1000 to 61000 and tick 16000 give 0.25; ticks outside the range are
        // clamped to 0 or 1.
        return span <= 0 ? 0d : Math.max(0d, Math.min(1d, (double) (tick - absoluteMinTick) / span));
    }

    public final String getStartText() {
        return minLabel;
    }

    public final String getEndText() {
        return maxLabel;
    }

    /**
     * The length of the range.
     */
    public final CharSequence getLabelText() {
        return rangeLabel;
    }

    public final String getCurrentText() {
        return currentLabel;
    }

    public final void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        invalidate();
    }

    /**
     * True while the range is at least the smallest gap long.
     */
    public final boolean isRangeValid() {
        // With minGap 0.1, a start at 0.2 and an end at 0.25 are not valid.
        return maxRatio > minRatio && maxRatio - minRatio >= minGap;
    }

    /**
     * Rebuilds the labels, for example after a range change, and redraws.
     */
    public final void refresh() {
        updateLabels();
        invalidate();
    }

    /**
     * Marks a thumb as held, as a press on it would (0 none, 1 start, 2 end, 3 play position).
     */
    public final boolean setSelectedIndex(int index) {
        // Indexes outside 0 to 3 are rejected; a valid one is held without asking the listener.
        if (index < 0 || index > 3) {
            return false;
        }
        pressedThumb = index;
        invalidate();
        return true;
    }
}
