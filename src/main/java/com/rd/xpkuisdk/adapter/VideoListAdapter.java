/*
 * Lists TimelineSettings rows, each with a thumbnail, a title and a check icon. The constructor
 * builds the adapter's own ImageLoader at the video thumbnail dimensions, backed by a cache named
 * "video_thumbnails" that uses 15% of memory and PNG compression. getView reuses rows through a
 * ViewHolder stored as the view tag. It loads the thumbnail from the item path and colours the
 * title background by lock state and the title text by selectedPosition. Only locked rows show the
 * check icon, and a click on it is forwarded to OnThumbClickListener. setSelectedPosition
 * refreshes the list itself; after setItems the caller must call notifyDataSetChanged.
 */
package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.model.TimelineSettings;

import java.util.List;

/**
 * Represents the data to display in the list of videos.
 */
public final class VideoListAdapter extends BaseAdapter {

	/**
	 * View holder that will cache all UI elements so we don't need to do a
	 * bunch of findViewById calls.
	 */
	private static final class ViewHolder {
		public ImageView thumbnail;
		public TextView title;
		public ImageView checkIcon;
	}

	private Context context;
	private List<TimelineSettings> items;

	protected ImageLoader imageLoader;

	private int normalColor;
	private int selectedColor;
	/**
	 * Shared across calls and overwritten on each getView, so it only ever holds the holder of the
	 * row currently being bound.
	 */
	private ViewHolder holder = null;
	/**
	 * -1 matches no position, so no title gets the selected colour until a position is set.
	 */
	private int selectedPosition = -1;

	private LayoutInflater inflater;

	private OnThumbClickListener clickListener;

	/**
	 * Receives taps on the check icon of locked rows; which row was tapped is not passed on.
	 */
	public interface OnThumbClickListener {
		public void onThumbClick();
	}

	public VideoListAdapter(Context context, List<TimelineSettings> items) {
		this.context = context;
		this.selectedPosition = -1;

		Resources r = context.getResources();
		selectedColor = r.getColor(ResourceIds.ColorIds.video_title_selected);
		normalColor = r.getColor(ResourceIds.ColorIds.video_title_normal);

		inflater = LayoutInflater.from(context);

		this.items = items;

		// Memory cache share and PNG compression are set on the config before addImageCache, so
		// the loader is built with them.
		ImageCache.ImageCacheConfig diskCache = new ImageCache.ImageCacheConfig(context, "video_thumbnails");
		diskCache.setMemCacheSizePercent(0.15f);
		diskCache.compressFormat = Bitmap.CompressFormat.PNG;

		// Thumbnails are requested at the pixel sizes of the video_thumbnail_width and
		// video_thumbnail_height dimensions.
		imageLoader = new ImageLoader(context, context.getResources().getDimensionPixelSize(
				ResourceIds.DimenIds.video_thumbnail_width), context.getResources().getDimensionPixelSize(ResourceIds.DimenIds.video_thumbnail_height));
		imageLoader.setLoadingImage(ResourceIds.DrawableIds.thumbnail_loading);
		imageLoader.addImageCache(context, diskCache);

	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		// Triggers a rebind so the old and new selected titles swap text colours.
		notifyDataSetChanged();
	}

	public void setClickListener(OnThumbClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setItems(List<TimelineSettings> itemsAt) {
		// The list is held by reference and not refreshed here; getCount reads it directly, so a
		// null list throws there.
		this.items = itemsAt;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	private TimelineSettings getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they do not stay with an item if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflation and the three findViewById lookups happen only for new rows; recycled rows get
		// their holder back from the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(ResourceIds.LayoutIds.item_video_list, null);
			holder.thumbnail = (ImageView) view.findViewById(ResourceIds.Ids.video_thumbnail);
			holder.title = (TextView) view.findViewById(ResourceIds.Ids.video_title);
			holder.checkIcon = (ImageView) view.findViewById(ResourceIds.Ids.video_check_icon);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final TimelineSettings settings = getItemAt(position);
		holder.title.setText(settings.getTitle());

		// The background colour depends only on the lock flag and is set on every bind, so
		// recycled rows never keep another item's colour.
		if (settings.isLocked()) {
			holder.title.setBackgroundColor(context.getResources().getColor(ResourceIds.ColorIds.video_title_bg_locked));
		} else {
			holder.title.setBackgroundColor(context.getResources().getColor(ResourceIds.ColorIds.video_title_bg_normal));
		}

		if (imageLoader != null) {
			imageLoader.loadImage(settings.getPath(), holder.thumbnail);
		}

		// Only the row whose position equals selectedPosition gets selectedColor; with the default
		// -1, every row is drawn with normalColor.
		if (selectedPosition == position) {
			holder.title.setTextColor(selectedColor);
		} else {
			holder.title.setTextColor(normalColor);
		}
		// The listener is attached only when the icon is visible. A recycled row whose icon
		// becomes GONE keeps its old listener, but a GONE view receives no clicks.
		holder.checkIcon.setVisibility(settings.isLocked() ? View.VISIBLE : View.GONE);
		if (holder.checkIcon.getVisibility() == View.VISIBLE) {
			holder.checkIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// clickListener is read at click time, so a listener set after binding still
					// gets the tap; with none set, taps are dropped.
					if (clickListener != null) {
						clickListener.onThumbClick();
					}
				}
			});
		}
		return view;
	}
}
