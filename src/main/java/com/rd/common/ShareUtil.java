package com.rd.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a user's voice introduction: one clip at a time, a new one stopping the one before.
 */
public final class ShareUtil {

	private static MediaPlayer player;

	private ShareUtil() {
	}

	/** Plays the audio file (or URL); a second call while it plays starts it over. */
	public static synchronized void playAudio(Context context, String path) {
		stopAudio();
		final MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(path);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer finished) {
					release(finished);
				}
			});
			mp.prepare();
			mp.start();
			player = mp;
		} catch (IOException e) {
			Log.w("ShareUtil", "playAudio " + path + ": " + e.getMessage());
			mp.release();
		} catch (RuntimeException e) {
			// a file the player cannot read
			Log.w("ShareUtil", "playAudio " + path + ": " + e.getMessage());
			mp.release();
		}
	}

	public static synchronized void stopAudio() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// not started
			}
			player.release();
			player = null;
		}
	}

	private static synchronized void release(MediaPlayer finished) {
		finished.release();
		if (player == finished) {
			player = null;
		}
	}
}
