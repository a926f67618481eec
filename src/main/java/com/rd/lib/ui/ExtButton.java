package com.rd.lib.ui;

import android.content.Context;
import android.graphics.Outline;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;

import com.rd.kx.ui.Rotatable;

/**
 * 扩展按钮: an icon above its text, rounded corners, a click interval within which repeated
 * clicks are dropped, and turning with the device orientation.
 */
public class ExtButton extends Button implements Rotatable {
    /** Clicks closer than this to the last accepted one are dropped; 0 accepts every click. */
    private int clickInterval;
    private long lastClickTime;
    private int cornerRadius;

    public ExtButton(Context context) {
        super(context);
    }

    public ExtButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param interval in milliseconds
     */
    public final void setClickInterval(int interval) {
        clickInterval = interval;
    }

    @Override
    public boolean performClick() {
        long now = SystemClock.uptimeMillis();
        if (lastClickTime != 0 && now - lastClickTime < clickInterval) {
            return false;
        }
        lastClickTime = now;
        return super.performClick();
    }

    /**
     * Shows the drawable above the text.
     */
    public final void setIcon(int resId) {
        setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    /**
     * @param style 0 drops the background and the icons, so the button shows its text (or a
     *              background or icon set afterwards) alone
     */
    public final void setStyle(int style) {
        if (style == 0) {
            setBackgroundResource(0);
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Clips the button to a rounded rectangle; a radius of half the height or more gives round
     * ends.
     */
    public final void setCornerRadius(int radius) {
        cornerRadius = radius;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        Math.min(cornerRadius, Math.min(view.getWidth(), view.getHeight()) / 2));
            }
        });
        setClipToOutline(true);
    }

    /**
     * Turns the button against the device, so it stays upright for the user.
     */
    @Override
    public final void rotateTo(int degree) {
        animate().rotation(-degree).setDuration(200).start();
    }
}
