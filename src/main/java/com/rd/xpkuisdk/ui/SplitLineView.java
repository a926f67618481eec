/*
 * Draws a red vertical line at the horizontal middle of the screen, positioned from display-wide
 * metrics rather than the view's own width.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.rd.lib.storage.AppInfo;

public class SplitLineView extends View {
    private Paint linePaint = new Paint();
    private DisplayMetrics displayMetrics;

    public SplitLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setAntiAlias(true);
        linePaint.setColor(0xffff0000);
        displayMetrics = AppInfo.getDisplayMetrics();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = (displayMetrics.widthPixels / 2) - 1;
        // With a width of 1080, x is 539 and the rect spans 540 to 541, one pixel wide; with an
        // odd width of 1081 it spans 540 to 542.
        canvas.drawRect(new Rect((displayMetrics.widthPixels / 2), 0, (displayMetrics.widthPixels - x), getHeight()), linePaint);
    }
}
