/*
 * Mutable holder for one progress reading: an integer progress, a point, a rectangle and a public
 * progressRatio, with getters, setters and a toString for logging.
 */
package com.rd.xpkuisdk.model;

import android.graphics.Point;
import android.graphics.RectF;

/**
 * 进度数据
 */
public final class ChartProgressInfo {

    private int progress;
    private Point point;
    public double progressRatio;
    private RectF rect;


    public final int getProgress() {
        return progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final Point getPoint() {
        return point;
    }

    public final void setPoint(Point point) {
        this.point = point;
    }

    public final RectF getRect() {
        return rect;
    }

    public final void setRect(RectF rect) {
        this.rect = rect;
    }

    @Override
    public final String toString() {
        // Calls toShortString on rect, so setRect must have been given a rectangle before this
        // runs; progressRatio prints under the label py.
        return "ChartProgressInfo [nProgress=" + progress + ", pPoint=" + point + ", mRectF="
                + rect.toShortString() + ", py=" + progressRatio + "]";
    }

}
