/*
 * Stand-in, not the real library: the Youku player's manager, which an app extends to put the
 * player in its own screen. onCreate makes the player; YoukuPlayerView.initialize ties the view to
 * it and reports onInitializationSuccess; addPlugins shows the plugin (the app's, or the plain
 * PluginSimplePlayer). The owner forwards its lifecycle: pausing pauses playback and resuming
 * resumes what was paused, a landscape configuration goes full screen (onFullscreenListener) and
 * portrait back (onSmallscreenListener), back leaves full screen or stops playback.
 */
package com.youku.player.base;

import android.app.Activity;
import android.content.res.Configuration;

import com.youku.player.plugin.PluginExternPlayer;
import com.youku.player.plugin.PluginSimplePlayer;
import com.youku.player.ui.interf.IMediaPlayerDelegate;

public abstract class YoukuBasePlayerManager {

	private final Activity activity;
	protected IMediaPlayerDelegate mediaPlayerDelegate;
	private YoukuPlayer player;
	private YoukuPlayerView playerView;
	private PluginExternPlayer smallScreenPlugin;
	private boolean fullscreen;
	private boolean pausedByOwner;

	public YoukuBasePlayerManager(Activity activity) {
		this.activity = activity;
	}

	public abstract void onInitializationSuccess(YoukuPlayer player);

	public abstract void onFullscreenListener();

	public abstract void onSmallscreenListener();

	/** Called at creation on a large screen held in landscape. */
	public abstract void setPadHorizontalLayout();

	public Activity getActivity() {
		return activity;
	}

	public void onCreate() {
		player = new YoukuPlayer();
		mediaPlayerDelegate = player;
		Configuration c = activity.getResources().getConfiguration();
		fullscreen = c.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if ((c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE && fullscreen) {
			setPadHorizontalLayout();
		}
	}

	final void attach(YoukuPlayerView view) {
		playerView = view;
		view.attachPlayer(player);
		view.setFullscreen(fullscreen);
		onInitializationSuccess(player);
	}

	public IMediaPlayerDelegate getMediaPlayerDelegate() {
		return mediaPlayerDelegate;
	}

	public void setmPluginSmallScreenPlay(PluginExternPlayer plugin) {
		smallScreenPlugin = plugin;
	}

	public void addPlugins() {
		if (smallScreenPlugin == null) {
			smallScreenPlugin = new PluginSimplePlayer(this, mediaPlayerDelegate);
		}
		player.setPlugin(smallScreenPlugin);
		playerView.showPlugin(smallScreenPlugin);
	}

	/** Playback follows onPause/onResume; starting needs nothing more. */
	public void onStart() {
	}

	/** Playback follows onPause/onResume; stopping needs nothing more. */
	public void onStop() {
	}

	public void onResume() {
		if (pausedByOwner) {
			pausedByOwner = false;
			player.start();
		}
	}

	public void onPause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			pausedByOwner = true;
		}
	}

	public void onDestroy() {
		if (player != null) {
			player.release();
		}
	}

	/** Nothing is cached beyond the playing video. */
	public void onLowMemory() {
	}

	public void onBackPressed() {
		if (fullscreen) {
			onConfigurationChanged(Configuration.ORIENTATION_PORTRAIT);
		} else if (player != null) {
			player.release();
		}
	}

	public void onConfigurationChanged(Configuration config) {
		onConfigurationChanged(config.orientation);
	}

	private void onConfigurationChanged(int orientation) {
		boolean full = orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (full == fullscreen) {
			return;
		}
		fullscreen = full;
		if (playerView != null) {
			playerView.setFullscreen(full);
		}
		if (full) {
			onFullscreenListener();
		} else {
			onSmallscreenListener();
		}
	}

	/** The player offers no search. */
	public boolean onSearchRequested() {
		return false;
	}
}
