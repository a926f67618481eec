package com.rd.kx.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.rd.kx.modal.VideoItem;
import com.rd.model.IVideoItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of local videos to pick from, each known by its file path; picked items show a mark,
 * which subclasses draw in updateSelection. The list may be changed off the UI thread: refresh
 * redraws the grid on the UI thread.
 */
public abstract class BaseGridAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	protected ArrayList<VideoItem> items = new ArrayList<VideoItem>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Runnable notifier = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	public BaseGridAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * Shows on the view whether the item is picked.
	 */
	protected abstract void updateSelection(View view, VideoItem item);

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getVideoItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Null for a position outside the list.
	 */
	public final VideoItem getVideoItem(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	/**
	 * Replaces the items; entries that are not local videos are left out.
	 */
	public final void setItems(List<IVideoItemInfo> list) {
		items.clear();
		if (list != null) {
			for (IVideoItemInfo info : list) {
				if (info instanceof VideoItem) {
					items.add((VideoItem) info);
				}
			}
		}
		refresh();
	}

	/**
	 * Adds the item at the end, unless one with the same path is already there.
	 *
	 * @return whether it was added
	 */
	public boolean addItem(VideoItem item) {
		if (item == null || containsPath(item.getPath())) {
			return false;
		}
		items.add(item);
		return true;
	}

	/**
	 * Removes the item with the same path as this one.
	 *
	 * @return whether one was removed
	 */
	public boolean removeItem(VideoItem item) {
		if (item == null) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (samePath(items.get(i), item.getPath())) {
				items.remove(i);
				refresh();
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the removed item, null for a position outside the list
	 */
	public final VideoItem removeAt(int position) {
		if (position < 0 || position >= items.size()) {
			return null;
		}
		VideoItem item = items.remove(position);
		refresh();
		return item;
	}

	/**
	 * Moves an item: after it is taken out, it goes in at "to".
	 */
	public void moveItem(int from, int to) {
		if (from < 0 || from >= items.size() || to < 0 || to >= items.size()) {
			return;
		}
		items.add(to, items.remove(from));
		refresh();
	}

	public final void clear() {
		items.clear();
		refresh();
	}

	/**
	 * Redraws the grid on the UI thread, from any thread.
	 */
	public final void refresh() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifyDataSetChanged();
		} else {
			mainHandler.removeCallbacks(notifier);
			mainHandler.post(notifier);
		}
	}

	/**
	 * Picks or unpicks the item at the position, and shows it on its view.
	 *
	 * @return whether it is picked now
	 */
	public final boolean toggleSelection(View view, int position) {
		VideoItem item = getVideoItem(position);
		if (item == null) {
			return false;
		}
		item.setSelected(!item.isSelected());
		if (view != null) {
			updateSelection(view, item);
		}
		return item.isSelected();
	}

	public final VideoItem findByPath(String path) {
		for (VideoItem item : items) {
			if (samePath(item, path)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Picks the item with this path.
	 *
	 * @return the item, null when none has the path
	 */
	public final VideoItem selectByPath(String path) {
		VideoItem item = findByPath(path);
		if (item != null) {
			item.setSelected(true);
		}
		return item;
	}

	public final boolean containsPath(String path) {
		return findByPath(path) != null;
	}

	/**
	 * The items' paths, in their order.
	 */
	public ArrayList<String> getPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (VideoItem item : items) {
			paths.add(item.getPath());
		}
		return paths;
	}

	/**
	 * Unpicks every item.
	 */
	public final void resetSelection() {
		for (VideoItem item : items) {
			item.setSelected(false);
		}
		refresh();
	}

	/**
	 * Lets go of the items; the grid shows nothing afterwards.
	 */
	public void release() {
		mainHandler.removeCallbacks(notifier);
		items.clear();
		notifyDataSetChanged();
	}

	private static boolean samePath(VideoItem item, String path) {
		return path != null && path.equals(item.getPath());
	}
}
