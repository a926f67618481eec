package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.ResourceIds;

/**
 * 大小刻度尺: a ruler of sticker scales from 0.5 to 3.0, one tick per 0.1, scrolled under a fixed
 * marker. An x on the ruler gives the scale there; a scale gives its x.
 */
public class SizePicker extends View {
    private static final double MIN_SCALE = 0.5, MAX_SCALE = 3.0, STEP = 0.1;
    private static final float STEP_DP = 12;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SizePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ruler's length in pixels.
     */
    public static int getPickerWidth() {
        return (int) Math.round((MAX_SCALE - MIN_SCALE) / STEP) * AppInfo.dpToPx(STEP_DP);
    }

    /**
     * @param x a position on the ruler, kept inside it
     * @return {the scale at x, the scale rounded to the nearest tick (the one shown)}
     */
    public final double[] getValues(int x) {
        double ratio = Math.max(0, Math.min(1, (double) x / getPickerWidth()));
        double scale = MIN_SCALE + ratio * (MAX_SCALE - MIN_SCALE);
        return new double[]{scale, Math.round(scale / STEP) * STEP};
    }

    /**
     * @return the position of scale on the ruler, the nearest end for a scale beyond it
     */
    public final int findPosition(float scale) {
        double ratio = (scale - MIN_SCALE) / (MAX_SCALE - MIN_SCALE);
        return (int) Math.round(Math.max(0, Math.min(1, ratio)) * getPickerWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(getResources().getColor(ResourceIds.ColorIds.colorLabel));
        paint.setStrokeWidth(2);
        int steps = (int) Math.round((MAX_SCALE - MIN_SCALE) / STEP);
        int stepWidth = AppInfo.dpToPx(STEP_DP);
        for (int i = 0; i <= steps; i++) {
            // Every whole and half scale gets a long tick.
            float length = i % 5 == 0 ? getHeight() / 2f : getHeight() / 4f;
            canvas.drawLine(i * stepWidth, getHeight() - length, i * stepWidth, getHeight(), paint);
        }
    }
}
