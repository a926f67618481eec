package com.rd.xpkuisdk.hb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose section headers stay pinned at the top: the header of the section in view is drawn
 * over the first row, and the next header pushes it up as it arrives.
 */
public class PinnedSectionListView extends ListView {

    /**
     * The adapter says which of its view types are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!(getAdapter() instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
        int first = getFirstVisiblePosition();
        int section = first;
        while (section >= 0 && !isHeader(adapter, section)) {
            section--;
        }
        // No header above, or the header is itself fully in place: nothing to pin.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        // Bound again on every draw, so it follows changes of the data.
        pinnedView = adapter.getView(section, pinnedView, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        int top = getPaddingTop();
        // The next header on screen pushes the pinned one up.
        for (int i = 1; i < getChildCount(); i++) {
            if (isHeader(adapter, first + i)) {
                top = Math.min(top, getChildAt(i).getTop() - pinnedView.getHeight());
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        pinnedView.draw(canvas);
        canvas.restore();
    }

    private static boolean isHeader(PinnedSectionListAdapter adapter, int position) {
        return position < adapter.getCount() && adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }
}
