/*
 * Abstract base for one selectable transition cell. The constructor saves the context and index,
 * gets a LayoutInflater, then calls the subclass's initView, which must build the view that
 * getView returns. Subclasses also implement setCurrentIndex and release. They read the shared
 * fields (index, targetIndex, selected and the two listeners) that the final setters fill in.
 */
package com.rd.xpkuisdk.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseTransitionItem {

    /**
     * 回调 获取当前选中的转场
     */
    public interface OnItemSelectListener {
        public void onItemSelected(int newIndex, BaseTransitionItem item);
    }

    public interface OnIndexChangeListener {
        public void onIndexChanged(int index);
    }

    public interface OnValueChangeListener {
        public void onValueChanged(int value);
    }

    protected Context context;
    /**
     * -1 marks an item with no position; TransitionHolder ignores clicks while index is -1.
     */
    protected int index = -1;
    protected View view;

    protected LayoutInflater inflater;

    /**
     * Negative means no target; TransitionHolder then selects 0 on click.
     */
    protected int targetIndex = -1;
    protected boolean selected = false;

    protected OnValueChangeListener valueListener;
    protected OnIndexChangeListener indexListener;

    public BaseTransitionItem(Context context, int index) {
        super();
        this.context = context;
        this.index = index;
        // The inflater must exist before initView runs, since subclasses inflate their layout with
        // it.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs inside the super constructor, before the subclass constructor body and field
        // initializers, so a subclass's own fields are not yet set while initView executes.
        initView();
    }

    public abstract void initView();

    public abstract void setCurrentIndex(int currentIndex);

    public abstract void release();

    public final View getView() {
        return view;
    }

    public final void setValueListener(OnValueChangeListener listener) {
        valueListener = listener;
    }

    public final void setIndexListener(OnIndexChangeListener listener) {
        indexListener = listener;
    }

    public final int getIndex() {
        return index;
    }


    public final void setSelected(boolean selected) {
        this.selected = selected;
    }


    public final void setTargetIndex(int target) {
        targetIndex = target;
    }

}
