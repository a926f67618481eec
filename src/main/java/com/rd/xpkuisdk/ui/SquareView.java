/*
 * Draws a radio button as a colored square that is outlined while checked. When a text attribute
 * is set, it also tints the square with an overlay color and centers the text on it. The border
 * rectangle is recomputed on every size change, and onDraw reads it for both the outline and the
 * text offset.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.rd.xpkuisdk.ResourceIds.ColorIds;
import com.rd.xpkuisdk.ResourceIds.DimenIds;
import com.rd.xpkuisdk.ResourceIds.StyleableIds;

public class SquareView extends RadioButton {
    private String text;
    private Paint textPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Rect boxRect = new Rect();
    private int color;

    public SquareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        text = "";
        TypedArray array = context.obtainStyledAttributes(attrs,
                StyleableIds.ATTRS);
        // getString yields null when the attribute is absent; the isEmpty check in onDraw covers
        // both null and empty.
        text = array.getString(StyleableIds.TEXT_ATTR);
        // The fill color falls back to the neutral color resource.
        color = array.getColor(StyleableIds.COLOR_ATTR,
                getResources().getColor(ColorIds.colorNeutral));
        array.recycle();
        // Create the text paint
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(getResources().getDimension(
                DimenIds.squareTextSize));
        // Create the border paint
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(
                ColorIds.colorBorder));
        // A 4-pixel stroke centered on a rect inset 2 pixels reaches exactly to the view's edges.
        borderPaint.setStrokeWidth(4);
        borderPaint.setStyle(Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The fill is drawn after the superclass, so it covers the whole canvas over the button's
        // default rendering.
        canvas.drawColor(color);
        if (isChecked()) {
            canvas.drawRect(boxRect, borderPaint);
        }
        // Draw the text if we've got it.
        if (!TextUtils.isEmpty(text)) {
            // The overlay also covers the whole canvas, including the checked border drawn just
            // before.
            canvas.drawColor(getResources().getColor(
                    ColorIds.colorOverlay));
            int txtWidth = (int) textPaint.measureText(text);

            FontMetrics fm = textPaint.getFontMetrics();
            int x = (int) (
                    (getWidth() - txtWidth) / 2
                    ) + 0;

            // For example, height 100, ascent -20 and descent 5 give 50 + 10 - 5 + 2 = 57; adding
            // boxRect.top (2) makes the baseline 59.
            int y = (int) ((int) (getHeight() / 2 + Math.abs(fm.ascent) / 2) - Math.abs(fm.descent)) + 2;
            canvas.drawText(text, x, y + boxRect.top, textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boxRect.set(0 + 2, 0 + 2, getWidth() - 2, getHeight() - 2);
    }
}
