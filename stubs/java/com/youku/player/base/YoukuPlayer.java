/*
 * Stand-in, not the real library: the Youku player. playVideo(vid) resolves the Youku video id to
 * its stream address (the JVM property "youku.play.url", a format with the id as %s, default
 * http://v.youku.example/play/%s.mp4; an id that is already a URL or a file path is played as it is)
 * and hands it to Android's MediaPlayer, on the player view's surface. Events go to the plugin
 * (PluginExternPlayer): loaded, position each second, seek done, completion, errors, and a timeout
 * when loading takes over 30 s.
 */
package com.youku.player.base;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.youku.player.plugin.PluginExternPlayer;
import com.youku.player.ui.interf.IMediaPlayerDelegate;

import java.io.IOException;

public class YoukuPlayer implements IMediaPlayerDelegate {

	private static final String DEFAULT_URL = "http://v.youku.example/play/%s.mp4";
	private static final int TIMEOUT_MS = 30000;
	private static final int TICK_MS = 1000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private boolean prepared;
	private SurfaceHolder display;
	private PluginExternPlayer plugin;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (prepared && player.isPlaying() && plugin != null) {
				plugin.OnCurrentPositionChangeListener(player.getCurrentPosition());
			}
			handler.postDelayed(this, TICK_MS);
		}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			release();
			if (plugin != null) {
				plugin.OnTimeoutListener();
			}
		}
	};

	YoukuPlayer() {
	}

	final void setPlugin(PluginExternPlayer plugin) {
		this.plugin = plugin;
	}

	final void setDisplay(SurfaceHolder holder) {
		display = holder;
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	public void playVideo(String vid) {
		release();
		if (TextUtils.isEmpty(vid)) {
			if (plugin != null) {
				plugin.onVideoInfoGetFail(true);
			}
			return;
		}
		String url = vid.contains("://") || vid.startsWith("/") ? vid
				: String.format(System.getProperty("youku.play.url", DEFAULT_URL), vid);
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				handler.removeCallbacks(timeout);
				prepared = true;
				if (plugin != null) {
					plugin.onLoadedListener();
				}
				start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				handler.removeCallbacks(tick);
				if (plugin != null) {
					plugin.OnCompletionListener();
				}
			}
		});
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
				if (plugin != null) {
					plugin.OnSeekCompleteListener();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				release();
				return plugin == null || plugin.onErrorListener(what, extra);
			}
		});
		try {
			player.setDataSource(url);
			player.setDisplay(display);
			player.setScreenOnWhilePlaying(true);
			player.prepareAsync();
			handler.postDelayed(timeout, TIMEOUT_MS);
		} catch (IOException | RuntimeException e) {
			release();
			if (plugin != null) {
				plugin.onErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	public void start() {
		if (prepared) {
			player.start();
			handler.removeCallbacks(tick);
			handler.post(tick);
		}
	}

	public void pause() {
		if (prepared && player.isPlaying()) {
			player.pause();
			handler.removeCallbacks(tick);
		}
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	final void release() {
		handler.removeCallbacks(tick);
		handler.removeCallbacks(timeout);
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
