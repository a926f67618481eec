package com.rd.kx;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part in playing a video, which Robolectric leaves out: its media player knows
 * every address (a video of the given length), reports the picture's size before the video is
 * prepared, as a device's decoder does, and a TextureView on the screen gets its surface.
 */
final class PlayerDevice {

	static final int WIDTH = 640, HEIGHT = 360;

	private PlayerDevice() {
	}

	/** The media players made since install, newest last. */
	static final List<MediaPlayer> players = new ArrayList<>();

	static void install(int durationMs) {
		players.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			shadow.postEvent((mp, s) -> {
				MediaPlayer.OnVideoSizeChangedListener listener = sizeListener(mp);
				if (listener != null) {
					listener.onVideoSizeChanged(mp, WIDTH, HEIGHT);
				}
			});
		});
	}

	/** Each TextureView under root gets its surface, as the screen's first drawing would give it. */
	static void showSurfaces(View root) {
		if (root instanceof TextureView) {
			TextureView view = (TextureView) root;
			view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				showSurfaces(((ViewGroup) root).getChildAt(i));
			}
		}
	}

	private static MediaPlayer.OnVideoSizeChangedListener sizeListener(MediaPlayer player) {
		try {
			Field field = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
			field.setAccessible(true);
			return (MediaPlayer.OnVideoSizeChangedListener) field.get(player);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
