/*
 * Puts full-width header rows above a grid's items by wrapping the adapter given to setAdapter in
 * HeaderAdapter, which reads the shared headers list as it changes. Each header fills one row of
 * cells. The first cell returns the header's FullWidthRow, measured to the grid's inner width, and
 * the other cells return invisible BlankCells that copy its height. onMeasure passes the grid's
 * column count to the wrapper, because the number of header cells depends on it, and any change
 * refreshes the grid.
 */
package com.rd.gridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A grid with header rows above its items, each header as wide as the grid. The grid's adapter
 * is wrapped: each header takes one row's cells (the header in the first, blank cells of its
 * height in the others), so item positions of the grid start after them.
 */
public class HeaderGridView extends GridView {

	private final ArrayList<FrameLayout> headers = new ArrayList<FrameLayout>();
	private HeaderAdapter wrapper;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void addHeaderView(View view) {
		// Headers may be added before or after setAdapter: a wrapper made later reads the list,
		// and one made earlier is told to refresh.
		FrameLayout row = new FullWidthRow(getContext());
		row.addView(view);
		headers.add(row);
		if (wrapper != null) {
			wrapper.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		wrapper = adapter == null ? null : new HeaderAdapter(adapter);
		super.setAdapter(wrapper);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Kept at 1 or more so headerCells and the division and modulo in getView stay valid
		// before the grid knows its columns.
		int columns = Math.max(1, getNumColumns());
		if (wrapper != null && wrapper.columns != columns) {
			wrapper.columns = columns;
			wrapper.notifyDataSetChanged();
		}
	}

	/** A header's row: measured as wide as the grid, not as a column. */
	private final class FullWidthRow extends FrameLayout {

		FullWidthRow(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Before the grid has a measured width this is 0 or less, and the cell's own width
			// spec is kept.
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** A blank cell beside a header, as high as it. */
	private static final class BlankCell extends View {
		private final View header;

		BlankCell(Context context, View header) {
			super(context);
			this.header = header;
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The width is the cell's; the height is the header's last measured height, so the
			// blank cells line up with the header.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	private final class HeaderAdapter extends BaseAdapter {
		private final ListAdapter items;
		int columns = 1;

		HeaderAdapter(ListAdapter items) {
			this.items = items;
			// Passes the wrapped adapter's changes on to the grid.
			items.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		private int headerCells() {
			return headers.size() * columns;
		}

		@Override
		public int getCount() {
			return headerCells() + items.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : items.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : items.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return items.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return headers.isEmpty() && items.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			// Header cells can't be clicked or selected.
			return position >= headerCells() && items.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			return items.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// Header cells have no view type, so the grid does not recycle them and the same
			// header row is returned each time.
			return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_IGNORE
					: items.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headerCells()) {
				// For example, 2 headers in 3 columns make 6 header cells. Position 4 is header 1
				// (4 / 3) in column 1 (4 % 3), which is a blank cell, and position 7 is item 1.
				FrameLayout row = headers.get(position / columns);
				return position % columns == 0 ? row : new BlankCell(parent.getContext(), row);
			}
			return items.getView(position - headerCells(), convertView, parent);
		}
	}
}
