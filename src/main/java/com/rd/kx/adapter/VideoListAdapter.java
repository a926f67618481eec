/*
 * Feeds an Android list with one row per VideoItem, held in an in-memory list that callers fill
 * with addVideo and empty with clearVideos. For each row, getView inflates or reuses the item
 * layout, gives the ImageLoader the item's chosen thumbnail URL and the image view to fill, and
 * writes the title and formatted duration into the two text views. addVideo and clearVideos do not
 * notify the list view themselves.
 */
package com.rd.kx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.image.ImageLoader;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;

import java.util.ArrayList;
import java.util.List;

public final class VideoListAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Created on first use by getVideoList, so the other methods never read it as null.
	 */
	private List<VideoItem> videos = null;

	protected ImageLoader imageLoader;

	public VideoListAdapter(Context context, ImageLoader imageLoader) {
		super();
		this.imageLoader = imageLoader;
		this.context = context;
	}

	/**
	 * Every accessor goes through here, so an adapter that was never given a video reports a count
	 * of zero instead of failing.
	 */
	private List<VideoItem> getVideoList() {
		if (videos == null)
			videos = new ArrayList<VideoItem>();
		return videos;
	}

	@Override
	public final Object getItem(int position) {
		// Delegates to getVideo, so a position outside 0 to getCount()-1 throws
		// IndexOutOfBoundsException from the list.
		return getVideo(position);
	}

	public final void addVideo(VideoItem item) {
		getVideoList().add(item);
	}

	public final void clearVideos() {
		getVideoList().clear();
	}

	@Override
	public final int getCount() {
		return getVideoList().size();
	}

	public final VideoItem getVideo(int position) {
		return getVideoList().get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the id, so after clearVideos and new adds the same id can name a
		// different video.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as is; each view in it is overwritten below, so nothing from
		// its previous video stays visible.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResIds.LayoutIds.videoListItem, null);
		}
		VideoItem video = getVideoList().get(position);

		ImageView preview = (ImageView) convertView
				.findViewById(ResIds.ViewIds.thumbnail);

		// The URL is the first http shot or else the thumbnail field (see
		// VideoItem.getValidThumbnailUrl).
		imageLoader.loadImage(video.getValidThumbnailUrl(), preview);

		TextView title = (TextView) convertView.findViewById(ResIds.ViewIds.title);

		TextView duration = (TextView) convertView
				.findViewById(ResIds.ViewIds.duration);
		// An empty title shows as blank text rather than null.
		title.setText(video.getTitle(""));

		duration.setText(video.getDurationFormated());
		return convertView;
	}
}
