package com.rd.xpkuisdk.adapter;

import android.graphics.Rect;
import android.view.View;

import com.rd.xpkuisdk.model.BaseTransitionItem;

import java.util.ArrayList;

/**
 * The items of a horizontal item list (themes, filters, transitions) and which of them is the
 * current one. An item that is tapped reports itself through its index or value listener and
 * becomes the current one; the one before is released. Without an OnSelectListener the new one
 * is shown as current through setCurrentIndex; with one, the listener is told its index and shows
 * the choice itself.
 */
public final class ItemList {

    public interface OnSelectListener {
        void onSelected(int index);
    }

    /** Passes an item's tap on to the list. */
    private final class TapListener implements BaseTransitionItem.OnIndexChangeListener,
            BaseTransitionItem.OnValueChangeListener {
        private final BaseTransitionItem item;

        TapListener(BaseTransitionItem item) {
            this.item = item;
        }

        @Override
        public void onIndexChanged(int index) {
            selectItem(item);
        }

        @Override
        public void onValueChanged(int value) {
            selectItem(item);
        }
    }

    private final ArrayList<BaseTransitionItem> items = new ArrayList<BaseTransitionItem>();
    private BaseTransitionItem selected;
    private OnSelectListener selectListener;

    public final void add(BaseTransitionItem item) {
        TapListener listener = new TapListener(item);
        item.setIndexListener(listener);
        item.setValueListener(listener);
        items.add(item);
    }

    public final BaseTransitionItem get(int position) {
        return items.get(position);
    }

    /** The items themselves, in list order. */
    public final ArrayList<BaseTransitionItem> getItems() {
        return items;
    }

    public final int size() {
        return items.size();
    }

    /** Drops the items and the current one. */
    public final void clear() {
        items.clear();
        selected = null;
    }

    /** Shows every item but the current one as released. */
    public final void refresh() {
        for (BaseTransitionItem item : items) {
            if (item != selected) {
                item.release();
            }
        }
    }

    public final void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    /**
     * Makes the first item of that index the current one; with none of that index there is no
     * current item.
     */
    public final void selectIndex(int index) {
        selectItem(find(index));
    }

    public final void selectItem(BaseTransitionItem item) {
        if (selected != null && selected != item) {
            selected.setSelected(false);
            selected.release();
        }
        selected = item;
        if (item != null) {
            item.setSelected(true);
            if (selectListener != null) {
                selectListener.onSelected(item.getIndex());
            } else {
                item.setCurrentIndex(item.getIndex());
            }
        }
    }

    /** The current item, or null. */
    public final BaseTransitionItem getSelectedItem() {
        return selected;
    }

    /** The index of the current item, or -1. */
    public final int getSelectedIndex() {
        return selected != null ? selected.getIndex() : -1;
    }

    /**
     * Scrolls the list (the scroll view that holds the items' views) to the item of that index,
     * once it is laid out.
     */
    public final void scrollTo(int index) {
        BaseTransitionItem item = find(index);
        final View view = item != null ? item.getView() : null;
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
                }
            });
        }
    }

    private BaseTransitionItem find(int index) {
        for (BaseTransitionItem item : items) {
            if (item.getIndex() == index) {
                return item;
            }
        }
        return null;
    }
}
