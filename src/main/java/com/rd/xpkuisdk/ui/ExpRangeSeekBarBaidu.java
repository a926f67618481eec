package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The range bar of milliseconds, as the music lists use it.
 */
public class ExpRangeSeekBarBaidu extends RangeSeekBarBaidu<Long> {

    public ExpRangeSeekBarBaidu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final Long toValue(long v) {
        return v;
    }
}
