/*
 * Lets the user pick a speed from 0.1X to 4.0X and a time range of one video, previews that range
 * at that speed, and on confirm renders a new file with the range retimed. The video comes from
 * the launching intent's bundle. Both seek bars and the player share the fields speed and
 * m_playStartTime, and startPlayback reads both bars each time it starts the player. Confirming
 * runs MobileVideoConvertor into a temp mp4, then saveConvertedVideo registers that file in the
 * video list and returns it as the result before the closing animation. The snapshot helper is
 * created in onResume, and showVideoFrame, reached once the player is prepared, fetches thumbnails
 * only if it exists.
 */
package com.rd.kx;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.DialogUtils;
import com.rd.common.AppCacheDir;
import com.rd.common.Logger;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.player.TextureViewPlayer;
import com.rd.kx.ui.SuperRangeSeekBar;
import com.rd.kx.utils.MediaUtils;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.ui.CancelableTask;
import com.rd.kx.ui.PreviewFrameLayout;

public class VideoSpeedControlActivity extends BaseActivity {

	protected MobileVideoSnapshot m_videoSnapshot;
	protected SuperRangeSeekBar m_rangeSeekBar;
	/**
	 * Temp mp4 the convertor writes to; set just before a conversion starts and reset to null once
	 * a cancelled or failed output is deleted.
	 */
	protected String convertedVideoPath;
	/**
	 * Set true when the progress dialog is cancelled and false right after startConvert;
	 * onComplete saves the output only while it is false.
	 */
	protected boolean converting;
	SeekBar m_playControlSeekBar;
	TextureViewPlayer m_player;
	VideoItem m_videoItem;
	MobileVideoConvertor convertor;

	private StringBuilder m_rangeText = new StringBuilder();

	/**
	 * Playback and conversion rate, equal to the speed bar's progress divided by 10; onCreate's
	 * setProgress(10) makes it 1.0.
	 */
	float speed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_speed_control);

		pageTitle = getString(R.string.edit_video_activity_speed_control);
		((TextView) findViewById(R.id.tvTitle1)).setText(pageTitle);

		// If the bundle yields no video item, the screen closes at once, before any view is wired.
		Bundle bundle = getIntent().getBundleExtra("video_info_key");
		m_videoItem = VideoShareHelper.videoItemFromBundle(bundle);
		if (m_videoItem == null) {
			finish();
			return;
		}

		ViewGroup viewBottomGroup = (ViewGroup) findViewById(R.id.rlVideoSpeedControlBottom);
		/**
		 * 启动底部视图动画
		 */
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
		viewBottomGroup.startAnimation(anim);

		findViewById(R.id.btnNavigationPrevious1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.btnNavigationNext1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				pausePlayback();

				// Nothing to convert at normal speed
				if (speed == 1.0f) {
					onBackPressed();
					return;
				}

				VideoInfo videoInfo = new VideoInfo();
				EffectSettings effectSettings = new EffectSettings();

				// getMediaInfo fills videoInfo and effectSettings for the source; only a positive
				// return starts a conversion, so an unreadable source makes the button do nothing.
				if (MobileVideoSnapshot.getMediaInfo(m_videoItem.getPath(), videoInfo, effectSettings) > 0) {

					convertor = new MobileVideoConvertor();
					convertor.setListener(new MobileVideoConvertor.ConvertListener() {
						private CancelableTask progressDialog;

						@Override
						public void onStart() {
							// Cancelling marks the run as cancelled, drops the dialog reference so
							// onProgress stops touching it, and asks the convertor to stop;
							// deleting the temp file is left to onComplete's cancelled branch.
							progressDialog = DialogUtils.showProgressDialog(VideoSpeedControlActivity.this, "", true,
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											converting = true;
											progressDialog = null;
											convertor.stopConvert();
										}
									});
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setMessage(getString(R.string.speed_control_video_applying));
							// Keeps the screen on for the whole conversion; onComplete and onError
							// both clear the flag.
							getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}

						@Override
						public void onProgress(int progress) {
							if (progressDialog != null) {
								progressDialog.setIndeterminate(false);
								progressDialog.setProgress(progress);
								progressDialog.setMax(100);
							}
						}

						@Override
						public void onComplete() {
							if (!converting) {
								saveConvertedVideo();
							} else {
								if (convertedVideoPath != null) {
									DialogUtils.showMessage(VideoSpeedControlActivity.this,
											getString(R.string.app_name),
											getString(R.string.speed_control_video_cancel),
											2000);
									MediaUtils.deleteFile(convertedVideoPath);
									convertedVideoPath = null;
								}
							}
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}

						@Override
						public void onError(int i) {
							Log.e("VideoSpeedControlActivity", "MobileVideoConvertor failed,ret:" + i);
							if (convertedVideoPath != null) {
								DialogUtils.showMessage(VideoSpeedControlActivity.this,
										getString(R.string.app_name),
										getString(R.string.speed_control_video_failed),
										2000);
								MediaUtils.deleteFile(convertedVideoPath);
								convertedVideoPath = null;
							}
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});
					// A fresh temp path for each run; the listener callbacks read this field to
					// delete the file on cancel or failure.
					convertedVideoPath = AppCacheDir.getTempFilePath("speed_control", "mp4");

					convertor.setInputs(videoInfo, effectSettings, null);
					// Only the part between the range bar's start and end positions is retimed by
					// speed.
					convertor.setRateRange(m_rangeSeekBar.getStartPosition(), m_rangeSeekBar.getEndPosition(), speed);
					convertor.startConvert(m_videoItem.getPath(), convertedVideoPath);

					// Reset after startConvert so a cancel from an earlier run does not make this
					// run's onComplete discard its output.
					converting = false;

				}
			}
		});

		m_rangeSeekBar = (SuperRangeSeekBar) findViewById(R.id.rsbSpeedControlVideo);
		m_rangeSeekBar.setListener(m_rangeListener);
		m_rangeSeekBar.reset();
		m_rangeSeekBar.setInteractive(false);

		SeekBar seekBar = m_speedSeekBar = (SeekBar) findViewById(R.id.sbSpeedControlSeekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				startPlayback();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Playback stops while the speed thumb is dragged; releasing it restarts through
				// startPlayback, which reapplies the range and the new speed.
				m_player.stopPlayback();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 is clamped to 1 so the rate never reaches zero: progress 0 gives
				// 0.1X, 10 gives 1.0X, 40 gives 4.0X.
				progress = Math.max(1, progress);
				speed = progress / 10f;
				setTextById(R.id.tvSpeedControlVideo, String.format(getString(R.string.speed_control_video_seekbar), speed + "X"));

			}
		});

		// Range 0 to 40 maps to 0.1X to 4.0X; setProgress(10) fires onProgressChanged, which sets
		// speed to 1.0 and writes the label.
		seekBar.setMax(40);
		seekBar.setProgress(10);

		// video player
		m_player = (TextureViewPlayer) findViewById(R.id.vvMain);
		m_player.setPlayerListener(new TextureViewPlayer.PlayerListener() {
			@Override
			public void onProgress(TextureViewPlayer textureViewPlayer, int msc) {
				setTextById(R.id.tvVideoCurrentPos, TimeFormat.formatTime(msc));
				setTextById(R.id.tvVideoDuration, TimeFormat.formatTime(textureViewPlayer.getDuration()));
				m_playControlSeekBar.setProgress(msc);// video current pos updated
				m_playControlSeekBar.setMax(textureViewPlayer.getDuration());// video duration updated
				// m_playStartTime is nonzero only after startPlayback; 1500 ms after it the center
				// button fades out once, and zeroing it stops further fades.
				if (m_playStartTime > 0) {
					if (SystemClock.uptimeMillis() - m_playStartTime > 1500) {
						// auto hide the center play/pause button
						setVisibilityAnimated(R.id.ivVideoSpeedControlPlayState, false, android.R.anim.fade_out);
						m_playStartTime = 0;
					}
				}
			}

			@Override
			public void onCompletion(TextureViewPlayer textureViewPlayer) {
				setTextById(R.id.tvVideoCurrentPos, TimeFormat.formatTime(0));
				m_playControlSeekBar.setProgress(0);
				m_playControlSeekBar.setMax(textureViewPlayer.getDuration());
				setImageById(R.id.ivVideoSpeedControlPlayState, R.drawable.btn_play);
				setImageById(R.id.ivVideoPlayStateInPlayControl, R.drawable.btn_play);
				setVisibilityAnimated(R.id.ivVideoSpeedControlPlayState, true, android.R.anim.fade_in);
			}

			@Override
			public boolean onError(TextureViewPlayer textureViewPlayer) {
				DialogUtils.showDialog(VideoSpeedControlActivity.this, "视频调速", "无法播放此视频！", "确定", null, null, null);
				return true;
			}

			@Override
			public void onInfo() {

			}

			@Override
			public void onPrepared(TextureViewPlayer textureViewPlayer) {
				final int width = textureViewPlayer.getVideoWidth();
				final int height = textureViewPlayer.getVideoHeight();
				showVideoFrame(width, height);
			}

			@Override
			public void onPlayStateChanged(boolean b) {

			}
		});
		m_player.setDataSource(m_videoItem.getPath(), true);

		m_playControlSeekBar = (SeekBar) findViewById(R.id.sbPlayControl);
		m_playControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; the setProgress calls from the player's onProgress pass
				// fromUser false, so they do not loop back into seekTo.
				if (fromUser) {
					m_player.seekTo(progress);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

	}

	private SuperRangeSeekBar.SeekBarListener m_rangeListener = new SuperRangeSeekBar.SeekBarListener() {

		private int m_lastSeekBar;//当前拖动的按钮

		/**
		 * 移动某个滑动按钮
		 * @param start 开始时间
		 * @param end 结束时间
		 * @param duration 时长
		 */
		@Override
		public void onRangeChanged(long start, long end, long duration) {

			// Waits 200 ms after the range changes before replaying the new range, posting on the
			// player view.
			m_player.postDelayed(new Runnable() {
				@Override
				public void run() {
					startPlayback();
				}
			}, 200);

		}

		/**
		 * 取得选择的按钮
		 * @param index
		 */
		@Override
		public boolean onTouchStart(int index) {
			// True only when a handle other than index 0 was touched and playback was stopped for
			// it.
			boolean playback = false;
			m_lastSeekBar = index;
			if (m_lastSeekBar != 0) {
				// not the center button, pause the playback first
				m_player.stopPlayback();
				playback = true;
			}
			return playback;
		}

		@Override
		public void onPositionChanged(long currentPlayTime) {
			// Only drags of handles 1 to 3 refresh the range label; index 0 and any other index
			// leave it unchanged.
			switch (m_lastSeekBar) {
				case 1:
				case 2:
				case 3:
					updateRangeText();
					break;
			}
		}

		@Override
		public void onScrolled() {
		}

		/**
		 * 单击了页面
		 */
		@Override
		public void onViewClicked() {
			updateRangeText();
		}

	};

	private SeekBar m_speedSeekBar;
	long m_playStartTime;

	@Override
	protected void onResume() {
		// Created once and kept across pause and resume; onDestroy releases it.
		if (m_videoSnapshot == null) {
			m_videoSnapshot = new MobileVideoSnapshot();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pauses so playback does not continue while the screen is not in front.
		pausePlayback();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		ViewGroup viewBottomGroup = (ViewGroup) findViewById(R.id.rlVideoSpeedControlBottom);
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out);
		// Fill-after keeps the bottom panel in its slid-out position until finish runs 300 ms
		// later.
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		viewBottomGroup.startAnimation(anim);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				// Zero animations, so the panel's own slide is the only visible transition.
				overridePendingTransition(0, 0);
			}
		}, 300);
	}

	@Override
	protected void onDestroy() {
		if (convertor != null) {
			// The screen is gone: nothing more is reported to it.
			convertor.setListener(null);
			convertor.stopConvert();
			convertor = null;
		}
		if (m_player != null) {
			m_player.stopPlayback();
			m_player = null;
		}
		// The snapshot helper is released off the main thread, so its null check and nulling
		// happen inside that task.
		BackgroundTask.execute(new Runnable() {
			@Override
			public void run() {
				if (m_videoSnapshot != null) {
					m_videoSnapshot.release();
					m_videoSnapshot = null;
					Logger.log("VideoSpeedControlActivity", "m_videoSnapshot is recycled");
				}
			}
		});
		super.onDestroy();
	}

	@Override
	public void clickView(View v) {
		int id = v.getId();
		// The center button only starts playback; the control-bar button toggles between start and
		// pause.
		if (id == R.id.ivVideoSpeedControlPlayState) {
			if (!m_player.isPlaying()) {
				startPlayback();
			}
		} else if (id == R.id.ivVideoPlayStateInPlayControl) {// 由于控制条部分，改变状态，需要连同中间的播放状态切换
			if (!m_player.isPlaying()) {
				startPlayback();
			} else {
				pausePlayback();
			}
		}
	}

	/**
	 * 显示视频帧，并配置播放时长，以及最大范围
	 * @param width 视频实际宽度
	 * @param height 视频实际高度
	 */
	protected final void showVideoFrame(final int width, final int height) {

		PreviewFrameLayout rlVideoSpeedControlFramePreview = (PreviewFrameLayout) findViewById(R.id.rlVideoSpeedControlFramePreview);
		// Width over height, e.g. 1280x720 gives about 1.78; a zero height would give an infinite
		// or NaN ratio, and only the snapshot step below checks for zero sizes.
		double videoWidth = 1.0 * width / height;
		rlVideoSpeedControlFramePreview.setAspectRatio(videoWidth);
		// Show the total duration of video
		setTextById(R.id.tvVideoDuration, TimeFormat.formatTime(m_player.getDuration()));
		// The range bar's bounds use the player's duration, the same unit as the progress values
		// in onProgress.
		m_rangeSeekBar.setMaxRange(m_player.getDuration());

		// Deferred 50 ms; snapshots start only if onResume has created the helper and both sizes
		// are positive.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Get snapshots of video
				if (m_videoSnapshot != null && width > 0 && height > 0) {
					m_videoSnapshot.prepare(
							m_videoItem.getPath(),
							m_player.getDuration(),
							width,
							height,
							new MobileVideoSnapshot.SnapshotListener() {
								@Override
								public void onSnapshot(Bitmap bmp) {
									Logger.info("VideoSpeedControlActivity", bmp.toString());
									// Each thumbnail is stored under the video path through
									// VideoExplorerAndTrimActivity.addSnapshot.
									VideoExplorerAndTrimActivity.addSnapshot(m_videoItem.getPath(), bmp);
								}
							});
					m_rangeSeekBar.setVideoItem(m_videoItem);
					m_rangeSeekBar.postInvalidate();
					setVisibilityAnimated(R.id.ivVideoConver, false, android.R.anim.fade_out);
				}
			}
		}, 50);
	}

	/**
	 * 开始在SeekBar处播放
	 */
	protected final void startPlayback() {
		// Both bars are read at each start, so a changed range or speed takes effect on the next
		// start.
		m_player.setPlayRange(m_rangeSeekBar.getStartPosition(), m_rangeSeekBar.getEndPosition(), speed);
		// Recorded for onProgress, which hides the center button 1500 ms later.
		m_playStartTime = SystemClock.uptimeMillis();
		setImageById(R.id.ivVideoSpeedControlPlayState, R.drawable.btn_pause);
		m_player.start();
		setVisibilityAnimated(R.id.rlBottomPlayControl, true, R.anim.slide_up_in);
		setImageById(R.id.ivVideoPlayStateInPlayControl, R.drawable.btn_pause);
	}

	/**
	 * 播放暂停
	 */
	protected final void pausePlayback() {
		// Does nothing when the player is idle, so calls from onPause and the next button leave
		// the icons alone.
		if (m_player.isPlaying()) {
			m_playStartTime = 0;
			setImageById(R.id.ivVideoSpeedControlPlayState, R.drawable.btn_play);
			setImageById(R.id.ivVideoPlayStateInPlayControl, R.drawable.btn_play);
			setVisibilityAnimated(R.id.ivVideoSpeedControlPlayState, true, android.R.anim.fade_in);
			m_player.pause();
		}
	}

	/**
	 * 保存调整的视频
	 */
	protected final void saveConvertedVideo() {
		BackgroundTask.execute(new BackgroundTask.TaskCallback() {
			
			private VideoItem item;
			
			@Override
			public void doInBackground() {
				// Works on a copy so the incoming item is unchanged; only path, duration and id
				// differ.
				item = m_videoItem.copy();
				VideoInfo info=new VideoInfo();
				EffectSettings settings=new EffectSettings();
				item.setPath(convertedVideoPath);
				// The return value of getMediaInfo on the new file is used as its duration.
				item.setDuration(MobileVideoSnapshot.getMediaInfo(convertedVideoPath, info, settings));
				// The copy gets id -1 before insertion, so it does not carry the source item's id.
				item.setId(-1L);
				VideoListManager.getInstance().insertVideo(item, "0");
				
			}
			
			@Override
			public void onPostExecute() {
				Intent intent = new Intent();
				// onPostExecute runs after doInBackground has filled item; the result is set
				// before onBackPressed, so it is in place when finish runs.
				intent.putExtra("video_info_key", item.toBundle());
				setResult(RESULT_OK, intent);
				onBackPressed();
				
			}
		});
	}

	/**
	 * 更新调速时间段内文本内容
	 */
	protected final void updateRangeText() {
		// Nothing is written while the range bar has no label; the builder is cleared after each
		// use so every call starts empty, joining label and current text as "label / current".
		if (m_rangeSeekBar.getLabelText() != null) {
			m_rangeText.append(m_rangeSeekBar.getLabelText()).append(" / ").append(m_rangeSeekBar.getCurrentText());
			setTextById(R.id.tvSpeedControlViewSelectedRange, m_rangeText.toString());
			m_rangeText.setLength(0);
		}
	}
}
