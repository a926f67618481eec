package com.rd.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.landerix.lib.R;
import com.rd.common.WeiboBinding;

import java.util.HashMap;

/**
 * 分享平台绑定列表: the weibo platforms a share can also go to, each bound to an account or not;
 * a bound one has a button to pick friends to mention. It hears how an authorization ends.
 */
public class PlatformListAdapter extends BaseAdapter implements PlatformActionListener {

	private static final String[] NAMES = { SinaWeibo.NAME, TencentWeibo.NAME };
	/** ShareSDK's action code for the user info that follows an authorization. */
	private static final int ACTION_USER_INFO = 8;

	/** Told that the mention button of a bound platform was tapped. */
	public interface OnFollowClickListener {
		void onFollowClick(Platform platform);
	}

	private final Context context;
	private final OnFollowClickListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public PlatformListAdapter(Context context, OnFollowClickListener listener) {
		this.context = context;
		this.listener = listener;
		ShareSDK.initSDK(context);
	}

	/** @return the platform of a row, or null for a position outside the list */
	public final Platform getPlatform(int position) {
		return position >= 0 && position < NAMES.length ? ShareSDK.getPlatform(context, NAMES[position]) : null;
	}

	/** Shows the platforms' bound accounts again. */
	public final void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return NAMES.length;
	}

	@Override
	public Object getItem(int position) {
		return getPlatform(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.share_platform_list_item, parent, false);
		}
		final Platform platform = getPlatform(position);
		((TextView) view.findViewById(R.id.platform_item_name)).setText(
				SinaWeibo.NAME.equals(platform.getName()) ? R.string.platform_sina_weibo : R.string.platform_tencent_weibo);
		TextView state = (TextView) view.findViewById(R.id.platform_item_state);
		View follow = view.findViewById(R.id.platform_item_follow);
		if (platform.isValid()) {
			state.setText(context.getString(R.string.platform_bound, platform.getDb().getUserName()));
			follow.setVisibility(View.VISIBLE);
			follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onFollowClick(platform);
				}
			});
		} else {
			state.setText(R.string.platform_unbound);
			follow.setVisibility(View.GONE);
		}
		return view;
	}

	/** An authorization ended with the account's info: the account is bound to the app's user. */
	@Override
	public void onComplete(final Platform platform, final int action, HashMap<String, Object> res) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (action == ACTION_USER_INFO) {
					WeiboBinding.updateWeiboUser(platform);
				}
				refresh();
			}
		});
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	@Override
	public void onCancel(Platform platform, int action) {
		onError(platform, action, null);
	}
}
