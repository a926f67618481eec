package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.rd.xpkuisdk.adapter.ItemList;
import com.rd.xpkuisdk.model.BaseTransitionItem;

/**
 * A horizontal scroll view whose items are the views of an ItemList, laid side by side in the
 * row given by setParentContainer (a LinearLayout inside this view).
 */
public class HorizontalListViewEx extends HorizontalScrollView {
    private LinearLayout container;

    public HorizontalListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setParentContainer(LinearLayout container) {
        this.container = container;
    }

    /**
     * Shows the list's item views, in its order, in place of the ones before.
     */
    public final void setItemList(ItemList list) {
        container.removeAllViews();
        for (BaseTransitionItem item : list.getItems()) {
            View view = item.getView();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }
}
