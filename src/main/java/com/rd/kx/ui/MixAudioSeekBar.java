/*
 * Draws a horizontal seek bar with a background track, any number of highlighted ranges and a
 * draggable thumb; progress and ranges both use units of 0..max. The constructor loads the
 * drawables, onSizeChanged fixes their vertical bounds, and onDraw lays out each range
 * horizontally from the current width. Dragging turns the touch x into a progress value and
 * reports start, change and stop through OnSeekListener; the result of onStartTracking decides
 * whether the drag moves the thumb. The public setters are synchronized on the view.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rd.lib.storage.AppInfo;
import com.rd.kx.R;

import java.util.ArrayList;

public class MixAudioSeekBar extends ImageView {
    /**
     * The full Drawable level, so the range drawable shows completely within each range's bounds.
     */
    private final int maxLevel = 10000;
    private boolean dragging;
    private int progress = 0;
    private int max = 100;
    private boolean notifyOnMove = true;
    /**
     * A third of the thumb's intrinsic width. The track is inset by it on both sides, and ranges
     * are shifted by it.
     */
    private int thumbInset;
    /**
     * Background layer of the factor drawable, drawn as the whole track.
     */
    private Drawable progressDrawable;
    /**
     * Drawn once for each range, with horizontal bounds set in onDraw.
     */
    private Drawable secondaryDrawable;
    private OnSeekListener listener;
    private Drawable factorDrawable;
    private final Paint paint;
    private Drawable thumb;
    /**
     * Ranges in progress units; each Rect uses only left and right.
     */
    private ArrayList<Rect> ranges;

    public MixAudioSeekBar(Context context, AttributeSet attrs)
            throws IllegalArgumentException {
        super(context, attrs);
        boolean thumbChanged = false;

        paint = new Paint();
        setFocusable(true);
        setFocusableInTouchMode(true);
        // In the layout editor no drawables are loaded, so only what ImageView draws appears.
        if (!isInEditMode()) {
            paint.setAntiAlias(true);
            Drawable drawable = getResources().getDrawable(
                    R.drawable.progressbar_thumb_record_mix);

            // The view becomes the thumb's callback so the thumb can ask for redraws, and the
            // thumb takes the view's drawable state. A relayout is requested only when an earlier
            // thumb of a different size is replaced.
            if (drawable != null) {
                if ((drawable != null) && (drawable != thumb)) {
                    thumbChanged = (true);
                    if (thumb != null) {
                        thumb.setCallback(null);
                    }
                } else {
                    thumbChanged = false;
                }
                if (drawable != null) {
                    drawable.setCallback(this);
                    thumbInset = drawable.getIntrinsicWidth() / 3;

                    if (thumbChanged && thumb != null
                            && (drawable.getIntrinsicWidth() != thumb.getIntrinsicWidth() || drawable.getIntrinsicHeight() != thumb.getIntrinsicHeight())) {
                        requestLayout();
                    }
                }

                thumb = drawable;
                invalidate();
                if (thumbChanged) {
                    thumb.setState(getDrawableState());
                }
            }

            // With a LayerDrawable, the track and range drawables are its background and
            // secondaryProgress layers; a missing layer leaves null, which later code checks. Any
            // other drawable serves as both.
            drawable = getResources().getDrawable(R.drawable.mix_audio_factor_progress);
            if (drawable != null) {
                if (factorDrawable != null) {
                    factorDrawable.setCallback(null);
                }
                factorDrawable = drawable;
                factorDrawable.setCallback(this);
                if (factorDrawable instanceof LayerDrawable) {
                    progressDrawable = ((LayerDrawable) factorDrawable).findDrawableByLayerId(android.R.id.background);
                    secondaryDrawable = ((LayerDrawable) factorDrawable).findDrawableByLayerId(android.R.id.secondaryProgress);
                } else {
                    progressDrawable = factorDrawable;
                    secondaryDrawable = factorDrawable;
                }

                invalidate();
            }
        }
        ranges = new ArrayList<Rect>();
    }

    /**
     * A negative max becomes 0, and progress is pulled down to the new max. Nothing happens if the
     * value is unchanged.
     */
    public final synchronized void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (max != this.max) {
            this.max = max;
            if (progress > max) {
                progress = this.max;
            }
            updateThumbPosition();
            postInvalidate();
        }
    }

    public final synchronized int getMax() {
        return max;
    }

    public final synchronized int getProgress() {
        return progress;
    }

    /**
     * Stored without clamping; updateThumbPosition keeps only the thumb's right end inside the
     * bar.
     */
    public final synchronized void setProgress(int progress) {
        this.progress = progress;
        updateThumbPosition();
        postInvalidate();
    }

    /**
     * Adds a highlighted span in progress units; the next onDraw scales it by max.
     */
    public final synchronized void addRange(int start, int end) {
        Rect r = new Rect();
        r.left = start;
        r.right = end;

        ranges.add(r);
        postInvalidate();
    }

    public final synchronized void clearRanges() {
        ranges.clear();
        postInvalidate();
    }

    /**
     * Changes the newest range, or adds one if there are none, so a growing span can be updated in
     * place.
     */
    public final synchronized void updateLastRange(int start, int end) {
        if (ranges.size() > 0) {
            Rect r = ranges.get(ranges.size() - 1);
            r.left = start;
            r.right = end;

            postInvalidate();
        } else {
            addRange(start, end);
        }
    }

    /**
     * Vertical bounds are in padded coordinates, since onDraw shifts by the padding. Each drawable
     * is centred in the content height using its intrinsic height, or 4, 5 or 8 dp for track,
     * ranges and thumb when it has none. Example: a 40 px content height and a 10 px track give
     * top 15 and bottom 25. The track spans the width minus thumbInset on each side.
     */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth,
                                 int oldHeight) {
        int width = newWidth - getPaddingLeft() - getPaddingRight();
        int bottom;
        int top;
        int height = newHeight - getPaddingBottom() - getPaddingTop();
        if (progressDrawable != null) {
            if (progressDrawable.getIntrinsicHeight() > 0) {
                top = (height - progressDrawable.getIntrinsicHeight()) / 2;
                bottom = progressDrawable.getIntrinsicHeight() + top;
            } else {
                top = (height - AppInfo.dpToPx(4.0F)) / 2;
                bottom = AppInfo.dpToPx(4.0F) + top;
            }

            int inset = 0;
            if (thumbInset > 0) {
                inset = thumbInset;
            }

            progressDrawable.setBounds(inset, top, width - inset, bottom);
        }

        if (secondaryDrawable != null) {
            int availableHeight = newHeight - getPaddingBottom() - getPaddingTop();
            int availableTop;
            int availableBottom;

            if (secondaryDrawable.getIntrinsicHeight() > 0) {
                availableTop = (availableHeight - secondaryDrawable.getIntrinsicHeight()) / 2;
                availableBottom = secondaryDrawable.getIntrinsicHeight() + availableTop;
            } else {
                availableTop = (availableHeight - AppInfo.dpToPx(5.0F)) / 2;
                availableBottom = AppInfo.dpToPx(5.0F) + availableTop;
            }

            // Zero width here; onDraw sets left and right for each range.
            secondaryDrawable.setLevel(maxLevel);
            secondaryDrawable.setBounds(0, availableTop, 0, availableBottom);
        }

        if (thumb != null) {
            int availableHeight = newHeight - getPaddingBottom() - getPaddingTop();
            int availableTop;
            int availableBottom;
            if (thumb.getIntrinsicHeight() > 0) {
                availableTop = (availableHeight - thumb.getIntrinsicHeight()) / 2;
                availableBottom = thumb.getIntrinsicHeight() + availableTop;
            } else {
                availableTop = (availableHeight - AppInfo.dpToPx(8.0F)) / 2;
                availableBottom = AppInfo.dpToPx(8.0F) + availableTop;
            }

            thumb.setBounds(0, availableTop, thumb.getIntrinsicWidth(),
                    availableBottom);
            updateThumbPosition();
        }
    }

    /**
     * Puts the thumb at progress/max of the usable width, then clamps it so its right end stays
     * inside. Example: width 300, thumb 30 and max 100 give 150 for progress 50, and 270 instead
     * of 300 for progress 100. A max of 0 gives position 0 before the clamp. The vertical bounds
     * from onSizeChanged are kept.
     */
    private synchronized void updateThumbPosition() {
        float scale = 0;
        if (max > 0) {
            scale = (float) progress / (float) max;
        }

        int width = getUsableWidth();
        int thumbPos = (int) (scale * ((float) width));
        if (thumb != null) {
            int top = thumb.getBounds().top;
            int bottom = thumb.getBounds().bottom;

            thumbPos = Math.min(thumbPos, width - thumb.getIntrinsicWidth());

            thumb.setBounds(thumbPos, top, thumbPos
                    + thumb.getIntrinsicWidth(), bottom);
        }

        invalidate();
    }

    /**
     * Draws the track, then the ranges, then the thumb on top, all shifted by the padding.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());

        if (progressDrawable != null) {
            progressDrawable.draw(canvas);
        }

        if (secondaryDrawable != null) {
            int top = secondaryDrawable.getBounds().top;
            int buttom = secondaryDrawable.getBounds().bottom;
            int width = getUsableWidth();

            // Each range maps value/max of the width plus thumbInset, with the right edge capped
            // at width - thumbInset. Example: width 300, max 100 and inset 10 turn 20..50 into
            // 70..160, and 90..100 into 280..290. One drawable is given new bounds and drawn again
            // for each range.
            for (Rect r : ranges) {
                // left
                int start = (int) (width * ((float) r.left / (float)
                        max)) + thumbInset;
                int right = (int) (width * ((float) r.right / (float)
                        max)) + thumbInset;
                right = Math.min(right, width - thumbInset);
                secondaryDrawable.setBounds(start, top, right, buttom);
                secondaryDrawable.draw(canvas);
            }

        }

        if (thumb != null) {
            thumb.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Width is the given size, or 0 if unspecified. Height is the larger of the intrinsic heights
     * of the factor drawable and the thumb, capped by any given height size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        if (factorDrawable != null) {
            height = factorDrawable.getIntrinsicHeight();
        }

        if (thumb != null) {
            height = Math.max(height, thumb.getIntrinsicHeight());
        }

        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, View.MeasureSpec
                    .getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Expects the Bundle built by onSaveInstanceState. Only the parent's state is kept, so
     * progress, max and ranges are not restored.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        Parcelable sup = bundle.getParcelable("SUPER");
        super.onRestoreInstanceState(sup);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        return bundle;
    }

    private int getUsableWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Every event is consumed. Down asks the listener whether to track; with no listener, tracking
     * always starts. While tracking, each move sets progress from x, clamped to 0..max: padding
     * 10, usable width 300 and x 160 give a scale of 0.5, which is 50 of max 100. Up or cancel
     * ends tracking and calls onStopTracking even when tracking was refused.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (listener != null) {
                    dragging = listener.onStartTracking();
                } else {
                    dragging = true;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    float mouseX = event.getX();
                    float scale;
                    int width = getWidth();
                    int available = width - getPaddingLeft() - getPaddingRight();
                    scale = 0.0f;

                    if (available > 0) {
                        scale = (float) ((mouseX - getPaddingLeft()) / available);
                    }

                    if (scale < 0.0f) {
                        scale = 0.0f;
                    }

                    if (scale > 1.0f) {
                        scale = 1.0f;
                    }

                    progress = (int) (scale * (double) this.max);
                    updateThumbPosition();

                    if (notifyOnMove && listener != null) {
                        listener.onProgressChanged(this);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.onStopTracking(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The result of onStartTracking turns dragging on or off; the result of onStopTracking is not
     * used here.
     */
    public interface OnSeekListener {
        void onProgressChanged(MixAudioSeekBar seekBar);

        boolean onStartTracking();

        boolean onStopTracking(MixAudioSeekBar seekBar);
    }

    public final void setOnSeekListener(OnSeekListener listener) {
        this.listener = listener;
    }
}
