/*
 * Lists users from a friend search, appended page by page, each row showing avatar, name with a
 * sex icon and a follow button. Tapping the button asks LikeManager to follow or unfollow that
 * user by guid; only when the server reports success is the row's state flipped and the list
 * redrawn, and any message returned is shown as a toast.
 */
package com.rd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landerix.lib.R;
import com.rd.image.ImageLoader;
import com.rd.model.AddFriendInfo;
import com.rd.service.LikeManager;

import java.util.ArrayList;

/**
 * 好友搜索结果: the users a friend search found, each with a button to follow them or to stop.
 */
public class FriendAdapter extends BaseAdapter {

	private final Context context;
	private final ImageLoader imageLoader;
	/**
	 * Rows in the order pages were added; only clearItems empties it.
	 */
	private final ArrayList<AddFriendInfo> items = new ArrayList<AddFriendInfo>();

	public FriendAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	/** Adds a page of users after those shown. */
	public final void addItems(ArrayList<AddFriendInfo> page) {
		items.addAll(page);
		notifyDataSetChanged();
	}

	public final void clearItems() {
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.add_friend_child, parent, false);
		}
		final AddFriendInfo info = items.get(position);
		imageLoader.loadImage(info.getAvatar(), (ImageView) view.findViewById(R.id.friend_item_head));
		TextView name = (TextView) view.findViewById(R.id.friend_item_name);
		name.setText(info.getNickname());
		// A sex of 0 gets the male icon; any other value gets the female one.
		name.setCompoundDrawablesWithIntrinsicBounds(0, 0, info.getSex() == 0
				? R.drawable.my_video_userinfo_sex_male : R.drawable.my_video_userinfo_sex_female, 0);
		Button follow = (Button) view.findViewById(R.id.friend_item_follow);
		follow.setText(info.isFollowed() ? R.string.friend_followed : R.string.friend_follow);
		follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFollow(info);
			}
		});
		return view;
	}

	/** Follows the user, or stops following them, and shows the new state once the server agrees. */
	final void toggleFollow(final AddFriendInfo info) {
		// A fresh LikeManager per tap; setLiked asks for the opposite of the current state, so a
		// followed user is unfollowed.
		new LikeManager(context, new LikeManager.LikeCallback() {
			@Override
			public void onLikeResult(boolean isSuccess, String message) {
				done(isSuccess, true, message);
			}

			@Override
			public void onUnlikeResult(boolean isSuccess, String message) {
				done(isSuccess, false, message);
			}

			// The new state comes from which callback fired, not from the request, and a failure
			// leaves the button as it was.
			private void done(boolean isSuccess, boolean followed, String message) {
				if (isSuccess) {
					info.setFollowed(followed);
					notifyDataSetChanged();
				}
				// The toast shows on success or failure alike, whenever the server sent non-empty
				// text.
				if (message != null && message.length() > 0) {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}
		}).setLiked(!info.isFollowed(), info.getGuid());
	}
}
