/*
 * Backs a grid of selectable gallery media. setItems replaces the contents, and when
 * SelectMediaActivity.showExtPhotoEntry is set it puts a null leading entry first. getView binds
 * each cell in one of two ways. A real item gets a loaded thumbnail or a video or image
 * placeholder, a duration label for videos, and its selection state. The null entry gets a fixed
 * icon and is always shown unselected. bindSelection is static, so it can also be called on any
 * cell view outside getView.
 */
package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.gallery.GalleryVideo;
import com.rd.image.ImageLoader;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.kx.ui.RotateImageView;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.SelectMediaActivity;
import com.rd.xpkuisdk.model.GalleryItem;
import com.rd.xpkuisdk.ui.ExtListItemView;
import com.rd.xpkuisdk.util.TimeFormat;

import java.util.ArrayList;

/**
 * Grid adapter for the media items to select.
 */
public final class MediaGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<GalleryItem> items;
    /**
     * Supplied by the caller and used only to load thumbnails of items whose media reports
     * canLoadThumbnail.
     */
    private ImageLoader imageLoader2;

    public MediaGridAdapter(Context context, ImageLoader imageLoader2) {
        this.context = context;
        this.imageLoader2 = imageLoader2;
        this.items = new ArrayList<GalleryItem>();
    }

    /**
     * Replaces the adapter's items with the given gallery items.
     *
     * @param videos the items to show.
     */
    public void setItems(ArrayList<GalleryItem> videos) {
        // The same list instance is cleared and refilled, so repeated calls replace rather than
        // append, and the caller's list is copied rather than kept.
        this.items.clear();
        // With showExtPhotoEntry set, position 0 holds null as the leading entry, so real items
        // start at 1 and getItemAt(0) returns null.
        if (SelectMediaActivity.showExtPhotoEntry) {
            // a null item stands for the leading entry
            this.items.add(null);
        }
        this.items.addAll(videos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count includes the null leading entry when present, so in that mode real items
        // number getCount() - 1.
        return items != null ? items.size() : 0;
    }

    public GalleryItem getItemAt(int position) {
        // Out-of-range positions throw from ArrayList.get rather than returning null; null comes
        // back only for the leading entry.
        return items != null ? items.get(position) : null;
    }

    @Override
    public Object getItem(int arg0) {
        return getItemAt(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup arg2) {
        PreviewFrameLayout child = null;
        RotateImageView thumbnail = null;
        // Only a freshly inflated cell is forced square; a recycled cell already had its aspect
        // ratio set.
        if (convertView == null) {
            child = (PreviewFrameLayout) LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.item_media_grid, null);
            child.setAspectRatio(1.0);
            convertView = child;
        }
        // With no view holder, the thumbnail and duration views are looked up on every bind.
        thumbnail = (RotateImageView) convertView.findViewById(ResourceIds.Ids.media_thumbnail);
        GalleryItem v = items.get(i);
        TextView textView = (TextView) convertView.findViewById(ResourceIds.Ids.media_duration);
        if (v != null) {
            // The choice is loaded thumbnail, else a video placeholder for GalleryVideo, else an
            // image placeholder.
            if (v.media.canLoadThumbnail()) {
                imageLoader2.loadImage(v.media, thumbnail);
            } else if (v.media instanceof GalleryVideo) {
                thumbnail.setImageResource(ResourceIds.DrawableIds.video_placeholder);
            } else {
                thumbnail.setImageResource(ResourceIds.DrawableIds.image_placeholder);
            }
            if (v.media instanceof GalleryVideo) {
                textView.setVisibility(View.VISIBLE);
                // The duration is cast to int before formatting, so any fractional part is
                // dropped.
                textView.setText(TimeFormat.format((int) ((GalleryVideo) v.media).getDuration()));
            } else {
                // Hiding and clearing the label stops a recycled video cell from showing a stale
                // duration on an image.
                textView.setVisibility(View.GONE);
                textView.setText(null);
            }
            bindSelection(convertView, v);
        } else {
            // Leading entry: its selection is cleared explicitly because a recycled cell may have
            // been showing a selected item.
            thumbnail.setImageResource(ResourceIds.DrawableIds.leading_entry_icon);
            textView.setVisibility(View.GONE);
            ((ExtListItemView) convertView.findViewById(ResourceIds.Ids.media_item_view)).setSelected(false);
        }


        return convertView;
    }

    /**
     * A null view is ignored, but item must not be null because item.selected is read directly.
     */
    public static void bindSelection(View view, GalleryItem item) {
        if (view != null) {
            ((ExtListItemView) view.findViewById(ResourceIds.Ids.media_item_view)).setSelected(item.selected);
        }
    }

}
