package com.rd.kx;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.rd.kx.modal.VideoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A list of local videos, each file once (keyed by its path), of which one can be selected; the
 * subclass draws the items and shows the selection on an item's view.
 */
abstract class BaseVideoAdapter extends BaseAdapter {
	protected final LayoutInflater inflater;
	protected final List<VideoItem> videoList = new ArrayList<VideoItem>();
	protected final HashMap<String, VideoItem> videoMap = new HashMap<String, VideoItem>();

	BaseVideoAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/** Adds the video unless one with its path is listed; true when added. */
	public boolean addLocalVideo(VideoItem video) {
		if (video.getPath() == null || videoMap.containsKey(video.getPath())) {
			return false;
		}
		videoMap.put(video.getPath(), video);
		videoList.add(video);
		return true;
	}

	/** Removes this listed video; true when it was listed. */
	public boolean removeVideo(VideoItem video) {
		if (!videoList.remove(video)) {
			return false;
		}
		videoMap.remove(video.getPath());
		return true;
	}

	public void clearItems() {
		videoList.clear();
		videoMap.clear();
	}

	/** Newest first. */
	public void sortItems() {
		Collections.sort(videoList, new Comparator<VideoItem>() {
			@Override
			public int compare(VideoItem v1, VideoItem v2) {
				long t1 = v1.getDate() == null ? 0 : v1.getDate().getTime();
				long t2 = v2.getDate() == null ? 0 : v2.getDate().getTime();
				return t1 == t2 ? 0 : t1 > t2 ? -1 : 1;
			}
		});
	}

	/** Shows the list again. */
	public void refresh() {
		notifyDataSetChanged();
	}

	/** Marks the video at this position selected and shows it on its view; true when it is. */
	public boolean selectItem(View itemView, int position) {
		VideoItem video = getVideo(position);
		if (video == null) {
			return false;
		}
		video.setSelected(true);
		updateItemSelection(itemView, video);
		return true;
	}

	public VideoItem getVideo(int position) {
		return position >= 0 && position < videoList.size() ? videoList.get(position) : null;
	}

	/** Shows on the item's view (null when it is not on screen) whether the video is selected. */
	protected abstract void updateItemSelection(View view, VideoItem video);

	@Override
	public int getCount() {
		return videoList.size();
	}

	@Override
	public Object getItem(int position) {
		return getVideo(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
