/*
 * Horizontal adapter-backed list that scrolls by an offset kept in scrollOffset instead of moving
 * its content. Each layout returns every child to a per-view-type pool, finds from the known item
 * widths which item reaches into view at the current offset, then asks the adapter for items from
 * there until the right padding edge is filled, measuring each and remembering its width. Drags
 * change the offset directly; a fling runs an OverScroller whose position computeScroll feeds back
 * into the same offset, and each change lays the children out again and tells the scroll listener.
 */
package com.rd.thumbnail;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A list that lays its items out side by side and scrolls sideways, by drag and fling. Only the
 * items in view exist as child views (the first child is the first item in view); views that
 * scroll out are given back to the adapter for reuse. Each item is as wide as its layout params
 * say.
 */
public class TwoWayView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		/**
		 * After each move: the first item in view, how many are in view, and how many there are.
		 */
		void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/** Layout params of an item: its width and height in pixels. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private ListAdapter adapter;
	private OnScrollListener scrollListener;
	/**
	 * Measured width of each item seen so far, by position; emptied when the adapter or its data
	 * changes, since positions may then hold other items.
	 */
	private final SparseIntArray itemWidths = new SparseIntArray();
	/**
	 * Pool of reusable views, indexed by adapter view type; each inner list grows on demand and is
	 * read last in, first out.
	 */
	private final ArrayList<ArrayList<View>> recycled = new ArrayList<ArrayList<View>>();
	/**
	 * How many pixels of content lie left of the left padding edge; clampScroll keeps it between 0
	 * and the content width minus the inner width.
	 */
	private int scrollOffset;
	/**
	 * Position of the first child, also used to look up each child's view type when children are
	 * pooled.
	 */
	private int firstPosition;
	private final OverScroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop, minFling, maxFling;
	/**
	 * downX is where the gesture started, for the slop test; lastX is where the previous drag step
	 * ended.
	 */
	private float lastX, downX;
	private boolean dragging;

	/**
	 * Any data change drops the remembered widths and asks for layout, so the items are measured
	 * again.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			clampScroll();
			itemWidths.clear();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public TwoWayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFling = config.getScaledMinimumFlingVelocity();
		maxFling = config.getScaledMaximumFlingVelocity();
		setHorizontalScrollBarEnabled(false);
	}

	public final void setListAdapter(ListAdapter adapter) {
		setAdapter(adapter);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		removeAllViewsInLayout();
		recycled.clear();
		itemWidths.clear();
		scrollOffset = 0;
		firstPosition = 0;
		requestLayout();
	}

	public final void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// The offset is the sum of the widths before the position, unseen ones counted as wide as
		// the first; three items of 120 px before it give 360, which is then clamped.
		scrollOffset = 0;
		for (int i = 0; i < position; i++) {
			scrollOffset += widthOf(i);
		}
		clampScroll();
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	private int count() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/** An item's width; one not yet seen is taken to be as wide as the first. */
	private int widthOf(int position) {
		int width = itemWidths.get(position, -1);
		if (width < 0) {
			// When the first item has not been measured either, the width is 0.
			width = itemWidths.get(0, 0);
		}
		return width;
	}

	private int contentWidth() {
		int total = 0;
		for (int i = 0; i < count(); i++) {
			total += widthOf(i);
		}
		return total;
	}

	private void clampScroll() {
		// Example: 1000 px of content in a 400 px wide view with no padding allows offsets 0 to
		// 600; content narrower than the view allows only 0.
		int max = Math.max(0, contentWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
		scrollOffset = Math.max(0, Math.min(max, scrollOffset));
	}

	private View obtainView(int position) {
		int type = adapter.getItemViewType(position);
		View scrap = null;
		// Scrap is offered only when the type has a non-empty pool; otherwise the adapter gets
		// null and must build a view.
		if (type >= 0 && type < recycled.size() && !recycled.get(type).isEmpty()) {
			ArrayList<View> list = recycled.get(type);
			scrap = list.remove(list.size() - 1);
		}
		View child = adapter.getView(position, scrap, this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// Foreign or missing params are replaced by this class's own, defaulting to content width
		// and full height.
		if (!(params instanceof LayoutParams)) {
			params = params == null ? new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT) : new LayoutParams(params);
		}
		addViewInLayout(child, -1, params, true);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// A fixed width or height is imposed exactly; any other width lets the child choose, while
		// any other height is forced to this view's inner height.
		int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		child.measure(widthSpec, heightSpec);
		itemWidths.put(position, child.getMeasuredWidth());
		return child;
	}

	private void recycleChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			// Child i shows item firstPosition + i, so firstPosition must still name the old first
			// item while this runs; negative view types are not pooled.
			int type = adapter == null ? 0 : adapter.getItemViewType(firstPosition + i);
			if (type < 0) {
				continue;
			}
			while (recycled.size() <= type) {
				recycled.add(new ArrayList<View>());
			}
			recycled.get(type).add(getChildAt(i));
		}
		removeAllViewsInLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutChildren();
	}

	private void layoutChildren() {
		if (adapter == null || getWidth() == 0) {
			recycleChildren();
			return;
		}
		int oldFirst = firstPosition;
		recycleChildren();
		firstPosition = oldFirst;
		int total = count();
		if (total == 0) {
			firstPosition = 0;
			invalidate();
			return;
		}
		if (itemWidths.get(0, -1) < 0) {
			// The first item's width stands for the unseen ones, so it is measured first.
			View first = obtainView(0);
			// It is taken back out of the layout and pooled at once, so the fill loop below can
			// reuse it.
			removeViewInLayout(first);
			recycleView(0, first);
		}
		clampScroll();
		// The first item reaching into view, and where it starts.
		int position = 0, start = 0;
		// Skips whole items left of the offset; stopping at total - 1 keeps firstPosition on a
		// real item. Example: items 100 px wide and offset 250 skip items 0 and 1, leaving
		// position 2 at start 200.
		while (position < total - 1 && start + widthOf(position) <= scrollOffset) {
			start += widthOf(position);
			position++;
		}
		firstPosition = position;
		// Continuing that example, item 2 is placed 50 px left of the padding edge, so it shows
		// partly.
		int x = getPaddingLeft() + start - scrollOffset;
		int limit = getWidth() - getPaddingRight();
		int top = getPaddingTop();
		// Items are added until one would start at or past the right padding edge, or the items
		// run out.
		while (position < total && x < limit) {
			View child = obtainView(position);
			int width = child.getMeasuredWidth();
			child.layout(x, top, x + width, top + child.getMeasuredHeight());
			x += width;
			position++;
		}
		invalidate();
		// as a list does after each layout, the items in view are reported
		if (scrollListener != null) {
			scrollListener.onScroll(this, firstPosition, getChildCount(), count());
		}
	}

	private void recycleView(int position, View view) {
		int type = adapter.getItemViewType(position);
		if (type < 0) {
			return;
		}
		while (recycled.size() <= type) {
			recycled.add(new ArrayList<View>());
		}
		recycled.get(type).add(view);
	}

	/**
	 * Lays out again only when clamping leaves a real change, so dragging against either end does
	 * no work.
	 */
	private void scrollByPixels(int dx) {
		int before = scrollOffset;
		scrollOffset += dx;
		clampScroll();
		if (scrollOffset != before) {
			layoutChildren();
			awakenScrollBars();
		}
	}

	@Override
	public void computeScroll() {
		// While a fling runs, each frame moves the offset to the scroller's current x and asks for
		// another frame.
		if (scroller.computeScrollOffset()) {
			scrollByPixels(scroller.getCurrX() - scrollOffset);
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				// A down during a fling stops it and claims the gesture at once, so the touch that
				// catches a fling does not reach a child.
				dragging = !scroller.isFinished();
				scroller.forceFinished(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves within the touch slop stay with the children, so taps on items still reach
				// them.
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					lastX = ev.getX();
				}
				break;
			default:
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				scroller.forceFinished(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				// Past the slop, the parent is asked not to take the gesture back, so an enclosing
				// scrolling container does not steal a sideways drag.
				if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (dragging) {
					// Moving the finger left makes lastX - x positive, which raises the offset and
					// shows later items.
					scrollByPixels(Math.round(lastX - ev.getX()));
					lastX = ev.getX();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// Velocity is in pixels per second, capped at the system's maximum fling
					// speed.
					velocityTracker.computeCurrentVelocity(1000, maxFling);
					int velocity = (int) velocityTracker.getXVelocity();
					if (Math.abs(velocity) > minFling) {
						int max = Math.max(0, contentWidth() - getWidth() + getPaddingLeft() + getPaddingRight());
						// The velocity is negated because finger motion and offset run in opposite
						// directions; the fling is bounded to the same range clampScroll allows.
						scroller.fling(scrollOffset, 0, -velocity, 0, 0, max, 0, 0);
						postInvalidateOnAnimation();
					}
				}
				// falls through
			case MotionEvent.ACTION_CANCEL:
				// Both an up and a cancel end the drag and give the tracker back; the next event
				// obtains a new one.
				dragging = false;
				velocityTracker.recycle();
				velocityTracker = null;
				return true;
			default:
				return true;
		}
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// These three feed the framework's scroll bar math: total content width, current offset,
		// and the view's width as the visible part.
		return contentWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return scrollOffset;
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}
}
