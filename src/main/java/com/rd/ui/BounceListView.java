package com.rd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List that overscrolls by up to a fifth of its height at either end and springs back, instead of
 * stopping dead.
 */
public class BounceListView extends ListView {

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, getHeight() / 5, isTouchEvent);
    }
}
