package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A list laid out as one row of equal cells, as wide as all of them; a horizontal scroll view
 * around it scrolls what does not fit. The cell size is the first item's, unless set.
 */
public class ExpTwoWayView extends GridView {
    protected int itemWidth, itemHeight;

    public ExpTwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStretchMode(NO_STRETCH);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        if (count > 0) {
            int width = itemWidth, height = itemHeight;
            if (width <= 0) {
                View first = getAdapter().getView(0, null, this);
                first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                width = first.getMeasuredWidth();
                height = first.getMeasuredHeight();
            }
            setColumnWidth(width);
            setNumColumns(count);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(count * width + (count - 1) * getHorizontalSpacing()
                    + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
