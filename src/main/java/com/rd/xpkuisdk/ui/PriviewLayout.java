/*
 * In drag mode, intercepts every touch before the children see it and forwards a copy, shifted
 * into the dragged view's coordinates, to the first DraggedView in the tree. Drag mode is switched
 * from outside; outside it, the normal RelativeLayout handling applies.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The preview screen's root. In drag mode it takes every touch from its children, the one that
 * started the drag included, and hands it to its DraggedView.
 */
public class PriviewLayout extends RelativeLayout {
    private boolean dragMode;
    private DraggedView draggedView;

    public PriviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setDragMode(boolean dragMode) {
        this.dragMode = dragMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // If drag mode is switched on mid-gesture, interception makes the framework send the child
        // that held the touch a cancel and route later events here.
        return dragMode || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragMode) {
            return super.onTouchEvent(event);
        }
        if (draggedView == null) {
            // A found view is kept for the life of the layout; a null result is looked up again on
            // the next event.
            draggedView = findDraggedView(this);
        }
        if (draggedView != null) {
            int[] own = new int[2], target = new int[2];
            getLocationOnScreen(own);
            draggedView.getLocationOnScreen(target);
            MotionEvent e = MotionEvent.obtain(event);
            // With the layout at screen (0, 100) and the dragged view at (40, 300), the event
            // shifts by (-40, -200), giving the view its own local coordinates.
            e.offsetLocation(own[0] - target[0], own[1] - target[1]);
            draggedView.dispatchTouchEvent(e);
            // Only the copy is recycled; the original event stays with the framework.
            e.recycle();
        }
        // The touch is consumed even when no DraggedView exists.
        return true;
    }

    private static DraggedView findDraggedView(ViewGroup group) {
        // Depth first, in child order, so the first match in layout order wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DraggedView) {
                return (DraggedView) child;
            }
            if (child instanceof ViewGroup) {
                DraggedView found = findDraggedView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
