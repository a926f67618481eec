/*
 * Stand-in, not the real library: a Youku player plugin, the layer over the video that the app may
 * replace (setmPluginSmallScreenPlay). The player calls its listeners; by default it shows a short
 * message while loading and after a failure, and a tap shows or hides its dock
 * (onSetDockViewVisiability).
 */
package com.youku.player.plugin;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youku.player.base.YoukuBasePlayerManager;
import com.youku.player.base.YoukuPlayer;
import com.youku.player.ui.interf.IMediaPlayerDelegate;

public class PluginExternPlayer extends FrameLayout {

	protected final YoukuBasePlayerManager playerManager;
	protected final IMediaPlayerDelegate mediaPlayerDelegate;
	private final TextView message;
	private boolean dockVisible;

	public PluginExternPlayer(YoukuBasePlayerManager playerManager, IMediaPlayerDelegate mediaPlayerDelegate) {
		super(playerManager.getActivity());
		this.playerManager = playerManager;
		this.mediaPlayerDelegate = mediaPlayerDelegate;
		message = new TextView(getContext());
		message.setTextColor(Color.WHITE);
		message.setVisibility(GONE);
		addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dockVisible = !dockVisible;
				onSetDockViewVisiability(dockVisible);
			}
		});
	}

	/** Plays a Youku video id (see YoukuPlayer.playVideo). */
	public void playVideo(String vid) {
		showMessage("加载中…");
		((YoukuPlayer) mediaPlayerDelegate).playVideo(vid);
	}

	/** Plays the current video again from its start. */
	public void restart() {
		message.setVisibility(GONE);
		mediaPlayerDelegate.seekTo(0);
		mediaPlayerDelegate.start();
	}

	final void showMessage(String text) {
		message.setText(text);
		message.setVisibility(VISIBLE);
	}

	public void onLoadedListener() {
		message.setVisibility(GONE);
	}

	public void OnCurrentPositionChangeListener(int position) {
	}

	public void OnSeekCompleteListener() {
	}

	public void onVideoInfoGetFail(boolean failed) {
		showMessage("视频信息获取失败");
	}

	public void OnTimeoutListener() {
		showMessage("连接超时");
	}

	/** true when the error is handled. */
	public boolean onErrorListener(int what, int extra) {
		showMessage("播放出错(" + what + ")");
		return true;
	}

	/** The player reached the end of the video. */
	public final void OnCompletionListener() {
		playComplete();
	}

	protected void playComplete() {
		showMessage("播放完毕");
	}

	protected void onSetDockViewVisiability(boolean visible) {
	}
}
