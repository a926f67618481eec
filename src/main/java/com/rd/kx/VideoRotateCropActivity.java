/*
 * Previews a video, lets the user turn it in 90-degree steps and pick a crop frame, then converts
 * it into a new cropped file that replaces the item passed in. onCreate reads the VideoItem from
 * the intent, wires up the player, seek bar and aspect-ratio list, and starts loading the video;
 * once the player is prepared, initCropFrame sizes the preview and the crop view to the video. The
 * Next button turns the on-screen crop rect and rotation into crop insets, an output size and a
 * rotation, then runs MobileVideoConvertor. On success, commitCrop stores the new item and returns
 * it as the result. The fields rotation, cropping, outputPath and convertor are shared by the
 * click handlers, the convertor callbacks and onDestroy.
 */
package com.rd.kx;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.DialogUtils;
import com.rd.common.AppCacheDir;
import com.rd.kx.util.PlayerUtils;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.videolist.VideoListManager;
import com.rd.xpkuisdk.crop.CropView;
import com.rd.kx.modal.CropParams;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.player.TextureViewPlayer;
import com.rd.kx.ui.HorizontalListView;
import com.rd.ui.CancelableTask;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.kx.ui.RotateRelativeLayout;

public class VideoRotateCropActivity extends BaseActivity {

	VideoItem videoItem;
	SeekBar seekBar;
	private RotateRelativeLayout rotateLayout;

	/**
	 * Preview rotation in degrees, always 0, 90, 180 or 270; clickView advances it and the Next
	 * handler turns it into the convertor's rotation.
	 */
	int rotation;

	TextureViewPlayer player;
	/**
	 * Set true when the user cancels the progress dialog, so onComplete deletes the output instead
	 * of committing it; the Next handler clears it again after starting a run.
	 */
	protected boolean cropping;
	CropView cropView;
	MobileVideoConvertor convertor;
	/**
	 * Temporary file the convertor writes to. It is nulled once deleted after an error or cancel,
	 * and commitCrop reads it as the new item's path.
	 */
	String outputPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageTitle = getString(R.string.edit_video_item_crop);
		setContentView(R.layout.activity_video_rotate_crop);
		// The bundle key is the same one commitCrop uses for the result, so the item goes in and
		// comes back out under one key.
		videoItem = VideoShareHelper.videoItemFromBundle(getIntent().getBundleExtra("video_info_key"));
		if (videoItem == null) {
			finish();
			return;
		}
		FrameLayout flTitleOverlay = (FrameLayout) findViewById(R.id.flTitleOverlay1);
		getLayoutInflater().inflate(R.layout.video_crop_title_button, flTitleOverlay);
		cropView = (CropView) findViewById(R.id.cvVideoCrop);
		PreviewFrameLayout previewFrameLayout = (PreviewFrameLayout) findViewById(R.id.rlVideoCropFramePreview);
		rotateLayout = (RotateRelativeLayout) previewFrameLayout.getParent();
		findViewById(R.id.btnNavigationNext1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pause();
				final VideoInfo outputVideoInfo = new VideoInfo();
				final EffectSettings effectSettings = new EffectSettings();
				CropParams cropSettings = new CropParams();
				RectF rectF = cropView.getCropRect();
				// A positive return means the source could be probed; the same call's value is
				// stored as the duration in commitCrop. On zero or less the click only pauses
				// playback.
				if (MobileVideoSnapshot.getMediaInfo(videoItem.getPath(), outputVideoInfo, effectSettings) > 0) {
					// Snapshot of the probed info taken before setOutputSize changes
					// outputVideoInfo, so isSameAs below can tell whether anything changed.
					VideoInfo videoInfo = new VideoInfo(outputVideoInfo.getNativeInfo());
					int rotation = VideoRotateCropActivity.this.rotation;
					if (rotation > 0) {
						// 90与270度互换
						if (rotation == 90 || rotation == 270) {
							// This overwrites a local copy, so the swapped angle reaches
							// setRotation below while the field keeps the on-screen angle.
							rotation = (rotation + 180) % 360;
						}
						Matrix matrix = new Matrix();
						matrix.setRotate(rotation);
						matrix.setRotate(rotation, 0, 0);
						// mapRect replaces rectF with the bounding box of the rect rotated about
						// the origin, so coordinates can go negative. With the swapped angle 270,
						// a rect of left 10, top 20, right 110, bottom 70 maps each (x, y) to (y,
						// -x) and becomes left 20, top -110, right 70, bottom -10.
						matrix.mapRect(rectF);
					}

					// The rounded size is pushed up to the next multiple of 4, e.g. 50 becomes 52
					// while 100 stays.
					int w = Math.round(rectF.width());
					int h = Math.round(rectF.height());
					while (w % 4 != 0) {// 必须4的倍数
						w++;
					}
					while (h % 4 != 0) {
						h++;
					}

					// 裁剪区域到视频四边的距离
					Rect rc = new Rect();
					// rc holds the distance from each source edge to the crop. Adding a dimension
					// before the modulo wraps negative rotated coordinates into range; for 90 and
					// 270 the rotated frame's x runs along the source height. With a 1280x720
					// source and the mapped rect above, the insets are 20, 1170, 650 and 10.
					if (rotation == 90 || rotation == 270) {
						rc.set((Math.round(rectF.left) + outputVideoInfo.getHeight()) % outputVideoInfo.getHeight(), (Math.round(rectF.top) + outputVideoInfo.getWidth()) % outputVideoInfo.getWidth(), (outputVideoInfo.getHeight() - Math.round(rectF.right))
								% outputVideoInfo.getHeight(), (outputVideoInfo.getWidth() - Math.round(rectF.bottom)) % outputVideoInfo.getWidth());
					} else {
						rc.set((Math.round(rectF.left) + outputVideoInfo.getWidth()) % outputVideoInfo.getWidth(), (Math.round(rectF.top) + outputVideoInfo.getHeight()) % outputVideoInfo.getHeight(), (outputVideoInfo.getWidth() - Math.round(rectF.right))
								% outputVideoInfo.getWidth(), (outputVideoInfo.getHeight() - Math.round(rectF.bottom)) % outputVideoInfo.getHeight());
					}

					cropSettings.setCropRect(rc);
					cropSettings.setRotation(rotation);
					outputVideoInfo.setOutputSize(w, h);
					convertor = new MobileVideoConvertor();
					convertor.setListener(new MobileVideoConvertor.ConvertListener() {

						// Created in onStart, nulled when the user cancels, so the later callbacks
						// check it before use.
						CancelableTask progressDialog;

						@Override
						public void onStart() {
							progressDialog = DialogUtils.showProgressDialog(VideoRotateCropActivity.this, "", true, new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// onComplete still fires after stopConvert, and this flag
									// makes it discard the file.
									cropping = true;
									progressDialog = null;
									convertor.stopConvert();
								}
							});
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setMessage(getString(R.string.crop_video_croping));
							getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							PlayerUtils.markStartTime();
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
						public void onError(int ret) {
							Log.e("VideoRotateCropActivity", "MobileVideoConvertor failed,ret:" + ret);
							if (outputPath != null) {
								DialogUtils.showMessage(VideoRotateCropActivity.this, getString(R.string.app_name), getString(R.string.crop_video_trim_failed), 2000);
								MediaUtils.deleteFile(outputPath);
								outputPath = null;
							}

							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}

						@Override
						public void onComplete() {
							// Only an uncancelled run is committed; a cancelled one shows a
							// message and removes its partial output.
							if (!cropping) {
								PlayerUtils.logElapsedTime("VideoRotateCropActivity", "Rotate crop");
								commitCrop();
							} else {
								if (outputPath != null) {
									DialogUtils.showMessage(VideoRotateCropActivity.this, getString(R.string.app_name), getString(R.string.crop_video_trim_cancel), 2000);
									MediaUtils.deleteFile(outputPath);
									outputPath = null;
								}
							}

							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});

					// No change in size and no rotation means there is nothing to convert, so the
					// screen just closes.
					if (videoInfo.isSameAs(outputVideoInfo) && cropSettings.getRotation() <= 0) {
						VideoRotateCropActivity.this.onBackPressed();
					} else {
						outputPath = AppCacheDir.getTempFilePath("crop", "mp4");
						boolean containSubTitles = videoItem.getSubtitles() != null && videoItem.getSubtitles().size() > 0;
						String msg = "裁剪之后字幕将清除";
						// When the item has subtitles or effects, conversion only starts after the
						// user confirms that they will be cleared; choosing cancel leaves the
						// video untouched and starts nothing.
						if (containSubTitles || videoItem.hasEffects()) {
							if (videoItem.hasEffects()) {
								msg = "裁剪之后特效将清除";
								if (containSubTitles) {
									msg = "裁剪之后字幕、特效将清除";
								}
							}
							DialogUtils.createDialog(VideoRotateCropActivity.this, "确认裁剪", msg, "取消", null, "确认", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The effects flag is cleared on the item in place; commitCrop
									// later copies this item, so the new item carries the cleared
									// flag.
									videoItem.setHasEffects(false);
									convertor.setInputs(outputVideoInfo, effectSettings, cropSettings);
									convertor.startConvert(videoItem.getPath(), outputPath);
								}
							}, false).show();
						} else {
							convertor.setInputs(outputVideoInfo, effectSettings, cropSettings);
							convertor.startConvert(videoItem.getPath(), outputPath);
						}
					}
					// Reset here so that a cancel during an earlier run does not mark the next one
					// as cancelled.
					cropping = false;
				}
			}
		});

		findViewById(R.id.btnNavigationPrevious1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ViewGroup vgBottom = (ViewGroup) findViewById(R.id.rlVideoCropBottom);
		Animation slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
		vgBottom.startAnimation(slideInAnimation);

		HorizontalListView listView = (HorizontalListView) findViewById(R.id.lvCropVideoAspectRatio);
		listView.setItemLayout(R.layout.video_crop_style_item);
		listView.addItem(R.drawable.video_crop_style_free, R.drawable.video_crop_style_free, getText(R.string.video_crop_style_free).toString());
		listView.addItem(R.drawable.video_crop_style_original, R.drawable.video_crop_style_original, getText(R.string.video_crop_style_original).toString());
		listView.addItem(R.drawable.video_crop_style_1v1, R.drawable.video_crop_style_1v1, getText(R.string.video_crop_style_1v1).toString());
		listView.addItem(R.drawable.video_crop_style_16v9, R.drawable.video_crop_style_16v9, getText(R.string.video_crop_style_16v9).toString());
		listView.addItem(R.drawable.video_crop_style_9v16, R.drawable.video_crop_style_9v16, getText(R.string.video_crop_style_9v16).toString());
		listView.addItem(R.drawable.video_crop_style_4v3, R.drawable.video_crop_style_4v3, getText(R.string.video_crop_style_4v3).toString());
		listView.addItem(R.drawable.video_crop_style_3v4, R.drawable.video_crop_style_3v4, getText(R.string.video_crop_style_3v4).toString());
		// Maps the checked icon to a crop mode. Every choice except Free turns off free cropping;
		// Original changes only the label and leaves the current frame in place.
		listView.setOnItemCheckedListener(new HorizontalListView.OnItemCheckedListener() {

			@Override
			public void onItemChecked(View button, int iconResId, boolean enabled) {
				if (enabled) {
					if (iconResId == R.drawable.video_crop_style_free) {
						cropView.enableFreeCrop();
						cropView.setLabel(getText(R.string.video_crop_style_free).toString());
					} else {
						cropView.disableFreeCrop();
						if (iconResId == R.drawable.video_crop_style_1v1) {
							cropView.setSquareAspect();
							cropView.setLabel(getText(R.string.video_crop_style_1v1).toString());
						} else if (iconResId == R.drawable.video_crop_style_16v9) {
							cropView.setAspectRatio(16, 9);
							cropView.setLabel(getText(R.string.video_crop_style_16v9).toString());
						} else if (iconResId == R.drawable.video_crop_style_9v16) {
							cropView.setAspectRatio(9, 16);
							cropView.setLabel(getText(R.string.video_crop_style_9v16).toString());
						} else if (iconResId == R.drawable.video_crop_style_4v3) {
							cropView.setAspectRatio(4, 3);
							cropView.setLabel(getText(R.string.video_crop_style_4v3).toString());
						} else if (iconResId == R.drawable.video_crop_style_3v4) {
							cropView.setAspectRatio(3, 4);
							cropView.setLabel(getText(R.string.video_crop_style_3v4).toString());
						} else {
							cropView.setLabel(getText(R.string.video_crop_style_original).toString());
						}
					}
				}
			}

			@Override
			public boolean onItemClicked(View button, int iconResId) {
				return false;
			}

		});
		// Selecting Free first matches what initCropFrame sets up once the player is prepared.
		listView.selectItem(R.drawable.video_crop_style_free);

		player = (TextureViewPlayer) findViewById(R.id.vvMain);
		player.setPlayerListener(new TextureViewPlayer.PlayerListener() {

			@Override
			public void onPlayStateChanged(boolean pause) {

			}

			@Override
			public void onSeekComplete() {

			}

			@Override
			public boolean onError(TextureViewPlayer player) {
				DialogUtils.showMessage(VideoRotateCropActivity.this, "", "暂时无法预览，请重试！", 0);
				return true;
			}

			@Override
			public void onCompletion(TextureViewPlayer player) {
				// At the end of playback the position display and seek bar return to zero, the
				// play icons come back, and crop editing is allowed again.
				setTextById(R.id.tvVideoCurrentPos, MediaUtils.formatDuration(0));
				seekBar.setProgress(0);
				seekBar.setMax(player.getDuration());
				setImageById(R.id.ivVideoTrimPlayState, R.drawable.btn_play);
				setImageById(R.id.ivVideoPlayStateInPlayControl, R.drawable.btn_play);
				setVisibilityAnimated(R.id.ivVideoTrimPlayState, true, android.R.anim.fade_in);
				if (cropView != null) {
					cropView.setCropEnabled(true);
				}
			}

			@Override
			public void onProgress(TextureViewPlayer player, int currentPosition) {
				setTextById(R.id.tvVideoCurrentPos, MediaUtils.formatDuration(currentPosition));
				seekBar.setProgress(currentPosition);
				seekBar.setMax(player.getDuration());
				// play() stores lastPlayTime, so the overlay play/pause icon fades out once, 1.5 s
				// after playback starts; zero turns the check off until the next play().
				if (lastPlayTime > 0 && SystemClock.uptimeMillis() - lastPlayTime > 1500) {// 播放1.5秒后隐藏播放状态按钮
					setVisibilityAnimated(R.id.ivVideoTrimPlayState, false, android.R.anim.fade_out);
					lastPlayTime = 0;
				}
			}

			@Override
			public void onPrepared(TextureViewPlayer player) {
				// The crop frame can only be built once the player knows the video size.
				initCropFrame(player.getVideoWidth(), player.getVideoHeight());
			}
		});
		player.setDataSource(videoItem.getPath());

		seekBar = (SeekBar) findViewById(R.id.sbPlayControl);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; the setProgress calls made by the progress callback also
				// reach here and must not seek.
				if (fromUser) {
					player.seekTo(progress);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		// Pausing here also puts the crop view back into editable mode.
		pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The listener is dropped before stopping, so no callback runs against a destroyed
		// activity.
		if (convertor != null) {
			// The screen is gone: nothing more is reported to it.
			convertor.setListener(null);
			convertor.stopConvert();
			convertor = null;
		}
		if (player != null) {
			player.stopPlayback();
			player = null;
		}
		super.onDestroy();
	}

	long lastPlayTime;
	@Override
	public void clickView(View view) {
		int id = view.getId();
		if (id == R.id.btnRotateVideo) {
			// Cycles through 0, 90, 180, 270 and back to 0.
			rotation = (rotation + 90) % 360;
			rotateLayout.rotateTo(rotation);
			// When paused, the player re-seeks to its current position after 150 ms, so a frame is
			// drawn again in the rotated layout.
			if(!player.isPlaying()){
				rotateLayout.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						player.seekTo(player.getCurrentPosition());
					}
				}, 150);
			}
		} else if (id == R.id.ivVideoTrimPlayState) {
			if (!player.isPlaying()) {
				play();
			}
		} else if (id == R.id.ivVideoPlayStateInPlayControl) {
			if (!player.isPlaying()) {
				play();
			} else {
				pause();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Common exit path for the Back button, the no-change case and a finished commit. The
		// bottom bar slides out and stays hidden through fill-after, and the activity finishes 300
		// ms later with no transition animation.
		final ViewGroup vgBottom = (ViewGroup) findViewById(R.id.rlVideoCropBottom);
		Animation slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out);
		slideOutAnimation.setFillAfter(true);
		slideOutAnimation.setFillEnabled(true);
		vgBottom.startAnimation(slideOutAnimation);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
				overridePendingTransition(0, 0);
			}
		}, 300);
	}

	/**
	 * Crop editing is turned off while playing and turned back on by pause() or at the end of
	 * playback.
	 */
	private void play() {
		lastPlayTime = SystemClock.uptimeMillis();
		setImageById(R.id.ivVideoTrimPlayState, R.drawable.btn_pause);
		player.start();
		if (cropView != null) {
			cropView.setCropEnabled(false);
		}
		setVisibilityAnimated(R.id.rlBottomPlayControl, true, R.anim.slide_up_in);
		setImageById(R.id.ivVideoPlayStateInPlayControl, R.drawable.btn_pause);
	}

	/**
	 * Does nothing unless the player is playing, so it can be called freely from onPause and the
	 * Next button.
	 */
	void pause() {
		if (player.isPlaying()) {
			lastPlayTime = 0;
			setImageById(R.id.ivVideoTrimPlayState, R.drawable.btn_play);
			setImageById(R.id.ivVideoPlayStateInPlayControl, R.drawable.btn_play);
			setVisibilityAnimated(R.id.ivVideoTrimPlayState, true, android.R.anim.fade_in);
			player.pause();
			if (cropView != null) {
				cropView.setCropEnabled(true);
			}
		}
	}

	/**
	 * Both the outer bounds and the starting crop are the full video frame in video pixels, and
	 * the crop rect read by the Next handler is in these units. The preview's aspect ratio is set
	 * to match, e.g. 1280 / 720 gives about 1.78.
	 */
	protected final void initCropFrame(int mVideoWidth, int mVideoHeight) {
		RectF outerRectF = new RectF(0, 0, mVideoWidth, mVideoHeight);
		PreviewFrameLayout previewFrameLayout = (PreviewFrameLayout) findViewById(R.id.rlVideoCropFramePreview);
		previewFrameLayout.setAspectRatio((double) mVideoWidth / mVideoHeight);

		cropView.initCrop(outerRectF, outerRectF);
		cropView.enableFreeCrop();
		cropView.setLabel(getText(R.string.video_crop_style_free).toString());
		setTextById(R.id.tvVideoDuration, MediaUtils.formatDuration(player.getDuration()));
		// Seeking to 0 shows the first frame before the cover image is hidden.
		player.seekTo(0);
		setVisibilityById(R.id.ivVideoConver, false);
	}

	/**
	 * Runs after a successful conversion. In the background it copies the item, points the copy at
	 * outputPath, probes the new file for its duration, gives it id -1 and inserts it through
	 * VideoListManager; then, on completion, it returns the copy as the activity result and
	 * closes.
	 */
	protected final void commitCrop() {
		BackgroundTask.execute(new BackgroundTask.TaskCallback() {
			private VideoItem newItem;

			@Override
			public void doInBackground() {
				newItem = videoItem.copy();
				VideoInfo info = new VideoInfo();
				EffectSettings effectSettings = new EffectSettings();
				newItem.setPath(outputPath);
				newItem.setVideoUrl(newItem.getPath());
				newItem.setDuration(MobileVideoSnapshot.getMediaInfo(outputPath, info, effectSettings));
				// The id is reset to -1 so the inserted copy does not carry over the source item's
				// id.
				newItem.setId(-1L);
				VideoListManager.getInstance().insertVideo(newItem, "0");
			}

			@Override
			public void onPostExecute() {
				Intent data = new Intent();
				data.putExtra("video_info_key", newItem.toBundle());
				setResult(RESULT_OK, data);
				onBackPressed();
			}
		});
	}
}
