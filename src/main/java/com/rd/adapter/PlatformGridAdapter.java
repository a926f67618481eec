/*
 * Builds, once in the constructor, the list of other apps on the device that accept a shared
 * video, and shows each as a cell with its icon and label. The list is not refreshed afterwards; a
 * tap on a cell hands its item to the listener.
 */
package com.rd.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.onekeyshareapi.PlatformItem;

import com.landerix.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 私密分享平台: the apps on the device that take a shared video, one cell each; tapping one picks
 * it.
 */
public class PlatformGridAdapter extends BaseAdapter {

	/** Told which app was picked. */
	public interface OnPlatformSelectListener {
		void onPlatformSelected(PlatformItem item);
	}

	private final Context context;
	private final OnPlatformSelectListener listener;
	private final ArrayList<PlatformItem> items = new ArrayList<PlatformItem>();

	public PlatformGridAdapter(Context context, OnPlatformSelectListener listener) {
		this.context = context;
		this.listener = listener;
		PackageManager manager = context.getPackageManager();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/*");
		// Asks the package manager for every activity that handles ACTION_SEND with a video type.
		List<ResolveInfo> found = manager.queryIntentActivities(share, 0);
		for (ResolveInfo info : found) {
			// The app's own package is skipped; an app with several matching activities gets one
			// cell per activity.
			if (!context.getPackageName().equals(info.activityInfo.packageName)) {
				items.add(new PlatformItem(String.valueOf(info.loadLabel(manager)), info));
			}
		}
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
			view = LayoutInflater.from(context).inflate(R.layout.simi_item, parent, false);
		}
		final PlatformItem item = items.get(position);
		((ImageView) view.findViewById(R.id.simi_item_icon)).setImageDrawable(
				item.getRes().loadIcon(context.getPackageManager()));
		((TextView) view.findViewById(R.id.simi_item_label)).setText(item.getLable());
		// The listener is set on every bind, so a recycled cell reports the item now shown in it.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPlatformSelected(item);
			}
		});
		return view;
	}
}
