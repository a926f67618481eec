/*
 * Stand-in, not the real library: LeCloud's video-on-demand player with its skin. playVideo resolves
 * the user (uu) and video (vu) ids to the stream's address (the JVM property "lecloud.vod.url", a
 * format with uu and vu as %1$s and %2$s, default http://vod.lecloud.example/%1$s/%2$s.mp4; a vu
 * that is already a URL or a file path is played as it is) and hands it to Android's MediaPlayer on
 * the player view's surface, reporting states through the PlayerStateCallback. It needs LeCloud
 * started. Times are in seconds; getCurrentPlayState is 2 while playing and 3 while paused.
 */
package com.lecloud.skin.vod;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.lecloud.common.cde.LeCloud;
import com.lecloud.skin.PlayerStateCallback;

import java.io.IOException;

public class VODPlayCenter {

	private static final String DEFAULT_URL = "http://vod.lecloud.example/%1$s/%2$s.mp4";
	private static final int IDLE = 0, PREPARING = 1, PLAYING = 2, PAUSED = 3, STOPPED = 4, COMPLETED = 5;
	private final FrameLayout playerView;
	private final SurfaceView surfaceView;
	private SurfaceHolder holder;
	private MediaPlayer player;
	private PlayerStateCallback callback;
	private int state = IDLE;

	/** @param panorama whether the videos are panoramic (played flat here) */
	public VODPlayCenter(Activity activity, boolean panorama) {
		playerView = new FrameLayout(activity);
		surfaceView = new SurfaceView(activity);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder h) {
				holder = h;
				if (player != null) {
					player.setDisplay(h);
				}
			}

			public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {
			}

			public void surfaceDestroyed(SurfaceHolder h) {
				holder = null;
				if (player != null) {
					player.setDisplay(null);
				}
			}
		});
		playerView.addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));
	}

	public View getPlayerView() {
		return playerView;
	}

	public View getsurfaceview() {
		return surfaceView;
	}

	public void setPlayerStateCallback(PlayerStateCallback callback) {
		this.callback = callback;
	}

	/** 1 portrait, 2 landscape: the skin's controls follow it; this skin has none. */
	public void changeOrientation(int orientation) {
	}

	public int getCurrentPlayState() {
		return state;
	}

	public void playVideo(String uu, String vu, String checkCode, String payName, String userKey) {
		playVideo(uu, vu, checkCode, payName, userKey, false);
	}

	/** @param pay whether the video is paid for (no payment check here) */
	public void playVideo(String uu, String vu, String checkCode, String payName, String userKey, boolean pay) {
		release();
		if (!LeCloud.isStarted()) {
			report(4, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		String url = vu != null && (vu.contains("://") || vu.startsWith("/")) ? vu
				: String.format(System.getProperty("lecloud.vod.url", DEFAULT_URL), uu, vu);
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				report(9);
				report(2);
				mp.start();
				state = PLAYING;
				report(7);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				state = COMPLETED;
				report(5);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				release();
				report(4, what, extra);
				return true;
			}
		});
		try {
			player.setDataSource(url);
			player.setDisplay(holder);
			player.setScreenOnWhilePlaying(true);
			state = PREPARING;
			report(1);
			report(8);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			release();
			report(4, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void pauseVideo() {
		if (state == PLAYING) {
			player.pause();
			state = PAUSED;
		}
	}

	public void resumeVideo() {
		if (state == PAUSED) {
			player.start();
			state = PLAYING;
			report(3);
		}
	}

	public void stopVideo() {
		if (player != null && state != PREPARING) {
			player.stop();
			state = STOPPED;
			report(6);
		}
	}

	public void destroyVideo() {
		release();
		callback = null;
	}

	public void seekTo(int seconds) {
		if (state == PLAYING || state == PAUSED || state == COMPLETED) {
			player.seekTo(seconds * 1000);
		}
	}

	public int getCurrentPosition() {
		return state == PLAYING || state == PAUSED || state == COMPLETED ? player.getCurrentPosition() / 1000 : 0;
	}

	public long getTotalDuration() {
		return state >= PLAYING ? player.getDuration() / 1000 : 0;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		state = IDLE;
	}

	private void report(int s, Object... data) {
		if (callback != null) {
			callback.onStateChange(s, data);
		}
	}
}
