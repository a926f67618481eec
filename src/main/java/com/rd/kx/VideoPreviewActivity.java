/*
 * Builds a full-screen-capable preview on top of the joined-playlist player. It sets its own
 * layout and title before the base onCreate runs. It replaces the base icon fade with a 5 s
 * auto-hide of the play icon and bottom bar, driven by message 0, and hides the navigation bar in
 * landscape. Taps, seek-bar drags, orientation changes and the navigation bar coming back all
 * reschedule that hide, while the message 1 progress ticks still run through the base handleTick.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.kx.utils.MediaUtils;
import com.rd.lib.ui.ExtButton;

public class VideoPreviewActivity extends VideoJoinExplorerAcitivity {

	ViewGroup titleBar;
	ViewGroup bottomBar;
	private boolean touchingSeekBar = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, which inflates layoutId.
		layoutId = R.layout.activity_video_preview;
		title = getString(R.string.video_preview_viewtitle);
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.tv_Title)).setText(title);

		titleBar = (ViewGroup) findViewById(R.id.main_entry_title_bar);
		bottomBar = (ViewGroup) findViewById(R.id.rlBottom);
		// Turns off the base fade so that only the message 0 timer hides the icon.
		fadeEnabled = false;
		ExtButton backButton = ((ExtButton) findViewById(R.id.btnNavigationPrevious));
		backButton.setText(R.string.navigation_previous);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				navigateBack();
			}
		});
		findViewById(R.id.btnNavigationNext).setVisibility(View.GONE);
		// First auto-hide of the controls, 5 s after creation.
		Message target = uiHandler.obtainMessage(0);
		uiHandler.sendMessageDelayed(target, 5000);
		if (MediaUtils.isIcsOrLater()) {
			MediaUtils.getContentView(this).setOnSystemUiVisibilityChangeListener(
					new OnSystemUiVisibilityChangeListener() {
						public void onSystemUiVisibilityChange(int visibility) {
							// Any visibility other than the hide-navigation flag means the bar
							// came back. It is handled as a tap on the preview frame, which shows
							// the controls, reschedules the hide, and also toggles playback if the
							// icon was already visible.
							if (visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
								VideoPreviewActivity.this.onClick(previewFrame);
						}
					});
		}

	}

	protected final void navigateBack() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Applied on every finish, including navigateBack, so leaving always slides out to the
		// right.
		overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
		// Both branches restart the 5 s timer. Portrait leaves full screen and shows the title
		// bar; landscape enters full screen, hides the title bar and tries to hide navigation.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			uiHandler.removeMessages(0);
			Message target = uiHandler.obtainMessage(0);
			uiHandler.sendMessageDelayed(target, 5000);
			titleBar.setVisibility(View.VISIBLE);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			uiHandler.removeMessages(0);
			Message target = uiHandler.obtainMessage(0);
			uiHandler.sendMessageDelayed(target, 5000);
			titleBar.setVisibility(View.GONE);
			hideSystemUi();
		}
	}

	@Override
	protected final void handleTick(Message msg) {
		// The base runs first so that message 1 progress ticks keep working; message 0 does
		// nothing there.
		super.handleTick(msg);
		switch (msg.what) {
			case 0:
				// The controls stay while the seek bar is being dragged; once they are hidden,
				// another message 0 changes nothing.
				if (!touchingSeekBar && bottomBar.getVisibility() == View.VISIBLE) {
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
					playStateIcon.setAnimation(anim);
					bottomBar.setAnimation(anim);
					playStateIcon.setVisibility(View.INVISIBLE);
					bottomBar.setVisibility(View.INVISIBLE);
					hideSystemUi();
				}
				break;
			default:
				break;
		}
	}

	@SuppressLint("NewApi")
	private void hideSystemUi() {
		if (MediaUtils.isIcsOrLater()) {
			int orientation = getResources().getConfiguration().orientation;
			// Navigation is hidden only in landscape and only while the bottom bar is hidden, so
			// while the controls show the navigation bar stays available.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && bottomBar.getVisibility() != View.VISIBLE) {
				MediaUtils.getContentView(this).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == previewFrame) {
			if (playlistPlayer != null && prepared) {
				// A tap toggles playback only while the icon is showing. With the controls hidden
				// while playing, the first tap brings them back and a second tap pauses.
				if (playlistPlayer.isPlaying() && playStateIcon.getVisibility() == View.VISIBLE) {
					pausePlayback();
				} else if (!playlistPlayer.isPlaying() && playStateIcon.getVisibility() == View.VISIBLE) {
					startPlayback();
				}
				playStateIcon.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
				this.scheduleHide();
			}
		}
	}

	/**
	 * Drops any pending hide before posting a new one, so the 5 s always count from the latest
	 * interaction.
	 */
	private void scheduleHide() {
		uiHandler.removeMessages(0);
		Message target = uiHandler.obtainMessage(0);
		uiHandler.sendMessageDelayed(target, 5000);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		if (playlistPlayer.isPlaying()) {
			pausePlayback();
			resumeAfterSeek = true;
		} else {
			resumeAfterSeek = false;
		}
		// Blocks the auto-hide for the length of the drag; onStopTrackingTouch clears the flag and
		// restarts the timer.
		touchingSeekBar = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if (resumeAfterSeek) {
			startPlayback();
		}
		touchingSeekBar = false;
		this.scheduleHide();
	}

}
