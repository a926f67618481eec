/*
 * Masks a preview area down to a centred square: onLayout splits the view into a top band, a
 * middle square as wide as the view and a bottom band, and onDraw fills both bands with the mask
 * colour and draws the preview drawable into the square.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.rd.xpkuisdk.ResourceIds.ColorIds;
import com.rd.xpkuisdk.ResourceIds.DrawableIds;

/**
 * 摄像winView 1:1比例
 */
public class CamareHolderView extends View
{
    /** 填充画笔 */
    private Paint fillPaint = new Paint();
    private Rect topRect = new Rect();
    private Rect downRect = new Rect();
    private Rect middleRect = new Rect();

    public CamareHolderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(getResources().getColor(ColorIds.camera_holder_mask));
        drawable = getResources().getDrawable(DrawableIds.camera_holder_preview);
    }

    private Drawable drawable;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawRect(topRect, fillPaint);
        drawable.setBounds(middleRect);
        drawable.draw(canvas);
        canvas.drawRect(downRect, fillPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The rects are recomputed only when the bounds change; before the first layout they are
        // empty and nothing shows.
        if (changed)
        {
            int w = getWidth();
            int h = getHeight();
            // A 1080×1920 view gives no = 420, so top is 0–420, the square 420–1500 and bottom
            // 1500–1920. If width exceeds height, no is negative and the middle rect reaches past
            // the top and bottom of the view.
            int no = (h - w) / 2;
            topRect.set(0, 0, w, no);
            middleRect.set(0, topRect.bottom, w, h - no);
            downRect.set(0, middleRect.bottom, w, h);
        }
    }
}
