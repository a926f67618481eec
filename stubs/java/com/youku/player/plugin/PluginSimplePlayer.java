/*
 * Stand-in, not the real library: the Youku player's own plugin, used when the app gives none. It
 * shows the video's cover (setVideoThumbnailArgs: a file path or an http address, fetched here)
 * until the video has loaded.
 */
package com.youku.player.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.youku.player.base.YoukuBasePlayerManager;
import com.youku.player.ui.interf.IMediaPlayerDelegate;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class PluginSimplePlayer extends PluginExternPlayer {

	private static WeakReference<PluginSimplePlayer> current = new WeakReference<PluginSimplePlayer>(null);
	private final ImageView cover;

	public PluginSimplePlayer(YoukuBasePlayerManager playerManager, IMediaPlayerDelegate mediaPlayerDelegate) {
		super(playerManager, mediaPlayerDelegate);
		cover = new ImageView(getContext());
		cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(cover, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		current = new WeakReference<PluginSimplePlayer>(this);
	}

	/**
	 * @param imageLoader the app's image loader; this plugin fetches the cover itself
	 * @param cover the cover's file path or http address
	 */
	public static void setVideoThumbnailArgs(Object imageLoader, final String cover) {
		final PluginSimplePlayer plugin = current.get();
		if (plugin == null || cover == null || cover.length() == 0) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					if (cover.startsWith("http")) {
						InputStream in = new URL(cover).openStream();
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} else {
						bitmap = BitmapFactory.decodeFile(cover);
					}
				} catch (Exception e) {
					bitmap = null;
				}
				final Bitmap shown = bitmap;
				plugin.post(new Runnable() {
					public void run() {
						plugin.cover.setImageBitmap(shown);
					}
				});
			}
		}, "youku cover").start();
	}

	@Override
	public void onLoadedListener() {
		super.onLoadedListener();
		cover.setVisibility(GONE);
	}
}
