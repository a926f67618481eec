/*
 * Fills a list with nearby users, one row each showing avatar, nickname, a sex icon and the
 * distance text. Pages of users are appended to one list, and clear empties it before a new first
 * page.
 */
package com.rd.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landerix.lib.R;
import com.rd.image.ImageLoader;
import com.rd.model.DistanceUser;

import java.util.ArrayList;

/**
 * 附近的人: users near the current location, each with how far away they are.
 */
public class DistanceUserAdapter extends BaseAdapter {

	private final Context context;
	private final ImageLoader imageLoader;
	private final ArrayList<DistanceUser> items = new ArrayList<DistanceUser>();

	public DistanceUserAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, 108, 108);
	}

	/**
	 * Adds a page of users after those shown: the loader hands over one page at a time, after
	 * {@link #clear()} for the first.
	 */
	public final void setItems(ArrayList<DistanceUser> page) {
		// Pages are appended as given, with no check for repeats, so the same page passed twice
		// shows twice.
		items.addAll(page);
		notifyDataSetChanged();
	}

	public final void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an id names a different user after clear and reload.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// Only a missing row is inflated; a recycled row is refilled, so every field must be
			// set below.
			view = LayoutInflater.from(context).inflate(R.layout.near_friends_item, parent, false);
		}
		DistanceUser user = items.get(position);
		imageLoader.loadImage(user.getAvatar(), (ImageView) view.findViewById(R.id.near_item_head));
		TextView name = (TextView) view.findViewById(R.id.near_item_name);
		name.setText(user.getNickname());
		// Sex 0 puts the male icon at the name's right end; any other value gets the female icon.
		name.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.getSex() == 0
				? R.drawable.my_video_userinfo_sex_male : R.drawable.my_video_userinfo_sex_female, 0);
		((TextView) view.findViewById(R.id.near_item_distance)).setText(user.getDistance());
		return view;
	}
}
