/*
 * Draws its drawable turned about the centre of the padded area, and animates between angles by
 * taking the shorter way round. rotateTo records the start angle, the target, the direction and
 * the end time. Each onDraw then works out the current angle from the animation clock and
 * invalidates again until the end time passes, so the turn advances only as frames are drawn.
 * setMirror and setImageDrawable set a mirror flag on FlipDrawable instances, including those
 * inside LayerDrawable layers. The mirror flag also makes FIT_CENTER scaling fill the view instead
 * of fitting it. onDraw does not call the parent's onDraw, so the parent's black fill is not drawn
 * here.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.rd.kx.util.FlipDrawable;

/**
 * 图像旋转控件
 */
public class RotateImageView extends TwoStateImageView implements Rotatable {

    /**
     * Degrees per second.
     */
    private int rotateSpeed = 270; 					/* 角速度 */
    /**
     * Angle drawn now, always in [0, 359]; it equals targetAngle once no animation is running.
     */
    private int currentAngle = 0;							/* 当前角度 */
    private int startAngle = 0;								/* 开始角度 */
    private int targetAngle = 0;							/* 结束角度 */
    private boolean clockwise = false;						/* 是否顺时针 */
    private boolean animationEnabled = true;
    private boolean rotatable = true;
    /**
     * startTime and endTime use the AnimationUtils clock in milliseconds; endTime is when the
     * current turn should reach targetAngle.
     */
    private long startTime = 0;
    private long endTime = 0;
    private boolean mirror = false;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setMirror(final boolean value) {
        mirror = value;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing the drawable here also clears its mirror flag, because setImageDrawable resets
        // the old drawable's flag.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        final Drawable old = getDrawable();
        super.setImageDrawable(drawable);
        // The old drawable is cleared before the new one is flagged. If both are the same object,
        // it ends mirrored.
        RotateImageView.updateMirror(old, false);
        RotateImageView.updateMirror(drawable, true);
    }

    /**
     * Walks LayerDrawable layers recursively, so FlipDrawable layers nested at any depth get the
     * flag; other drawable types are left untouched.
     */
    private static void updateMirror(final Drawable d, final boolean flag) {
        if (d instanceof FlipDrawable)
            ((FlipDrawable) d).setMirror(flag);
        else if (d instanceof LayerDrawable) {
            final LayerDrawable ld = (LayerDrawable) d;
            final int len = ld.getNumberOfLayers();
            for (int i = 0; i < len; ++i)
                RotateImageView.updateMirror(ld.getDrawable(i), flag);
        }
    }

    /**
     * 快速旋转
     */
    public final void rotateFast() {
        // Every later rotation of this view runs at 12 degrees/s.
        rotateSpeed = 12;
        rotateTo(6);
    }

    /**
     * @param enabled false turns the image to a new angle at once
     */
    public final void setAnimationEnabled(final boolean enabled) {
        animationEnabled = enabled;
    }

    /**
     * @param value false keeps the image at its angle whatever rotateTo asks
     */
    public final void setRotatable(final boolean value) {
        rotatable = value;
    }

    @Override
    public final void rotateTo(final int degree) {
        if (!rotatable)
            return;
        // Make sure angle is [0, 359]
        int temp = degree >= 0 ? degree % 360 : degree % 360 + 360;
        // Asking for the current target again does nothing, so a running animation is not
        // restarted.
        if (temp != targetAngle) {
            targetAngle = temp;
            // The new turn starts from whatever angle is on screen, even in the middle of an
            // animation.
            startAngle = currentAngle;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            // The difference is folded into [-179, 180] to take the shorter way: current 0 and
            // target 270 give 270, then -90, so the turn goes anticlockwise by 90 degrees.
            temp = targetAngle - currentAngle;
            temp = temp < 0 ? temp + 360 : temp; /* make it in range [0, 359] */
            temp = temp > 180 ? temp - 360 : temp; /* make it in range [-179, 180] */
            clockwise = temp >= 0;
            // Duration follows the speed: 90 degrees at 270 degrees/s ends 333 ms after the start.
            endTime = startTime + Math.abs(temp) * 1000 / rotateSpeed;
            // The timing fields are still set, but onDraw then finds current equal to target and
            // skips interpolation.
            if (!animationEnabled)
                currentAngle = targetAngle;
            invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Drawable drawable = getDrawable();
        if (drawable == null)
            return;

        Rect bounds = drawable.getBounds();
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;

        if (w == 0 || h == 0)
            return; // nothing to draw

        if (currentAngle != targetAngle) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < endTime) {
                // Angle grows linearly with elapsed time: 100 ms into an anticlockwise turn from 0
                // at 270 degrees/s gives -27, which wraps to 333.
                int deltaTime = (int) (time - startTime);
                int sgn = clockwise ? 1 : -1;
                int angle = startAngle + sgn * deltaTime * rotateSpeed / 1000;
                currentAngle = angle >= 0 ? angle % 360 : angle % 360 + 360;
                // Schedules the next frame. Once time reaches endTime the angle snaps to the
                // target and no further invalidate is posted.
                invalidate();
            } else
                currentAngle = targetAngle;
        }

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int width = getWidth() - paddingLeft - paddingRight;
        int height = getHeight() - paddingTop - paddingBottom;

        int saveCount = canvas.save();

        // Scale the drawable when it is larger than the view
        if (getScaleType() == ImageView.ScaleType.FIT_CENTER && (width < w || height < h)) {
            float scalex = (float) width / w;
            float scaley = (float) height / h;
            // Without mirror, the smaller factor fits the whole drawable inside the view. With
            // mirror, the larger factor fills both directions and may crop the drawable.
            float s = mirror ? Math.max(scalex, scaley) : Math.min(scalex, scaley);
            canvas.scale(s, s, width / 2f, height / 2f);
        }

        // Moves the origin to the centre of the padded area, rotates about that point, then shifts
        // back by half the drawable size so the drawable's centre sits on it; the negated angle
        // turns the image anticlockwise as currentAngle grows.
        canvas.translate(paddingLeft + (width / 2), paddingTop + (height / 2));
        canvas.rotate(-currentAngle);
        canvas.translate(-w / 2, -h / 2);
        try {
            // Drawing may fail, e.g. on a recycled bitmap; don't crash
            drawable.draw(canvas);
        } catch (Exception ex) {
        }
        // Returns to the save taken before scaling, undoing scale, translation and rotation
        // together.
        canvas.restoreToCount(saveCount);
    }
}
