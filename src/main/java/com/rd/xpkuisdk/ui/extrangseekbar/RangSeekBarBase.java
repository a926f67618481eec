/*
 * Base View for the range seek bar: it holds a touch-slop distance with a proximity check and
 * declares the listener interface that the concrete bar calls.
 */
package com.rd.xpkuisdk.ui.extrangseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滑块基类
 */
public class RangSeekBarBase extends View {
    /** 默认宽度 */
    protected final int defaultWidth = 120;
    /** 默认高度 */
    protected final int defaultHeight = 80;

    protected int touchSlop = 5;

    public RangSeekBarBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangSeekBarBase(Context context, AttributeSet attrs, int defVal) {
        super(context, attrs, defVal);
        // Replaces the field default of 5, so the slop in effect is 30 px.
        touchSlop = 30;
    }

    public final int getTouchSlop() {
        return touchSlop;
    }

    /**
     * 判断在滑动范围内
     */
    protected final boolean isWithinTouchSlop(float x, int y) {
        // True when the two coordinates are less than touchSlop apart, e.g. 100 and 125 pass and
        // 100 and 130 do not.
        return Math.abs(x - y) < touchSlop;
    }

    /**
     * 滑动块监听接口
     */
    public interface RangeSeekBarListener {
        /**
         * 按滑动块
         */
        boolean onThumbSelected(int index);

        /**
         * 手指松开触摸
         */
        void onRangeReleased(long start, long end, long progress);

        /**滑动移动*/
        void onValueChanged(long progress);
    }


}
