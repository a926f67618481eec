/*
 * TextView that paints a filled red circle behind its own white, centred text; the circle is
 * centred and its radius is half the shorter side.
 */
package com.rd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * 圆形计数: a count drawn in white on a red disc.
 */
public class RingView extends android.widget.TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0xe0, 0x30, 0x30));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        // Called after the circle, so the text draws on top of it.
        super.onDraw(canvas);
    }
}
