package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * One row of equal cells whose items are reordered by dragging. A long press starts a drag; the
 * host moves it with updateDrag while the other cells make room. cancelDrag drops the item where
 * it points (the adapter moves it there), endDrag drops it where it came from (the host deletes
 * it). With a draggable adapter (setDraggableAdapter) the grid runs the drag itself: the item
 * follows the finger and is moved where it is let go, and a tap on an item that may be removed
 * is reported with the id -1.
 */
public class DraggableGridView extends ExpTwoWayView {

    /**
     * The adapter moves its data; the grid then selects the moved item.
     */
    public interface DragAdapter {
        void moveItem(int sourcePosition, int targetPosition);

        void setSelectedPosition(int position);
    }

    public interface DragListener {
        void onItemDragStart(int index, View view);

        void onItemDragEnd();
    }

    /**
     * An adapter whose items are reordered by the grid's own drags.
     */
    public interface DraggableItemListener {
        void moveItem(int from, int to);

        /** The items' file paths, in their order. */
        ArrayList<String> getPaths();

        /** A drag now spans the cells from start to end (it shifts them). */
        default void onSelectionRangeChanged(int start, int end) {
        }
    }

    private DragListener dragListener;
    private DraggableItemListener draggableListener;
    /**
     * -1 while no drag runs.
     */
    private int dragSource = -1;
    private int dragTarget = -1;

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (draggableListener == null
                        && (dragListener == null || !(getAdapter() instanceof DragAdapter))) {
                    return false;
                }
                dragSource = dragTarget = position;
                if (dragListener != null) {
                    dragListener.onItemDragStart(position, view);
                }
                // The host floats a picture of the item; its cell stays empty meanwhile. A grid
                // that drags by itself moves the item's own cell instead.
                if (draggableListener == null) {
                    view.setVisibility(INVISIBLE);
                }
                return true;
            }
        });
    }

    public final void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    /**
     * Shows the adapter's items (when it is a list adapter; null empties the grid) and lets the
     * grid reorder them by dragging.
     */
    public final void setDraggableAdapter(DraggableItemListener adapter) {
        draggableListener = adapter;
        setAdapter(adapter instanceof ListAdapter ? (ListAdapter) adapter : null);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (draggableListener != null && view != null && isRemovable(view)) {
            id = -1;
        }
        return super.performItemClick(view, position, id);
    }

    /**
     * An item shows a close button when it may be removed; without one, its tag says whether it
     * is kept ("true") or not.
     */
    private static boolean isRemovable(View view) {
        View close = view.findViewById(android.R.id.closeButton);
        if (close != null) {
            return close.getVisibility() == VISIBLE;
        }
        return "false".equals(view.getTag());
    }

    /**
     * @param heightResId dimension resource of a cell's height
     * @param widthResId  dimension resource of a cell's width
     */
    public final void setItemSize(int heightResId, int widthResId) {
        itemHeight = getResources().getDimensionPixelSize(heightResId);
        itemWidth = getResources().getDimensionPixelSize(widthResId);
        requestLayout();
    }

    /**
     * Points the dragged item at the cell under x.
     *
     * @param x on the screen's x axis
     * @param y from the top of the row (not used: the grid is one row)
     */
    public final void updateDrag(int x, int y) {
        if (dragSource < 0 || getAdapter() == null) {
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        int cell = getCellWidth();
        int left = getChildCount() > 0 ? getChildAt(0).getLeft() : getPaddingLeft();
        int target = cell > 0
                ? getFirstVisiblePosition() + (x - location[0] - left) / cell : dragSource;
        target = Math.max(0, Math.min(getAdapter().getCount() - 1, target));
        if (target != dragTarget) {
            dragTarget = target;
            layoutDrag();
        }
    }

    /**
     * Ends the drag with the item back in its place (it is being deleted).
     */
    public final void endDrag() {
        finishDrag(false);
    }

    /**
     * Ends the drag with the item moved to the cell it points at, and selects it there.
     */
    public final void cancelDrag() {
        finishDrag(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A drag that no one took over ends where the finger is lifted.
        if (dragSource >= 0 && draggableListener != null
                && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            updateDrag((int) ev.getRawX(), (int) ev.getY());
            return true;
        }
        if (dragSource >= 0 && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean handled = super.onTouchEvent(ev);
            cancelDrag();
            return handled;
        }
        return super.onTouchEvent(ev);
    }

    private int getCellWidth() {
        int width = itemWidth;
        if (width <= 0 && getChildCount() > 0) {
            width = getChildAt(0).getWidth();
        }
        return width + getHorizontalSpacing();
    }

    /**
     * Shifts the cells between source and target one place toward the source, so the target cell
     * is free.
     */
    private void layoutDrag() {
        int cell = getCellWidth();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            int position = first + i;
            float shift = 0;
            if (position == dragSource) {
                shift = (dragTarget - dragSource) * cell;
            } else if (dragSource < position && position <= dragTarget) {
                shift = -cell;
            } else if (dragTarget <= position && position < dragSource) {
                shift = cell;
            }
            getChildAt(i).setTranslationX(shift);
        }
        if (draggableListener != null) {
            draggableListener.onSelectionRangeChanged(Math.min(dragSource, dragTarget),
                    Math.max(dragSource, dragTarget));
        }
    }

    private void finishDrag(boolean move) {
        if (dragSource < 0) {
            return;
        }
        int source = dragSource, target = dragTarget;
        dragSource = dragTarget = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationX(0);
            child.setVisibility(VISIBLE);
        }
        if (move && source != target && draggableListener != null) {
            draggableListener.moveItem(source, target);
            if (getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }
        } else if (move && source != target) {
            DragAdapter adapter = (DragAdapter) getAdapter();
            adapter.moveItem(source, target);
            adapter.setSelectedPosition(target);
            View view = getChildAt(target - getFirstVisiblePosition());
            if (view != null) {
                performItemClick(view, target, getItemIdAtPosition(target));
            }
        }
        if (dragListener != null) {
            dragListener.onItemDragEnd();
        }
    }
}
