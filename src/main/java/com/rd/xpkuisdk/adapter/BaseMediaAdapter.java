package com.rd.xpkuisdk.adapter;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;

/**
 * An adapter over a list of media objects, which the screens change in place through
 * getMediaObjects() and then refresh.
 */
public abstract class BaseMediaAdapter extends BaseAdapter {

    protected final LayoutInflater inflater;
    protected final ArrayList<MediaObject> mediaList = new ArrayList<MediaObject>();

    protected BaseMediaAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /** Marks the item at that position as the chosen one. */
    public abstract void setSelectedPosition(int position);

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return getMediaObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The media at that position, or null outside the list. */
    public final MediaObject getMediaObject(int position) {
        return position >= 0 && position < mediaList.size() ? mediaList.get(position) : null;
    }

    /** The list itself. */
    public final ArrayList<MediaObject> getMediaObjects() {
        return mediaList;
    }

    public final void addItem(MediaObject media) {
        mediaList.add(media);
        notifyDataSetChanged();
    }

    public final void removeItem(MediaObject media) {
        mediaList.remove(media);
        notifyDataSetChanged();
    }

    /** Shows the list as it now is. */
    public final void refresh() {
        notifyDataSetChanged();
    }

    /** Empties the list. */
    public final void release() {
        mediaList.clear();
        notifyDataSetChanged();
    }
}
