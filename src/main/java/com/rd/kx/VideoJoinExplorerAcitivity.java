/*
 * Plays a list of video files back to back as one clip, with a tap-to-toggle play icon, elapsed
 * and total time labels and a 0–100 seek bar. Paths come from the intent in onStart. When the
 * surface is created, PlaylistPlayer prepares every file in turn to record its duration and size,
 * releases each decoder, and then reports one combined preparation to onPrepared here. During
 * playback each SegmentPlayer is prepared again on demand, and a finished segment hands over to
 * the next. Message 1 on uiHandler drives the progress refresh while playing, and pause and
 * completion cancel it.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.rd.common.DialogUtils;
import com.rd.common.Logger;
import com.rd.gallery.GalleryColumns;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.ui.PreviewFrameLayout;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class VideoJoinExplorerAcitivity extends Activity implements OnCompletionListener, OnErrorListener,
		OnPreparedListener, SurfaceHolder.Callback, OnClickListener, OnSeekBarChangeListener {

	/**
	 * When false, handleTick leaves the play icon visible after playback starts;
	 * VideoPreviewActivity clears it and hides the icon with its own timer.
	 */
	protected boolean fadeEnabled = true;// 是否淡现淡出
	/**
	 * Read by setContentView in onCreate, so a subclass must assign it before calling
	 * super.onCreate; the layout must hold every view onCreate looks up, apart from the
	 * null-checked back view.
	 */
	protected int layoutId = R.layout.video_joiner_explorer;
	/** 传递过来的视频文件集合 */
	private ArrayList<String> videoPaths;

	/** 视频显示层 */
	private SurfaceView previewSurface;
	private SurfaceHolder surfaceHolder;
	PreviewFrameLayout previewFrame;
	PreviewFrameLayout secondPreviewFrame;
	/** 是否已加载 */
	boolean prepared;
	/** 等待视频加载信息 */
	private LinearLayout waitingLayout;
	/** 播放\暂停按钮 */
	ImageView playStateIcon;
	/** 当前播放位置 */
	private TextView currentTimeText;
	/** 视频时长 */
	private TextView durationText;
	/** 拖拽条 */
	private SeekBar progressBar;

	/**
	 * Set by subclasses before onCreate; nothing in this class displays it.
	 */
	protected String title = "";
	/** 视频播放器 */
	PlaylistPlayer playlistPlayer;

	/** 视频尺寸是否已调整 */
	boolean ratioApplied;
	/**
	 * Milliseconds credited towards fading the play icon since the last startPlayback; handleTick
	 * adds to it on each tick.
	 */
	int elapsedSinceFade;
	/**
	 * Records whether playback was running when a seek-bar drag began, so onStopTrackingTouch
	 * restarts playback only in that case.
	 */
	protected boolean resumeAfterSeek;
	/**
	 * While true, updateProgress returns 0 without touching the views and handleTick stops
	 * rescheduling its tick.
	 */
	boolean suspended;
	/** 挂起重新加载 */
	private int resumePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		
		AppSettings.init(this);
		
		// 返回
		View back = findViewById(R.id.tv_video_editor_join_preview_back);
		if(null != back){
			back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
		}
		
		previewFrame = (PreviewFrameLayout) findViewById(R.id.rlVideoPreview);
		previewFrame.setClickable(true);
		previewFrame.setOnClickListener(this);
		secondPreviewFrame = (PreviewFrameLayout) findViewById(R.id.rlVideoSecondPreview);

		previewSurface = (SurfaceView) findViewById(R.id.svJoinVideoPreview);
		surfaceHolder = previewSurface.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(surfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		playStateIcon = (ImageView) findViewById(R.id.ivVideoPlayState);
		currentTimeText = (TextView) findViewById(R.id.tvVideoCurrentPos);
		durationText = (TextView) findViewById(R.id.tvVideoDuration);
		progressBar = (SeekBar) findViewById(R.id.sbPlayControl);
		progressBar.setOnSeekBarChangeListener(this);
		// Progress is a percentage of the combined duration, so 100 steps cover the whole playlist
		// however long it is.
		progressBar.setMax(100);

		waitingLayout = (LinearLayout) findViewById(R.id.llWaitingReady);
		// The waiting panel stays until onPrepared or a failure in surfaceCreated hides it.
		waitingLayout.setVisibility(View.VISIBLE);
		// -1 means no saved position. onPause sets it and it outlives onStop, so the rebuilt
		// player seeks back to it in onPrepared; a saved 0 behaves like -1 because both checks
		// require a value above 0.
		resumePosition = -1;
		prepared = false;
	}
	
	@Override
	public void onBackPressed() {
		// Pausing first stops the current segment and the tick messages before the activity
		// finishes.
		if (playlistPlayer != null && playlistPlayer.isPlaying()) {
			pausePlayback();
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Taps do nothing until the whole playlist has been prepared.
		if (v == previewFrame) {
			if (playlistPlayer != null && prepared) {
				if (playlistPlayer.isPlaying())
					pausePlayback();
				else
					startPlayback();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list extra takes priority; when it is absent, a single file is derived from the
		// intent's data URI.
		videoPaths = getIntent().getStringArrayListExtra("video_info_key");
		if (videoPaths == null) {
			Intent myIntent = getIntent();
			Uri fileUri = myIntent.getData();
			String filePath = null;
			if (fileUri != null) {
				Logger.log("uri...", fileUri.getPath());
				// 通过cur两种获取path
				ContentResolver cr_uri = this.getContentResolver();
				// Column 1 of GalleryColumns.PROJECTION is taken as the file path; when the query
				// gives null or no row, the URI's own path is used instead, and the cursor is
				// closed on both branches.
				Cursor cur_uri = MediaStore.Images.Media.query(cr_uri, fileUri, GalleryColumns.PROJECTION, null, null, null);
				if (null != cur_uri && cur_uri.moveToFirst()) {
					filePath = cur_uri.getString(1);
					cur_uri.close();
				} else {
					if (null != cur_uri)
						cur_uri.close();
					filePath = fileUri.getPath();
				}
			}
			if (filePath != null) {
				videoPaths = new ArrayList<String>();
				videoPaths.add(filePath);
			} else {
				// With neither a list nor a URI there is nothing to play, so the activity closes.
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved only once the playlist is prepared, because before that index
		// points at the file being probed rather than at the timeline.
		if (playlistPlayer != null) {
			if (prepared)
				resumePosition = playlistPlayer.getCurrentPosition();
			playlistPlayer.pause();
		}
	}

	@Override
	protected void onStop() {// 停止
		super.onStop();
		// 释放播放器
		if (playlistPlayer != null) {
			// Every segment decoder is released here, so no player survives onStop; surfaceCreated
			// builds a new one, and onPrepared applies the saved resumePosition.
			playlistPlayer.releaseSegments();
			playlistPlayer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a pause without a stop keeps the player, so this branch covers that case; after
		// onStop playlistPlayer is null and the restore happens in onPrepared. startPlayback is
		// posted so that it runs after this seek call has returned.
		if (resumePosition > 0 && prepared && playlistPlayer != null) {
			playlistPlayer.seekTo(resumePosition);
			resumePosition = -1;
			progressBar.post(new Runnable() {
				@Override
				public void run() {
					startPlayback();
				}
			});
		}
	}

	public void onPrepared(MediaPlayer mp) {
		// Uses the first file's size, since getVideoWidth and getVideoHeight read segment 0.
		surfaceHolder.setFixedSize(playlistPlayer.getVideoWidth(), playlistPlayer.getVideoHeight());
		prepared = true;
		playStateIcon.setVisibility(View.VISIBLE);
		playStateIcon.setImageResource(R.drawable.btn_play);
		currentTimeText.setText(TimeFormat.formatTime(playlistPlayer.getCurrentPosition()));
		durationText.setText(TimeFormat.formatTime(playlistPlayer.getDuration()));
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		waitingLayout.setVisibility(View.GONE);
		// Once setAspectRatio has returned true, ratioApplied stops it being applied again; until
		// then each preparation tries again.
		if (!ratioApplied && previewFrame != null && playlistPlayer != null) {
			float optimalRatio = (float) playlistPlayer.getVideoWidth() / (float) playlistPlayer.getVideoHeight();
			ratioApplied = previewFrame.setAspectRatio(optimalRatio);
		}
		// Posted rather than called directly: PlaylistPlayer sets its started flag only after this
		// listener returns, and start() does nothing until then.
		progressBar.post(new Runnable() {
			@Override
			public void run() {
				// A position saved before a stop is restored: PlaylistPlayer.seekTo picks the file
				// covering that point, and playback starts one message later.
				if (resumePosition > 0) {
					playlistPlayer.seekTo(resumePosition);
					resumePosition = -1;
					progressBar.post(new Runnable() {
						@Override
						public void run() {
							startPlayback();
						}
					});
				} else {
					startPlayback();
				}
			}
		});
	}

	/**
	 * Returning false leaves the error unhandled, and MediaPlayer then calls the completion
	 * listener, so PlaylistPlayer moves on to the next segment.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	public void onCompletion(MediaPlayer mp) {
		playStateIcon.setImageResource(R.drawable.btn_play);
		playStateIcon.setVisibility(View.VISIBLE);
		// Stops the ticks. The last updateProgress reads the position after PlaylistPlayer has
		// already reset its index to the first segment.
		uiHandler.removeMessages(1);
		updateProgress();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.log("VideoJoinAndSaveAcitivity", "surfaceChanged");
	}

	public void surfaceCreated(SurfaceHolder holder) {// 回调函数
		// Runs each time the surface appears, which after onStop rebuilds the player from scratch.
		if (videoPaths == null || videoPaths.size() <= 0) {
			DialogUtils.showMessage(this, getString(R.string.app_name), getString(R.string.join_video_videolist_null), 2000);
			waitingLayout.setVisibility(View.GONE);
			return;
		}
		playlistPlayer = new PlaylistPlayer();
		prepared = false;
		if (!playlistPlayer.load(videoPaths)) {
			DialogUtils.showMessage(this, getString(R.string.app_name), getString(R.string.join_video_open_videolist_failed), 2000);
			waitingLayout.setVisibility(View.GONE);
			return;
		}
		// Setting the holder after load works because probing never uses it: prepareSource
		// attaches the display only for a pending start or seek.
		playlistPlayer.setSurfaceHolder(surfaceHolder);
		playlistPlayer.setOnPreparedListener(this);
		playlistPlayer.setOnErrorListener(this);
		playlistPlayer.setOnCompletionListener(this);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.log("VideoJoinAndSaveAcitivity", "surfaceDestroyed");
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Maps the 0–100 bar value onto the combined timeline: with 8000 ms in total, progress
			// 25 seeks to 2000 ms. Only user drags seek, so updateProgress setting the bar does
			// not feed back into a seek.
			int newPosition = (playlistPlayer.getDuration() * progress) / 100;
			currentTimeText.setText(TimeFormat.formatTime(newPosition));
			playlistPlayer.seekTo(newPosition);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		if (playlistPlayer.isPlaying()) {
			pausePlayback();
			resumeAfterSeek = true;
		} else {
			resumeAfterSeek = false;
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if (resumeAfterSeek) {
			startPlayback();
		}
	}

	protected final void startPlayback() {
		if (playlistPlayer != null) {
			playlistPlayer.start();
			// Resets the fade counter and sends the first tick at once, which starts the
			// once-a-second loop in handleTick.
			elapsedSinceFade = 0;
			playStateIcon.setImageResource(R.drawable.btn_pause);
			uiHandler.sendEmptyMessage(1);
			playStateIcon.setVisibility(View.VISIBLE);
		}
	}

	protected final void pausePlayback() {
		if (playlistPlayer != null) {
			playlistPlayer.pause();
			playStateIcon.setImageResource(R.drawable.btn_play);
			playStateIcon.setVisibility(View.VISIBLE);
			// Removing any pending message 1 ends the tick loop, so progress stays frozen until
			// the next startPlayback.
			uiHandler.removeMessages(1);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		public final void handleMessage(Message msg) {
			handleTick(msg);
		}
	};

	protected void handleTick(Message msg) {
		switch (msg.what) {
			case 1: {
				// Refresh progress on each full second and fade out the play icon after a while
				int seconds = updateProgress();
				if (!suspended && playlistPlayer != null && playlistPlayer.isPlaying()) {
					Message target = uiHandler.obtainMessage(1);
					// Schedules the next tick on the next whole second of the timeline: at 2300 ms
					// the delay is 700 ms. The loop ends by itself once the player no longer
					// reports playing.
					uiHandler.sendMessageDelayed(target, 1000 - (seconds % 1000));
					if (playStateIcon.getVisibility() != View.INVISIBLE) {
						// The counter is credited with the delay before the next tick, so it runs
						// one tick ahead. Starting at 0 ms it reaches 1000 on the first tick and
						// 2000 on the second, so the icon fades about one second after playback
						// starts.
						elapsedSinceFade += 1000 - (seconds % 1000);
						if (elapsedSinceFade > 1500 && fadeEnabled) {
							Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
									android.R.anim.fade_out);
							playStateIcon.setAnimation(anim);
							playStateIcon.setVisibility(View.INVISIBLE);
						}
					}
				}
				break;
			}
			default:
				break;
		}
	}

	private int updateProgress() {
		int pos = 0;
		if (playlistPlayer != null && !suspended) {
			pos = playlistPlayer.getCurrentPosition();
			int duration = playlistPlayer.getDuration();
			if (progressBar != null && duration > 0) {
				// Truncated percentage of the combined duration: 2000 of 8000 ms gives 25. While
				// the duration is still 0, the views are left as they are.
				int position = (int) (((float) pos / duration) * 100.0);
				progressBar.setProgress(position);
				currentTimeText.setText(TimeFormat.formatTime(pos));
			}
		}
		// Returns the raw position in ms, or 0 when there is no player or suspended is set;
		// handleTick uses it to align the next tick.
		return pos;
	}

	/**
	 * Presents several files as one MediaPlayerControl timeline, in two phases. While joining,
	 * each file gets a SegmentPlayer that is prepared, measured and released in order. Afterwards
	 * only the current segment holds a decoder: it is prepared again on play or seek and released
	 * when it completes or a seek leaves it.
	 */
	final class PlaylistPlayer implements OnCompletionListener, OnErrorListener, OnPreparedListener,
			MediaPlayerControl {
		/**
		 * This is the same list object the activity passed to load, so files dropped after a
		 * failure also vanish from videoPaths.
		 */
		private ArrayList<String> paths;
		SurfaceHolder surfaceHolder;
		private ArrayList<SegmentPlayer> segments;
		private int totalDuration;
		/**
		 * While joining, the file being probed; afterwards, the segment that play, pause and
		 * positions refer to. A value past the end means there is no current segment.
		 */
		private int index;
		private boolean joining;
		/**
		 * Set once joining finishes; start and pause do nothing before that.
		 */
		private boolean started;
		/**
		 * Runs the 300 ms retry in onPrepared on the main thread.
		 */
		private Handler handler = new Handler(getMainLooper());

		private OnPreparedListener preparedListener;
		private OnCompletionListener completionListener;
		private OnErrorListener errorListener;
		/**
		 * What isPlaying reports; only start, pause and onCompletion change it, and seeks leave it
		 * as it is.
		 */
		private boolean playing;

		public final void setSurfaceHolder(SurfaceHolder surfaceHolder) {
			this.surfaceHolder = surfaceHolder;
		}

		/**
		 * Opens only the first file and returns whether that worked; onPrepared opens each
		 * remaining file after the one before it has been probed.
		 */
		public final boolean load(ArrayList<String> pathes) {
			this.paths = pathes;
			joining = true;
			return openFirst();
		}

		/**
		 * The SegmentPlayer list is dropped too, so the player needs a new load before it is used
		 * again.
		 */
		public final void releaseSegments() {
			if (segments != null) {
				for (SegmentPlayer s : segments)
					s.release();
				segments = null;
			}
		}

		public final void setOnPreparedListener(OnPreparedListener preparedListener) {
			this.preparedListener = preparedListener;
		}

		public final void setOnCompletionListener(OnCompletionListener completionListener) {
			this.completionListener = completionListener;
		}

		public final void setOnErrorListener(OnErrorListener errorListener) {
			this.errorListener = errorListener;
		}

		// Segments are prepared one after another; once all are done the total duration is known
		public final void onPrepared(MediaPlayer mp) {
			if (joining) {
				// Releases the decoder of the file just probed; its SegmentPlayer keeps the
				// duration and size recorded in its callbacks.
				if (index >= 0 && index < segments.size()) {
					SegmentPlayer p = segments.get(index);
					if (p != null)
						p.release();
				}
				// openNext returns false either when no files are left or when the next file
				// failed to open. In the second case it has removed that file and stepped index
				// back, so the 300 ms retry runs this method again on the file that took its
				// place.
				if (!openNext())
					if (index >= paths.size()) {
						// Finishing: with durations of 3000 and 5000 ms, totalDuration becomes
						// 8000, index returns to the first file, and the activity's listener is
						// called with null.
						index = 0;
						joining = false;
						totalDuration = 0;
						for (SegmentPlayer p : segments) {
							totalDuration += p.getDurationMs();
						}
						if (preparedListener != null)
							preparedListener.onPrepared(null);
						started = true;
						Logger.info("VideoJoinAndSaveAcitivity",
								"All video duration:" + totalDuration);
					} else {
						handler.postDelayed(new Runnable() {
							public void run() {
								onPrepared(null);
							}
						}, 300);
					}
			}
		}

		public final void onCompletion(MediaPlayer mp) {
			// Releases the finished segment's decoder and advances; play() prepares the next one
			// again. After the last segment, index returns to 0 and the activity is told, so a
			// later start replays from the first file.
			SegmentPlayer cur = currentSegment();
			if (cur != null) {
				cur.release();
			}
			index++;
			if (index >= segments.size() && completionListener != null) {
				index = 0;
				playing = false;
				completionListener.onCompletion(mp);
			} else {
				segments.get(index).play();
			}
		}

		public final boolean onError(MediaPlayer mp, int what, int extra) {
			if (joining) {
				// The failing file is dropped. index is stepped back so openNext's increment lands
				// on the file that took its place. The error is handled here, so no completion
				// follows it.
				segments.remove(index).release();
				paths.remove(index);
				index--;
				if (!openNext())
					onPrepared(null);
				return true;
			}
			if (errorListener != null) {
				return errorListener.onError(mp, what, extra);
			}
			return false;
		}

		/**
		 * Does nothing before joining finishes; playing is set only when a current segment exists.
		 */
		public void start() {
			if (started) {
				SegmentPlayer p = currentSegment();
				if (p != null) {
					p.play();
					playing = true;
				} else {
					Log.e("VideoJoinAndSaveAcitivity", "Can`t  got current file player index:"
							+ index);
				}
			}
		}

		public void pause() {
			if (started) {
				SegmentPlayer p = currentSegment();
				if (p != null) {
					p.pausePlayer();
					playing = false;
				} else {
					Log.e("VideoJoinAndSaveAcitivity", "Can`t  got current file player index:"
							+ index);
				}
			}
		}

		public int getDuration() {
			return totalDuration;
		}

		/**
		 * Sums the recorded durations of all earlier segments and adds the current decoder's
		 * position: at index 1, with a first file of 3000 ms and 1200 ms into the second, it
		 * returns 4200.
		 */
		public int getCurrentPosition() {
			int pos = 0;
			for (int i = 0; i < index; i++) {
				pos += segments.get(i).getDurationMs();
			}
			SegmentPlayer p = currentSegment();
			if (p != null) {
				pos += p.getPosition();
			}
			return pos;
		}

		public final int getVideoWidth() {
			if (segments != null && segments.size() > 0)
				return segments.get(0).getWidth();
			return 0;
		}

		public final int getVideoHeight() {
			if (segments != null && segments.size() > 0)
				return segments.get(0).getHeight();
			return 0;
		}

		public void seekTo(int pos) {
			if (segments == null || segments.size() <= 0) {
				return;
			}
			Logger.info("VideoJoinAndSaveAcitivity", "pos:" + pos + ",duration:" + totalDuration);
			// Subtracts each segment's duration until the remainder fits: with durations of 3000
			// and 5000, 4000 ms lands in segment 1 at 1000 ms. A position exactly on a boundary
			// stays in the earlier segment.
			int idx = 0;
			SegmentPlayer p = null;
			for (; idx < segments.size(); idx++) {
				p = segments.get(idx);
				if (pos <= p.getDurationMs()) {
					break;
				}
				pos -= p.getDurationMs();
			}
			// Changing segment releases the old decoder and prepares the target again with a
			// pending seek but does not start it, so callers that want playback call start
			// afterwards. Within the same segment, the seek goes to the open decoder if there is
			// one.
			if (index != idx) {
				SegmentPlayer cur = currentSegment();
				if (cur != null) {
					cur.release();
				}
				index = idx;
				p.seek(pos);
			} else {
				SegmentPlayer cur = currentSegment();
				if (cur != null) {
					cur.seek(pos);
				}
			}
		}

		public boolean isPlaying() {
			return playing;
		}

		public int getBufferPercentage() {
			return 0;
		}

		public boolean canPause() {
			return true;
		}

		public boolean canSeekBackward() {
			return true;
		}

		public boolean canSeekForward() {
			return true;
		}

		public int getAudioSessionId() {
			SegmentPlayer p = currentSegment();
			// 0 when the current segment has no open decoder.
			return p != null && p.player != null ? p.player.getAudioSessionId() : 0;
		}

		/**
		 * Resets index and the segment list; on failure the list stays empty and load reports
		 * false.
		 */
		private boolean openFirst() {
			boolean result = false;
			if (paths != null && paths.size() > 0) {
				index = 0;
				segments = new ArrayList<SegmentPlayer>(paths.size());
				SegmentPlayer sp = new SegmentPlayer();
				try {
					sp.prepareSource(paths.get(index));
					segments.add(sp);
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
					sp.release();
				}
			}
			return result;
		}

		/**
		 * Advances index first; when opening fails it drops the path and steps index back, so the
		 * caller can retry at the same place.
		 */
		private boolean openNext() {
			boolean result = false;
			index++;
			if (index < paths.size()) {
				SegmentPlayer sp = new SegmentPlayer();
				try {
					sp.prepareSource(paths.get(index));
					segments.add(sp);
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
					sp.release();
					paths.remove(index);
					index--;
				}
			}
			return result;
		}

		private SegmentPlayer currentSegment() {
			return index < segments.size() ? segments.get(index) : null;
		}

		/**
		 * Wraps one file. Its MediaPlayer can be released and rebuilt at any time, while the
		 * duration, width and height recorded at probe time survive the release. startPending and
		 * seekPending record why it is being prepared again, and tryStart acts on them when the
		 * callbacks arrive.
		 */
		private final class SegmentPlayer implements OnCompletionListener, OnErrorListener, OnPreparedListener,
				OnVideoSizeChangedListener {
			private String path;
			private MediaPlayer player;
			private int durationMs;
			private boolean prepared;
			private boolean sizeKnown;
			private int pendingSeek;
			private boolean seekPending;
			private int videoWidth;
			private int videoHeight;
			private boolean startPending;

			public final int getDurationMs() {
				return durationMs;
			}

			public final int getPosition() {
				return player != null ? player.getCurrentPosition() : 0;
			}

			public final int getWidth() {
				return videoWidth;
			}

			public final int getHeight() {
				return videoHeight;
			}

			public SegmentPlayer() {

			}

			/**
			 * With a live decoder this only resumes it; otherwise it prepares the file again and
			 * lets tryStart begin playback. Returns false if opening throws.
			 */
			public final boolean play() {
				boolean success = true;
				try {
					if (player != null) {
						player.start();
					} else {
						startPending = true;
						prepareSource(path);
					}
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				return success;
			}

			public final void pausePlayer() {
				if (player != null)
					player.pause();
			}

			public final boolean seek(int pos) {
				boolean success = true;
				try {
					// A seek that arrives while a start or seek is still pending is refused with
					// false rather than queued.
					if (!seekPending && !startPending) {
						if (player != null) {
							player.seekTo(pos);
						} else {
							pendingSeek = pos;
							seekPending = true;
							prepareSource(path);
						}
					} else {
						success = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				return success;
			}

			public final void prepareSource(String strVideoFilePath) throws IOException, IllegalArgumentException,
					SecurityException, IllegalStateException {
				player = new MediaPlayer();
				// Both flags are cleared so that tryStart waits for this decoder's own callbacks.
				sizeKnown = false;
				prepared = false;
				Logger.log("..strVideoFilePath..", strVideoFilePath);
				player.setDataSource(strVideoFilePath);
				// Only preparation for play or seek draws to the surface; probing leaves the
				// display unset. The frame's ratio and the holder's size come from the dimensions
				// recorded when this file was probed, so 1280 by 720 gives about 1.78.
				if (startPending || seekPending) {
					player.setDisplay(surfaceHolder);
					secondPreviewFrame.setAspectRatio((float) videoWidth / (float) videoHeight);
					surfaceHolder.setFixedSize(videoWidth, videoHeight);
				}
				player.prepare();
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setOnVideoSizeChangedListener(this);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setScreenOnWhilePlaying(true);
				// Stored only after preparation has succeeded; play and seek later reopen the file
				// from it.
				path = strVideoFilePath;
			}
			
			public final void release() {
				if (player != null) {
					player.release();
					// Nulling the player is what makes the next play or seek prepare the file
					// again.
					player = null;
				}
			}

			public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				sizeKnown = true;
				videoWidth = width;
				videoHeight = height;
				Logger.log("VideoJoinAndSaveAcitivity", "w:" + width + ",h:" + height);
				tryStart();
			}

			public final void onPrepared(MediaPlayer mp) {
				prepared = true;
				// Recorded on every preparation, including the probe, which is where the playlist
				// totals come from.
				durationMs = mp.getDuration();
				Logger.log("VideoJoinAndSaveAcitivity", "Duration:" + mp.getDuration());
				tryStart();
			}

			public final boolean onError(MediaPlayer mp, int what, int extra) {
				return PlaylistPlayer.this.onError(mp, what, extra);
			}

			public final void onCompletion(MediaPlayer mp) {
				PlaylistPlayer.this.onCompletion(mp);
			}

			// Runs the pending start or seek once both the preparation and the size are known
			private void tryStart() {
				if (prepared && sizeKnown) {
					if (startPending) {
						player.start();
						startPending = false;
					} else if (seekPending) {
						// After a pending seek the decoder is only positioned, not started.
						player.seekTo(pendingSeek);
						pendingSeek = 0;
						seekPending = false;
					} else {
						// Neither flag pending means this was the probe during joining, so control
						// returns to the playlist to release this decoder and open the next file.
						PlaylistPlayer.this.onPrepared(null);
					}
				}
			}
		}
	}
	
}
