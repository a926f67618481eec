package com.rd.kx.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.kx.R;

import java.util.ArrayList;

/**
 * A row of items (an icon over a title), each known by an id, that scrolls sideways. One item at
 * a time is selected; a tap selects it and reports the click. Each item is inflated from the item
 * layout, which holds an ImageView ivItemImage, a TextView tvItemTitle and, optionally, a view
 * ivSelectedFrame shown on the selected item.
 */
public class HorizontalListView extends HorizontalScrollView {

	/** A tap on the item with this id. */
	public interface ItemListener {
		void onItemClicked(int id);
	}

	/** The selection moved to another item, by a tap (isTouch) or from code. */
	public interface OnItemChangeListener {
		void onItemSelected(View view, int id, boolean isTouch);

		/** @return true when the long press was used */
		boolean onItemLongClick(View view, int id);
	}

	/** Items as a group of options of which one is checked: the checked one is the selected one. */
	public interface OnItemCheckedListener {
		/** The item was checked, or unchecked because another one was. */
		void onItemChecked(View view, int id, boolean checked);

		/** @return true when the tap was used, and the item is then not checked */
		boolean onItemClicked(View view, int id);
	}

	private static final class Item {
		final int id;
		final View view;
		String title;

		Item(int id, View view) {
			this.id = id;
			this.view = view;
		}
	}

	private final LinearLayout container;
	private final LayoutInflater inflater;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private int itemLayout = R.layout.horizontal_list_item;
	private int selectedId = -1;
	private boolean playing;
	private ItemListener itemListener;
	private OnItemChangeListener changeListener;
	private OnItemCheckedListener checkedListener;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		inflater = LayoutInflater.from(context);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** The layout of the items added afterwards. */
	public final void setItemLayout(int layoutId) {
		itemLayout = layoutId;
	}

	public final void setItemListener(ItemListener listener) {
		itemListener = listener;
	}

	public final void setOnItemChangeListener(OnItemChangeListener listener) {
		changeListener = listener;
	}

	public final void setOnItemCheckedListener(OnItemCheckedListener listener) {
		checkedListener = listener;
	}

	public final void clearItems() {
		container.removeAllViews();
		items.clear();
		selectedId = -1;
		playing = false;
	}

	/** Nothing selected or playing, scrolled back to the first item. */
	public final void reset() {
		selectedId = -1;
		playing = false;
		scrollTo(0, 0);
		refresh();
	}

	/** Shows each item's selected and playing state again. */
	public final void refresh() {
		for (Item item : items) {
			showState(item);
		}
		container.requestLayout();
	}

	/**
	 * Adds an item, or changes the icon and title of the one with this id.
	 *
	 * @param icon a drawable resource, or 0 for none
	 */
	public final void addItem(final int id, int icon, String title) {
		Item item = find(id);
		if (item == null) {
			View view = inflater.inflate(itemLayout, container, false);
			item = new Item(id, view);
			items.add(item);
			container.addView(view);
			final Item added = item;
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemTapped(added);
				}
			});
			view.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return changeListener != null && changeListener.onItemLongClick(v, id);
				}
			});
		}
		ImageView image = (ImageView) item.view.findViewById(R.id.ivItemImage);
		if (image != null && icon != 0) {
			image.setImageResource(icon);
		}
		TextView text = (TextView) item.view.findViewById(R.id.tvItemTitle);
		if (text != null) {
			text.setText(title);
			text.setVisibility(title == null || title.length() == 0 ? GONE : VISIBLE);
		}
		item.title = title;
		item.view.setEnabled(isEnabled());
		showState(item);
	}

	/** Selects the item with this id, as the program does (not a tap). */
	public final void selectItem(int id) {
		Item item = find(id);
		if (item != null) {
			select(item, false);
		}
	}

	/** The id of the selected item, -1 when none is. */
	public final int getSelectedIndex() {
		return selectedId;
	}

	/** The title of the selected item, null when none is. */
	public final String getSelectedName() {
		Item item = find(selectedId);
		return item == null ? null : item.title;
	}

	public final int getCount() {
		return items.size();
	}

	/** Marks the selected item as playing (its view is activated). */
	public final void startPlayback() {
		playing = true;
		refresh();
	}

	public final void stopPlayback() {
		playing = false;
		refresh();
	}

	@Override
	public void setEnabled(boolean enabled) {
		for (Item item : items) {
			item.view.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	private void onItemTapped(Item item) {
		if (!isEnabled()) {
			return;
		}
		if (checkedListener != null && checkedListener.onItemClicked(item.view, item.id)) {
			return;
		}
		select(item, true);
		if (itemListener != null) {
			itemListener.onItemClicked(item.id);
		}
	}

	private void select(Item item, boolean touch) {
		Item previous = find(selectedId);
		selectedId = item.id;
		if (previous != null && previous != item) {
			showState(previous);
			if (checkedListener != null) {
				checkedListener.onItemChecked(previous.view, previous.id, false);
			}
		}
		showState(item);
		scrollToItem(item);
		if (changeListener != null) {
			changeListener.onItemSelected(item.view, item.id, touch);
		}
		if (checkedListener != null) {
			checkedListener.onItemChecked(item.view, item.id, true);
		}
	}

	private void showState(Item item) {
		boolean selected = item.id == selectedId;
		item.view.setSelected(selected);
		item.view.setActivated(selected && playing);
		View frame = item.view.findViewById(R.id.ivSelectedFrame);
		if (frame != null) {
			frame.setVisibility(selected ? VISIBLE : INVISIBLE);
		}
	}

	/** Scrolls just enough to show the whole item, once it is laid out. */
	private void scrollToItem(final Item item) {
		post(new Runnable() {
			@Override
			public void run() {
				int left = item.view.getLeft(), right = item.view.getRight();
				int scrollX = getScrollX();
				if (left < scrollX) {
					smoothScrollTo(left, 0);
				} else if (right > scrollX + getWidth()) {
					smoothScrollTo(right - getWidth(), 0);
				}
			}
		});
	}

	private Item find(int id) {
		for (Item item : items) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}
}
