/*
 * Reads the source video's length and format through MobileVideoSnapshot and refuses to open when
 * no length can be read. It then ties a RangeSeekBar to a VideoView, so each range change replays
 * the preview from the new start. A Runnable polled every 100 ms between onResume and onPause
 * sends playback back to the start once it passes the end. Confirming checks how long the result
 * would be, asks in a dialog, then hands one or two clips of the source to a VideoJoiner. The
 * joiner reports progress and completion through a listener, and those reports are moved to the UI
 * thread. The confirm button stays disabled from the dialog until cancel, failure or success turns
 * it back on.
 */
package com.rd.kx;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.common.AppCacheDir;
import com.rd.common.DialogUtils;
import com.rd.kx.media.VideoJoiner;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.TimelineAdjustmentForTimmer;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.videolist.VideoListManager;
import com.rd.ui.CancelableTask;
import com.rd.ui.RangeSeekBar;
import com.rd.xpkuisdk.util.TimeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 视频剪切: a range of the video is chosen on a range bar while the preview plays it over and
 * over; the video is then written to a new file keeping only that range, or without it (the
 * keep/remove toggle). The new video is saved to the list and handed back as "video_info_key",
 * with "timeline_adjustment_key" (TimelineAdjustmentForTimmer) telling the editor how the times
 * moved.
 */
public class VideoExplorerAndTrimActivity extends BaseActivity {

	/**
	 * The shortest result, in ms, that confirmTrim lets through, counted on what is left after
	 * keeping or removing the range.
	 */
	private static final int MIN_LENGTH_MS = 1000;

	/** The strips of pictures other screens made of videos, by path, shown over the range bar. */
	private static final HashMap<String, Bitmap> snapshots = new HashMap<String, Bitmap>();

	/**
	 * The map is static and shared by every instance, so reads and writes lock on it; a strip put
	 * here may later be recycled by whoever made it, which onCreate checks before showing it.
	 */
	public static void addSnapshot(String path, Bitmap strip) {
		synchronized (snapshots) {
			snapshots.put(path, strip);
		}
	}

	VideoItem sourceVideo;

	VideoItem trimmedVideo;

	String outputPath;

	Button confirmButton;

	/** Selected: keep the range; not selected: remove it. */
	TextView loopToggle;

	private VideoView preview;

	private TextView rangeText;

	private RangeSeekBar<Long> rangeSeekBar;

	/** The source's length, ms. */
	private int sourceDuration;

	/**
	 * The chosen range in ms, taken from the range bar's Long values; it starts as the whole
	 * video.
	 */
	private int rangeStart, rangeEnd;

	private VideoInfo sourceInfo;

	private VideoJoiner joiner;

	/**
	 * Created with the activity on the UI thread, so the looper runs there and may touch the
	 * VideoView.
	 */
	private final Handler handler = new Handler();

	/** Plays the range over and over. */
	private final Runnable looper = new Runnable() {
		@Override
		public void run() {
			// The check runs only while playing, so a paused preview is never moved; polling at
			// 100 ms lets playback run up to about that far past the end.
			if (preview.isPlaying() && preview.getCurrentPosition() >= rangeEnd) {
				preview.seekTo(rangeStart);
			}
			// Reposts itself until onPause removes it; onResume starts it again.
			handler.postDelayed(this, 100);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("video_info_key");
		sourceVideo = bundle == null ? null : VideoShareHelper.videoItemFromBundle(bundle);
		sourceInfo = new VideoInfo();
		if (sourceVideo != null) {
			sourceDuration = MobileVideoSnapshot.getMediaInfo(sourceVideo.getPath(), sourceInfo, new EffectSettings());
		}
		// A missing bundle, a missing item and an unreadable file all leave the length at 0, so
		// the screen closes before any view is set up.
		if (sourceDuration <= 0) {
			DialogUtils.showMessage(this, getString(R.string.app_name), getString(R.string.trim_video_no_videoitem), 2000);
			finish();
			return;
		}
		setContentView(R.layout.video_explorer_and_trim);
		rangeStart = 0;
		rangeEnd = sourceDuration;
		rangeText = (TextView) findViewById(R.id.tvTrimRange);
		preview = (VideoView) findViewById(R.id.vvTrimPreview);
		preview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				preview.seekTo(rangeStart);
				preview.start();
			}
		});
		// Returning true marks the error as handled, so the VideoView shows no error dialog of its
		// own.
		preview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The range can still be chosen without a picture.
				return true;
			}
		});
		preview.setVideoPath(sourceVideo.getPath());

		rangeSeekBar = new RangeSeekBar<Long>(0L, (long) sourceDuration, this, Color.parseColor("#1469ac"));
		// One second as a fraction of the length: for a 20000 ms video, 0.05.
		rangeSeekBar.setProgressStep(1000d / sourceDuration);
		rangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
			@Override
			public void onRangeChanged(Object minValue, Object maxValue) {
				// Each move of either thumb also restarts playback at the new start, so the
				// preview always shows the chosen range from its beginning.
				rangeStart = ((Long) minValue).intValue();
				rangeEnd = ((Long) maxValue).intValue();
				showRange();
				preview.seekTo(rangeStart);
				preview.start();
			}

			@Override
			public void onPlayStarted() {
				preview.seekTo(rangeStart);
				preview.start();
			}

			@Override
			public void onPlayPaused() {
				preview.pause();
			}
		});
		((ViewGroup) findViewById(R.id.llTrimRange)).addView(rangeSeekBar);
		Bitmap strip;
		synchronized (snapshots) {
			strip = snapshots.get(sourceVideo.getPath());
		}
		// A strip is shown only when another screen stored one under this exact path and it has
		// not been recycled; otherwise the image view keeps its layout content.
		if (strip != null && !strip.isRecycled()) {
			((ImageView) findViewById(R.id.ivTrimFrames)).setImageBitmap(strip);
		}
		showRange();

		loopToggle = (TextView) findViewById(R.id.btnTrimKeep);
		// Starts selected, so the default is to keep the range.
		loopToggle.setSelected(true);
		loopToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loopToggle.setSelected(!loopToggle.isSelected());
				loopToggle.setText(getString(loopToggle.isSelected() ? R.string.trim_video_keep : R.string.trim_video_remove));
			}
		});
		findViewById(R.id.btnTrimBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		confirmButton = (Button) findViewById(R.id.btnTrimConfirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmTrim();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(looper);
	}

	@Override
	protected void onPause() {
		// The looper is removed before pausing, so it cannot seek a preview that is going away.
		handler.removeCallbacks(looper);
		if (preview != null) {
			preview.pause();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (preview != null) {
			preview.stopPlayback();
		}
		finish();
		// Passing 0 for both animations closes the screen without a transition.
		overridePendingTransition(0, 0);
	}

	private void showRange() {
		rangeText.setText(getString(R.string.trim_video_seekbar_hint, TimeFormat.formatTime(rangeStart),
				TimeFormat.formatTime(rangeEnd)));
	}

	/** Asks before cutting: keep the range, or remove it. */
	private void confirmTrim() {
		final boolean keep = loopToggle.isSelected();
		// Example with a 10000 ms source and a range of 500 to 9800: keeping leaves 9300 ms, while
		// removing leaves 700 ms, which is under MIN_LENGTH_MS and only shows the hint.
		int left = keep ? rangeEnd - rangeStart : sourceDuration - (rangeEnd - rangeStart);
		if (left < MIN_LENGTH_MS || rangeEnd - rangeStart <= 0) {
			DialogUtils.showMessage(this, getString(R.string.app_name), getString(R.string.trim_hint), 2000);
			return;
		}
		// Kept disabled while the dialog is open; the cancel button and a dismissal by back each
		// enable it again, and the trim button leaves that to trim.
		confirmButton.setEnabled(false);
		Dialog dialog = DialogUtils.showDialog(this, getString(R.string.trim_title),
				getString(keep ? R.string.trim_video_keep_confirm : R.string.trim_video_remove_confirm),
				getString(R.string.trim_video_trim), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						trim(keep);
					}
				}, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmButton.setEnabled(true);
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				confirmButton.setEnabled(true);
			}
		});
	}

	/**
	 * Writes the new video: the range alone (looping) or the parts before and after it.
	 */
	void trim(final boolean looping) {
		preview.pause();
		outputPath = AppCacheDir.newVideoPath();
		final CancelableTask task = DialogUtils.showProgressDialog(this, getString(R.string.trim_video_trimming), true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						confirmButton.setEnabled(true);
						// Cancelling stops the join; onComplete and saveTrimmed then see the
						// dialog gone and neither show a message nor close the screen.
						joiner.cancel();
						dialog.dismiss();
					}
				});
		task.setMax(100);
		ArrayList<VideoJoiner.JoinClip> clips = new ArrayList<VideoJoiner.JoinClip>();
		if (looping) {
			clips.add(clip(rangeStart, rangeEnd));
		} else {
			// Removing the range keeps only the parts that exist: a range starting at 0 leaves
			// just the tail, and one reaching the end leaves just the head. A range covering the
			// whole video never gets here, since confirmTrim rejects a result of 0 ms.
			if (rangeStart > 0) {
				clips.add(clip(0, rangeStart));
			}
			if (rangeEnd < sourceDuration) {
				clips.add(clip(rangeEnd, sourceDuration));
			}
		}
		joiner = new VideoJoiner(outputPath, true);
		joiner.setProgressListener(new VideoJoiner.JoinProgressListener() {
			@Override
			public void onProgress(final int progress) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						task.setProgress(progress);
					}
				});
			}

			@Override
			public void onComplete(boolean success) {
				if (success) {
					saveTrimmed(looping, task);
				} else {
					// A failed join leaves no partial file behind.
					new File(outputPath).delete();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The failure message appears only if the user has not cancelled
							// first; the button is enabled again either way.
							if (task.isShowing()) {
								task.dismiss();
								DialogUtils.showMessage(VideoExplorerAndTrimActivity.this, getString(R.string.app_name),
										getString(R.string.trim_video_trim_failed), 2000);
							}
							confirmButton.setEnabled(true);
						}
					});
				}
			}
		});
		// 0 for square video; 1 when the ratio is within 0.1 of 4:3, such as 640x480 at 1.333; 2
		// otherwise, such as 1280x720 at 1.778.
		int aspect = sourceInfo.getWidth() == sourceInfo.getHeight() ? 0
				: Math.abs(sourceInfo.getAspectRatio() - 4f / 3) < 0.1f ? 1 : 2;
		// When the clips cannot be set up, nothing is started and the progress dialog closes at
		// once.
		if (joiner.join(clips, aspect)) {
			joiner.start();
		} else {
			task.dismiss();
			confirmButton.setEnabled(true);
			DialogUtils.showMessage(this, getString(R.string.app_name), getString(R.string.trim_video_trim_failed), 2000);
		}
	}

	private VideoJoiner.JoinClip clip(int start, int end) {
		VideoJoiner.JoinClip clip = new VideoJoiner.JoinClip();
		clip.info = sourceInfo;
		clip.effect = new EffectSettings();
		clip.path = sourceVideo.getPath();
		clip.start = start;
		clip.end = end;
		return clip;
	}

	/**
	 * Off the UI thread: the new video is saved as an item of its own and handed back with the
	 * timeline adjustment; a cancelled cut leaves it saved and the screen open.
	 */
	private void saveTrimmed(boolean looping, final CancelableTask task) {
		// The new item starts as a copy of the source, then takes the output file as its path and
		// URL.
		trimmedVideo = sourceVideo.copy();
		trimmedVideo.setPath(outputPath);
		trimmedVideo.setVideoUrl(outputPath);
		// The duration comes from the new file, not from the range bar.
		int duration = MobileVideoSnapshot.getMediaInfo(outputPath, new VideoInfo(), new EffectSettings());
		trimmedVideo.setDuration(duration);
		trimmedVideo.setId(-1L);
		// The item is saved to the list whether or not the dialog is still showing.
		VideoListManager.getInstance().insertVideo(trimmedVideo, "0");
		final TimelineAdjustmentForTimmer adjustment = new TimelineAdjustmentForTimmer(sourceDuration, rangeStart,
				rangeEnd, duration, looping);
		// Only while the progress dialog is still up does the result go back and the screen close.
		if (task.isShowing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					task.dismiss();
					Intent i = new Intent();
					i.putExtra("video_info_key", trimmedVideo.toBundle());
					i.putExtra("timeline_adjustment_key", adjustment);
					setResult(RESULT_OK, i);
					confirmButton.setEnabled(true);
					onBackPressed();
				}
			});
		}
	}
}
