package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * The camera's watermark strip: a horizontal scroll view around one row (its single child, filled
 * by the list's adapter). select marks one item, scrolls it to the middle and reports it.
 */
public class HorizontalListViewCamera extends HorizontalScrollView {

    public interface OnSelectListener {
        void onSelect(int index);
    }

    private OnSelectListener selectListener;
    private int currentIndex = -1;

    public HorizontalListViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * @return the selected item, or -1 before the first selection
     */
    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final int getItemCount() {
        ViewGroup row = getRow();
        return row == null ? 0 : row.getChildCount();
    }

    /**
     * Does nothing for an index outside the items.
     */
    public final void select(int index) {
        ViewGroup row = getRow();
        if (row == null || index < 0 || index >= row.getChildCount()) {
            return;
        }
        currentIndex = index;
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setSelected(i == index);
        }
        View item = row.getChildAt(index);
        smoothScrollTo(item.getLeft() + item.getWidth() / 2 - getWidth() / 2, 0);
        if (selectListener != null) {
            selectListener.onSelect(index);
        }
    }

    private ViewGroup getRow() {
        return getChildCount() > 0 && getChildAt(0) instanceof ViewGroup ? (ViewGroup) getChildAt(0) : null;
    }
}
