/*
 * Plays the local video named by the localpath extra in a TextureViewPlayer with a 0 to 100 seek
 * bar, elapsed and remaining time labels, a play button and a back button. onPrepared stores the
 * duration that the seek and progress math needs, requests landscape for wide videos and sets the
 * preview aspect ratio. Taps either pause playback or reveal the controls, which fade out after
 * 3000 ms while playing; completion rewinds, pauses and shows the controls again.
 */
package com.rd.kx;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.kx.player.TextureViewPlayer;
import com.rd.kx.res.ResIds;
import com.rd.lib.ui.ExtButton;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.kx.ui.RotateRelativeLayout;

/**
 * 播放视频
 */
public class PlayVideoActivity extends BaseActivity {
	private PreviewFrameLayout previewLayout;
	private RotateRelativeLayout rotateLayout;
	private ImageView playButton;
	private TextureViewPlayer videoPlayer;
	private SeekBar seekBar;
	private TextView timeText;
	/**
	 * Set from getDuration in onPrepared; 0 before that.
	 */
	private int duration;
	private LinearLayout controlBar;
	private ExtButton backButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity's window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(ResIds.LayoutIds.activity_play_video);
		seekBar = (SeekBar) findViewById(ResIds.ViewIds.seek_bar);
		controlBar = (LinearLayout) findViewById(ResIds.ViewIds.control_bar);
		seekBar.setMax(100);
		previewLayout = (PreviewFrameLayout) findViewById(ResIds.ViewIds.preview_layout);
		rotateLayout = (RotateRelativeLayout) findViewById(ResIds.ViewIds.rotate_layout);
		playButton = (ImageView) findViewById(ResIds.ViewIds.play_button);
		videoPlayer = (TextureViewPlayer) findViewById(ResIds.ViewIds.video_player);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Records whether playback was running when the drag began, so onStopTrackingTouch
			// resumes only in that case and a paused video stays paused after a seek.
			boolean wasPlaying = false;

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				if (wasPlaying) {
					videoPlayer.start();
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				wasPlaying = videoPlayer.isPlaying();
				if (wasPlaying) {
					videoPlayer.pause();
				}
			}

			@Override
			public void onProgressChanged(final SeekBar seekBar,
					final int progress, final boolean fromUser) {
				if (fromUser) {
					// Example: duration 60000 and progress 25 seek to 15000. duration stays 0
					// until onPrepared, so earlier drags seek to 0.
					videoPlayer.seekTo(duration * progress / seekBar.getMax());
				}
			}
		});
		videoPlayer
				.setPlaybackListener(new TextureViewPlayer.PlaybackListener() {

					@Override
					public void setControlsVisible(final boolean b) {
					}

					@Override
					public void onStateReset() {

					}

					@Override
					public void onPrepared(final TextureViewPlayer player) {
						duration = player.getDuration();
						// For example, 1280 by 720 requests sensor landscape and gives a ratio of
						// 1280 / 720.0, about 1.78. Adding 0d makes the division floating point,
						// where int division would give 1.
						if (player.getVideoWidth() > player.getVideoHeight()) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}
						double ratio = player.getVideoWidth()
								/ (player.getVideoHeight() + 0d);
						previewLayout.setAspectRatio(ratio);
					}

					@Override
					public boolean onPlaybackError() {
						return false;
					}

					@Override
					public void onPlaybackComplete() {
						// Resets the bar and labels to the start and shows the full duration as
						// negative remaining time. It then rewinds and pauses and shows the play
						// button and controls, so a tap on either starts again.
						seekBar.setProgress(0);
						setTextById(
								ResIds.ViewIds.remaining_time_text,
								TimeFormat.formatTime(-(duration + 0)));
						timeText.setText(TimeFormat.formatTime(0L));
						videoPlayer.seekTo(0);
						videoPlayer.pause();
						playButton.setImageResource(ResIds.DrawableIds.btn_play);
						playButton.setVisibility(View.VISIBLE);
						controlBar.setVisibility(View.VISIBLE);
						backButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void setBuffering(final boolean b) {
					}

					@Override
					public void onProgress(final TextureViewPlayer player,
							final int progress) {
						// Example: progress 15000 of duration 60000 gives 25. The integer division
						// needs onPrepared to have set a non-zero duration first.
						seekBar.setProgress((int) (progress * 100 / duration + 0d));
						timeText.setText(TimeFormat
								.formatTime(progress));
						setTextById(
								ResIds.ViewIds.remaining_time_text,
								TimeFormat.formatTime(-(duration
										- progress)));

					}
				});
		videoPlayer.setOnClickListener(toggleListener);
		playButton.setOnClickListener(toggleListener);
		videoPlayer.setDataSource(getIntent().getStringExtra("localpath"));
		// These views are looked up after the listener is installed, and the playback callbacks
		// use them, so they must be set before those callbacks arrive.
		timeText = (TextView) findViewById(ResIds.ViewIds.current_time_text);
		backButton = (ExtButton) findViewById(ResIds.ViewIds.back_button);
		backButton.setText(ResIds.StringIds.back);
		backButton.setCompoundDrawablesWithIntrinsicBounds(
				ResIds.DrawableIds.ic_back, 0, 0, 0);
		backButton.setBackgroundResource(0);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private final View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While playing, a tap with the controls shown pauses and leaves them shown, and a tap
			// with them hidden fades them in and schedules hiding; when not playing, any tap
			// starts playback.
			if (videoPlayer.isPlaying()) {
				if (controlBar.getVisibility() == View.VISIBLE) {
					// 暂停时显示开始按钮
					videoPlayer.pause();
					playButton.setImageResource(ResIds.DrawableIds.btn_play);
					playButton.setVisibility(View.VISIBLE);
					// 暂停时显示控制条
					controlBar.setVisibility(View.VISIBLE);
					// 暂停时显示返回按钮
					backButton.setVisibility(View.VISIBLE);
				} else {
					controlBar.startAnimation(AnimationUtils.loadAnimation(
							controlBar.getContext(),
							ResIds.AnimIds.fade_in));
					controlBar.setVisibility(View.VISIBLE);
					backButton.startAnimation(AnimationUtils.loadAnimation(
							backButton.getContext(),
							ResIds.AnimIds.fade_in));
					backButton.setVisibility(View.VISIBLE);
					scheduleHideControls();
				}
			} else {
				startPlayback();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Only a running player gets stopPlayback before the default back handling.
		if (videoPlayer.isPlaying()) {
			videoPlayer.stopPlayback();
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		if (videoPlayer.isPlaying()) {
			videoPlayer.pause();
		}
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Starts playback each time the activity becomes visible, including after onPause paused
		// it.
		startPlayback();
	}

	private void scheduleHideControls() {
		// Hide video controls after 3 seconds of inactivity

		backButton.postDelayed(new Runnable() {
			public void run() {
				// controls are hidden only while the video is playing
				if (videoPlayer.isPlaying()) {
					controlBar.startAnimation(AnimationUtils.loadAnimation(
							controlBar.getContext(),
							ResIds.AnimIds.fade_out));
					controlBar.setVisibility(View.GONE);
					backButton.startAnimation(AnimationUtils.loadAnimation(
							backButton.getContext(),
							ResIds.AnimIds.fade_out));
					backButton.setVisibility(View.GONE);
				}
			}
		}, 3000);
	}

	/**
	 * Fades out the play button, starts the player and schedules the controls to hide.
	 */
	private void startPlayback() {
		playButton.startAnimation(AnimationUtils.loadAnimation(
				playButton.getContext(), ResIds.AnimIds.fade_out));
		playButton.setVisibility(View.GONE);
		videoPlayer.start();
		scheduleHideControls();
	}
}
