/*
 * Stand-in, not the real library: the Youku player's playback controls, handed to the app's
 * plugins (times in ms).
 */
package com.youku.player.ui.interf;

public interface IMediaPlayerDelegate {

	void start();

	void pause();

	void seekTo(int ms);

	boolean isPlaying();

	int getDuration();
}
