/*
 * Lets the user pick a sub-range, and optionally a current position, on a horizontal bar.
 * Positions are kept as fractions 0..1 in minFraction, maxFraction and curFraction.
 * fractionToPixel and pixelToFraction map them across the width minus thumbPadding on each side,
 * and fractionToValue maps them onto minValue..maxValue. onTouchEvent picks a thumb on press and
 * moves it on drag, keeping at least minGap between min and max; updateLabels reformats the three
 * values as times after each change. onDraw paints an optional track image from drawer, a dimming
 * overlay, the stretched range thumb and the progress thumb. It relies on onSizeChanged having
 * created selectionRect and on onMeasure having set minGap.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.kx.R;

/**
 * widget that lets user select a minimum and maximum value on a given numerical range. The {@link RangeSeekBar} has
 * a configurable gap between the minimum and maximum value which creates a "forbidden range" inside the seek bar.
 */
public class RangeSeekBar extends ImageView {
    private final Paint paint = new Paint();
    /**
     * Source of the track image, which is requested once and then kept in cachedTrack.
     */
    private ThumbnailSource drawer;
    /**
     * Fetched only while null, so once obtained the same image is reused on every draw.
     */
    private Bitmap cachedTrack;
    private DragListener listener;

    // config
    private NinePatch rangeThumbPatch;

    // the so called 'forbidden range' as a fraction of the range total
    private double minGap;

    // state
    private int pressedThumb = 0;
    // configuration
    private boolean rangeMode = true;
    /**
     * While false, the progress thumb is neither drawn nor moved by touches between or outside the
     * thumbs.
     */
    private boolean hasProgressThumb = false;
    private RectF selectionRect;
    private RectF unselectedRect;

    private Bitmap progressThumb;
    private Bitmap rangeThumb;
    private NinePatch progressThumbPatch;
    private final Bitmap rangeThumbPressed;
    // dimensions of the thumb graphics
    private float thumbHeight, thumbWidth, halfThumbWidth, thumbPadding, progressThumbOffset,
            progressThumbHeight, progressThumbWidth;
    /**
     * Bounds for fractionToValue: fraction 0 maps to minValue and 1 maps to maxValue.
     */
    private long minValue = 0;
    private long maxValue = 1;
    private double curFraction = 0.0;
    private double maxFraction = 1.0;
    private double minFraction = 0.0;
    private boolean notifyOnMove = false;
    private String minText;
    private String maxText;
    private String curText;

    /**
     * Creates a new RangeSeekBar.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) throws IllegalArgumentException {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        unselectedRect = new RectF();

        // initialize paint
        if (!isInEditMode()) {
            paint.setAntiAlias(true);
            paint.setTextSize(11.0F * AppInfo.getDensity());

            // just decode them once
            progressThumb = BitmapFactory
                    .decodeResource(getResources(), R.drawable.btn_progress_thumb);
            rangeThumb = BitmapFactory.decodeResource(getResources(), R.drawable.btn_range_thumb);
            rangeThumbPressed = BitmapFactory.decodeResource(getResources(),
                    R.drawable.btn_range_thumb_us);

            // thumb dimensions
            thumbHeight = Math.max(rangeThumb.getHeight(), rangeThumbPressed.getHeight());
            Log.d("--thumheight", "" + thumbHeight);
            // Height and width take the larger of the normal and pressed bitmaps, so either one
            // fits the same box.
            thumbWidth = Math.max(rangeThumb.getWidth(), rangeThumbPressed.getWidth());

            // Because thumbPadding is half the thumb width, a thumb centred at fraction 0 or 1
            // stays fully inside the view.
            halfThumbWidth = thumbWidth / 2f;
            // padding equals the halfThumbWidth
            thumbPadding = halfThumbWidth;

            // The progress thumb is drawn 1.5 times wider than its bitmap, and the offset centres
            // it in the thumb box. For example, thumbWidth 40 and bitmap width 20 give width 30
            // and offset 5.
            progressThumbWidth = progressThumb.getWidth() * 1.5f;
            progressThumbHeight = progressThumb.getHeight();

            progressThumbOffset = (thumbWidth - progressThumbWidth) / 2f;

            // nine patches so we can stretch the art
            rangeThumbPatch = new NinePatch(rangeThumb, rangeThumb.getNinePatchChunk(), null);
            progressThumbPatch = new NinePatch(progressThumb, progressThumb.getNinePatchChunk(),
                    null);

        } else {
            // In the layout editor no bitmaps are loaded and every thumb dimension is 0; onDraw
            // then draws only the superclass content.
            progressThumb = null;
            rangeThumb = null;
            rangeThumbPatch = null;
            rangeThumbPressed = null;
            progressThumbPatch = null;
            thumbHeight = 0;
            thumbWidth = halfThumbWidth = thumbPadding = progressThumbOffset = progressThumbHeight = progressThumbWidth = 0;
        }

    }

    private long getCurValue() {
        return fractionToValue(curFraction);
    }

    /**
     * Returns the largest value selected
     */
    private long getMaxValue() {
        return fractionToValue(maxFraction);
    }

    /**
     * Returns the currently selected min value.
     */
    private long getMinValue() {
        return fractionToValue(minFraction);
    }

    /**
     * Tests if given coordinates hit the given thumb.
     *
     * @param x     the x touch position
     * @param y     the y touch position
     * @param thumb which thumb we are talking about
     * @return true if the thumb is located at the x/y position
     */
    private boolean isOnThumb(float x, float y, double thumb) {
        // A hit means being within half a thumb width of the thumb centre and above thumbHeight.
        boolean xHit = Math.abs(x - fractionToPixel(thumb)) <= halfThumbWidth;
        boolean yHit = y < thumbHeight;
        return xHit && yHit;
    }

    private float fractionToPixel(double fraction) {
        // Example: width 400, thumbPadding 20 and fraction 0.5 give 20 + 360*0.5 = 200.
        return (float) (thumbPadding + (getWidth() - 2f * thumbPadding) * fraction);
    }

    /**
     * Converts a pixel position on the seek bar to a normalized fraction or fraction.
     */
    private double pixelToFraction(float pixelValue) {
        // space we have to tap
        final int width = getWidth();

        // tap padding is 1/2 the thumb width so size is reduced by the thumbwidth
        if (width <= (2f * thumbPadding)) {
            // A view no wider than both paddings has no usable track; returning 0 avoids dividing
            // by zero or by a negative span.
            return 0;
        } else {
            double offset = pixelValue - thumbPadding;
            final double fraction = offset / (double) (width - (2 * thumbPadding));
            // Inverse of fractionToPixel, clamped to 0..1. With the numbers above, x 110 gives
            // (110-20)/360 = 0.25 and x 5 gives 0.
            return Math.min(1f, Math.max(0f, fraction));
        }
    }

    /**
     * Converts a normalized fraction (0-1) to a value
     */
    private long fractionToValue(double fraction) {
        // Example: minValue 1000, maxValue 5000 and fraction 0.25 give 2000; the cast drops any
        // fractional part.
        double result = minValue + ((maxValue - minValue) * fraction);
        return (long) result;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (!this.isInEditMode()) {

            // draw the on state bitmap in the background so we get the shadow under the on state
            selectionRect.left = fractionToPixel(minFraction) - thumbPadding / 2;
            // The selection spans from half a padding left of the min thumb centre to half a
            // padding right of the max thumb centre.
            selectionRect.right = fractionToPixel(maxFraction) + thumbPadding / 2;

            if (drawer != null) {
                if (cachedTrack == null) {
                    // The image is requested at track width by view height minus 8 and drawn at x
                    // thumbPadding, y 4, leaving 4 pixels above and below. A null result is
                    // requested again on the next draw.
                    cachedTrack = drawer.requestSnapshot((int) (getWidth() - 2 * thumbPadding),
                            getHeight() - 8);
                }
                if (cachedTrack != null) {
                    if (!cachedTrack.isRecycled()) {
                        if (cachedTrack != null)
                            canvas.drawBitmap(cachedTrack, thumbPadding, 4, paint);
                    }

                    // draw some rectangles to snazz things up
                    paint.setColor(Color.DKGRAY);
                    paint.setStyle(Paint.Style.FILL);
                    // Half-transparent dark grey; alpha is set back to 255 after the overlay.
                    paint.setAlpha(127);

                    // Range mode dims the track outside the selection on both sides; otherwise the
                    // selection itself is dimmed.
                    if (rangeMode) {
                        // Draw Left Rectangle
                        unselectedRect.top = 4;
                        unselectedRect.bottom = getHeight() - 4;
                        unselectedRect.left = thumbPadding;
                        unselectedRect.right = selectionRect.left;
                        canvas.drawRoundRect(unselectedRect, 1, 1, paint);
                        unselectedRect.left = selectionRect.right;
                        unselectedRect.right = getWidth() - thumbPadding;
                        canvas.drawRoundRect(unselectedRect, 1, 1, paint);
                    } else {
                        // just draw a rectangle behind the selection region
                        canvas.drawRoundRect(selectionRect, 1, 1, paint);
                    }
                    paint.setAlpha(255);
                }
            }

            selectionRect.left = fractionToPixel(minFraction) - thumbPadding / 2;
            selectionRect.right = fractionToPixel(maxFraction) + thumbPadding / 2;
            // The range nine-patch is stretched across the selection rectangle, on top of the
            // track and overlay.
            rangeThumbPatch.draw(canvas, selectionRect);

            if (hasProgressThumb) {
                // Since thumbPadding is half the thumb width, left = centre - thumbWidth/2 +
                // (thumbWidth - progressThumbWidth)/2 = centre - progressThumbWidth/2. This
                // centres the progress thumb on curFraction.
                selectionRect.left = fractionToPixel(curFraction) + progressThumbOffset
                        - thumbPadding;
                selectionRect.right = selectionRect.left + progressThumbWidth;
                progressThumbPatch.draw(canvas, selectionRect);
            }

        }
    }

    /**
     * Recreates selectionRect for the new size; onDraw dereferences it, so a size change must
     * precede the first draw. Left and right are overwritten on every draw, while top 0 and bottom
     * thumbHeight stay.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // initialise the selection rectangle
        selectionRect = new RectF(thumbPadding, 0, getWidth() - thumbPadding, thumbHeight);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width falls back to 200 pixels when unconstrained. Height is the thumb height (50 in the
        // editor), capped by any given spec size.
        int width = 200;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = (rangeThumb == null) ? 50 : (int) thumbHeight;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }

        // minGap is one thumb width as a fraction of the track, using the width from the last
        // layout. Width 400, padding 20 and thumb 40 give 40/360, about 0.11. Before any layout
        // getWidth() is 0, so the gap is 0.
        minGap = pixelToFraction(thumbPadding + thumbWidth);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Expects the Bundle built by onSaveInstanceState; only the three fractions are restored,
        // not the value bounds or labels.
        Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        minFraction = bundle.getDouble("MIN");
        maxFraction = bundle.getDouble("MAX");
        curFraction = bundle.getDouble("CUR");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stores the three fractions under MIN, CUR and MAX beside the superclass state under
        // SUPER.
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", minFraction);
        bundle.putDouble("CUR", curFraction);
        bundle.putDouble("MAX", maxFraction);
        return bundle;
    }

    /**
     * Handles thumb selection and movement.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float down_x = event.getX();
                float down_y = event.getY();
                boolean onmin = isOnThumb(down_x, down_y, minFraction);
                boolean onmax = isOnThumb(down_x, down_y, maxFraction);

                // In range mode a press must fall between the two thumbs; otherwise it must fall
                // outside them.
                boolean inBounds = rangeMode ?
                        (down_x > fractionToPixel(minFraction) + halfThumbWidth
                                && down_x < fractionToPixel(maxFraction) - halfThumbWidth) :            //within range
                        (down_x < fractionToPixel(minFraction) - halfThumbWidth
                                || down_x > fractionToPixel(maxFraction) + halfThumbWidth);         //within swap
                // onWater requires the press to lie in the vertical band of the progress thumb,
                // which is centred within thumbHeight.
                float progressY = (thumbHeight - progressThumbHeight) / 2f;
                boolean onWater = down_y > progressY && down_y < progressY + progressThumbHeight;
                inBounds = inBounds && onWater;

                // Codes are 1 min thumb, 2 max thumb, 3 progress area and 0 nothing. When both
                // thumbs are hit, a press right of the view's middle takes the min thumb and the
                // left half takes the max thumb; x 300 of 400 gives 0.75 and picks 1.
                pressedThumb = (onmin && onmax) ?
                        (down_x / (float) getWidth() > .5f ? 1 : 2) :       //if both on
                        onmin ? 1 : (onmax ? 2 : (inBounds ? 3 : 0));       //if either
                // The listener can veto the drag by returning false from canStartDrag, which
                // clears the press.
                if (0 != pressedThumb && listener != null) {
                    if (!listener.canStartDrag()) {
                        pressedThumb = 0;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    // depending on which thumb we move .. move it and  limit it to our bounda.
                    // the direction does not change based on left/right in swap mode !
                    if (1 == pressedThumb) {
                        double minNew = pixelToFraction(event.getX());
                        // Keeps min at least minGap below max: max 0.6, gap 0.1 and a finger at
                        // 0.55 give 0.5. The result is then clamped to 0..max.
                        if (maxFraction - minNew < minGap) {
                            minNew = maxFraction - minGap;
                        }
                        minFraction = Math.max(0, Math.min(1, Math.min(minNew, maxFraction)));
                        updateLabels();
                        if (rangeMode) {
                            // In range mode the current position follows the dragged thumb,
                            // clamped into the new range.
                            moveCurTo(minNew);
                        }
                    } else if (2 == pressedThumb) {
                        double maxNew = pixelToFraction(event.getX());
                        // Mirror of the min case: max stays at least minGap above min, then is
                        // clamped to min..1.
                        if ((maxNew - minFraction) < minGap) {
                            maxNew = minFraction + minGap;
                        }
                        maxFraction = Math.max(0, Math.min(1, Math.max(maxNew, minFraction)));
                        updateLabels();
                        if (rangeMode) {
                            moveCurTo(maxNew);
                        }
                    } else if (3 == pressedThumb && hasProgressThumb) {
                        // Pressing between the thumbs (range mode) or outside them (otherwise)
                        // drags the progress thumb directly.
                        moveCurTo(pixelToFraction(event.getX()));
                    }

                    invalidate();
                    if (notifyOnMove && listener != null) {
                        switch (pressedThumb) {
                            case 1:
                                getMinValue();
                                break;
                            case 2:
                                getMaxValue();
                                break;
                            case 3:
                                getCurValue();
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending or cancelling the gesture releases the thumb, so moves are ignored until
                // the next press.
                pressedThumb = 0;
                invalidate();
                if (listener != null) {
                    getMinValue();
                    getMaxValue();
                    getCurValue();
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    /**
     * In range mode the position is clamped into min..max and false is returned. Otherwise it is
     * pushed outside the selection: a target above min lands in max..1, and any other target lands
     * in 0..min. The result is true when the old position was short of that boundary; min 0.3, max
     * 0.6, cur 0.2 and target 0.5 give cur 0.6 and true.
     */
    private boolean moveCurTo(double cur) {
        boolean res;
        if (rangeMode) {
            curFraction = Math.max(minFraction, Math.min(cur, maxFraction));
            res = false;
        } else {
            if (cur > minFraction) {
                res = curFraction < maxFraction;
                curFraction = Math.max(maxFraction, Math.min(cur, 1));
            } else {
                res = curFraction > minFraction;
                curFraction = Math.min(minFraction, Math.max(cur, 0));
            }
        }
        updateLabels();
        return res;
    }

    /**
     * Recomputes all three time labels from the current fractions, so it has to follow any
     * fraction change.
     */
    private void updateLabels() {
        minText = TimeFormat.formatTime(getMinValue());
        maxText = TimeFormat.formatTime(getMaxValue());
        curText = TimeFormat.formatTime(getCurValue());
    }

    /**
     * Consulted on each press that hits something; returning false cancels the drag.
     */
    public interface DragListener {
        public boolean canStartDrag();

    }
}
