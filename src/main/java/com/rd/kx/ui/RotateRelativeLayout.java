/*
 * Lays out, draws and routes touches for its children in a frame turned by a multiple of 90
 * degrees. rotateTo maps an orientation to an index and fades the layout out; after the fade's
 * duration it stores the index, requests layout and fades back in. onMeasure and onLayout swap
 * width and height for odd quarter turns. onMeasure also rebuilds touchMatrix, which maps this
 * view's touch points into the children's frame, and drawMatrix, its inverse, which dispatchDraw
 * and invalidateChildInParent use to map child content back onto the screen. The matrices follow a
 * new rotation only after the next measure pass.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public class RotateRelativeLayout extends RelativeLayout implements Rotatable {

    /**
     * Maps child coordinates to screen coordinates; after each measure it is the inverse of
     * touchMatrix.
     */
    private Matrix drawMatrix = new Matrix();
    private Matrix touchMatrix = new Matrix();
    /**
     * Index 0 to 3 chosen by rotateTo; toQuarterTurns turns it into the number of quarter turns.
     */
    private int rotation = 0;
    /**
     * Scratch rectangle reused by invalidateChildInParent, so each call avoids an allocation.
     */
    private RectF tmpRect = new RectF();

    /**
     * Constructor.
     *
     * @param context
     */
    public RotateRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context
     * @param attrs
     */
    public RotateRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        // Below API 16 the pressed state is pushed down to the children here, so they show it
        // together with this layout.
        if (Build.VERSION.SDK_INT < 16) {
            dispatchSetPressed(this.isPressed());
        }
    }

    /**
     * Ignores every setSelected call, including those a parent sends through dispatchSetSelected;
     * setSelectedSuper is the only way to change this view's own selection.
     */
    @Override
    public void setSelected(boolean selected) {
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);
    }

    public final void setSelectedSuper(boolean selected) {
        super.setSelected(selected);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (this.isInEditMode()) {
            super.dispatchDraw(canvas);
        } else {
            canvas.save();
            // Children draw in the rotated frame. Edit mode draws them unrotated.
            canvas.concat(drawMatrix);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Works on a copy so the caller's event keeps its original location; the copy is recycled
        // after dispatch.
        MotionEvent e = MotionEvent.obtain(event);
        float[] point = new float[] { e.getX(), e.getY() };
        touchMatrix.mapPoints(point);
        e.setLocation(point[0], point[1]);
        boolean result = super.dispatchTouchEvent(e);
        e.recycle();
        return result;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return super.dispatchTrackballEvent(event);
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // location holds the child's offset. The dirty rectangle is moved there, mapped through
        // drawMatrix to where it lands on screen, and rounded outward so partly covered pixels are
        // included.
        dirty.offset(location[0], location[1]);
        tmpRect.set(dirty);
        drawMatrix.mapRect(tmpRect);
        tmpRect.roundOut(dirty);
        invalidate(dirty);
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int degreeTurns = toQuarterTurns(rotation);
        if (degreeTurns % 2 > 0) {
            // For odd quarter turns the children are laid out with the edges swapped, matching the
            // swapped measure.
            super.onLayout(changed, t, l, b, r);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int degreeTurns = toQuarterTurns(rotation);
        if (degreeTurns % 2 > 0) {
            // Children are measured with the width and height specs swapped. The measured size is
            // then swapped back, so the parent sees the on-screen size.
            super.onMeasure(heightSpec, widthSpec);
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
        degreeTurns = toQuarterTurns(rotation);
        if (degreeTurns % 2 > 0) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
        touchMatrix.reset();
        // After the swap, measured width and height are the on-screen ones. Each case rotates by
        // its quarter turns, then translates by the measured size that brings the rotated area
        // back into positive coordinates.
        switch(degreeTurns) {
        case 0:
            touchMatrix.setRotate(0);
            touchMatrix.postTranslate(0, 0);
            break;
        case 1:
            touchMatrix.setRotate(90);
            touchMatrix.postTranslate(getMeasuredHeight(), 0);
            break;
        case 2:
            touchMatrix.setRotate(180);
            touchMatrix.postTranslate(getMeasuredWidth(), getMeasuredHeight());
            break;
        case 3:
            touchMatrix.setRotate(270);
            touchMatrix.postTranslate(0, getMeasuredWidth());
            break;
        }
        // A fresh Matrix is built on each call, and invert writes the inverse of touchMatrix into
        // it.
        drawMatrix = new Matrix(touchMatrix);
        touchMatrix.invert(drawMatrix);
    }

    /**
     * 旋转到指定角度
     *
     * @param orientation 角度
     */
    @Override
    public final void rotateTo(int orientation) {
        int to;
        // -orientation + 360 reverses the direction: orientation 90 gives 270 and index 3, and
        // orientation 270 gives 90 and index 1. Values that are not multiples of 90 fall to the
        // default, index 0.
        switch(Math.abs(-orientation + 360) % 360) {
            case 0:
            default:
                to = 0;
                break;
            case 90:
                to = 1;
                break;
            case 180:
                to = 2;
                break;
            case 270:
                to = 3;
                break;
        }

        // rotation changes only when the delayed task runs, so a call made during the fade-out
        // still compares against the old value.
        if (rotation != to) {
            final Animation anim = AnimationUtils.loadAnimation(this.getContext(),
                    android.R.anim.fade_out);
            this.startAnimation(anim);
            anim.getDuration();
            final int target = to;
            // 在淡出动画结束时改变布局方向
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // requestLayout leads to onMeasure, which rebuilds both matrices for the new
                    // turn.
                    rotation = target;
                    RotateRelativeLayout.this.requestLayout();
                    RotateRelativeLayout.this.invalidate();
                    Animation anim = AnimationUtils.loadAnimation(
                            RotateRelativeLayout.this.getContext(), android.R.anim.fade_in);
                    RotateRelativeLayout.this.startAnimation(anim);
                }
            }, anim.getDuration());
        }
    }

    /**
     * 将旋转序号转换为反向的四分之一圈数
     *
     * @param degrees 旋转序号
     * @return 四分之一圈数
     */
    private static int toQuarterTurns(int degrees) {
        // Index 3 becomes 1 and 1 becomes 3, while 0 and 2 stay as they are. A negative index from
        // -3 to -1 is first shifted into range.
        if(degrees < 0) {
            degrees = degrees + 4;
        }
        return (4 - degrees) % 4;
    }
}
