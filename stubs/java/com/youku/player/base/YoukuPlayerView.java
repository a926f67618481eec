/*
 * Stand-in, not the real library: the Youku player's view, the video surface with the plugin's view
 * over it. initialize() ties it to the player manager (or player activity), which then reports
 * onInitializationSuccess. The small- and full-screen layout parameters apply when the manager
 * switches screen mode, with the view inside a RelativeLayout.
 */
package com.youku.player.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.youku.player.plugin.PluginExternPlayer;

public class YoukuPlayerView extends FrameLayout implements SurfaceHolder.Callback {

	private final FrameLayout pluginLayer;
	private RelativeLayout.LayoutParams smallParams, fullParams;
	private boolean fullscreen;
	private SurfaceHolder holder;
	private YoukuPlayer player;

	public YoukuPlayerView(Context context) {
		this(context, null);
	}

	public YoukuPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceView surface = new SurfaceView(context);
		surface.getHolder().addCallback(this);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pluginLayer = new FrameLayout(context);
		addView(pluginLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void initialize(YoukuBasePlayerManager manager) {
		manager.attach(this);
	}

	public void initialize(YoukuBasePlayerActivity activity) {
		initialize(activity.manager);
	}

	public void setSmallScreenLayoutParams(RelativeLayout.LayoutParams params) {
		smallParams = params;
		if (!fullscreen) {
			apply(params);
		}
	}

	public void setFullScreenLayoutParams(RelativeLayout.LayoutParams params) {
		fullParams = params;
		if (fullscreen) {
			apply(params);
		}
	}

	final void setFullscreen(boolean full) {
		fullscreen = full;
		apply(full ? fullParams : smallParams);
	}

	private void apply(ViewGroup.LayoutParams params) {
		if (params != null && getParent() instanceof RelativeLayout) {
			setLayoutParams(params);
		}
	}

	final void attachPlayer(YoukuPlayer player) {
		this.player = player;
		player.setDisplay(holder);
	}

	final void showPlugin(PluginExternPlayer plugin) {
		if (plugin.getParent() instanceof ViewGroup) {
			((ViewGroup) plugin.getParent()).removeView(plugin);
		}
		pluginLayer.removeAllViews();
		pluginLayer.addView(plugin, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		if (player != null) {
			player.setDisplay(h);
		}
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		holder = null;
		if (player != null) {
			player.setDisplay(null);
		}
	}
}
