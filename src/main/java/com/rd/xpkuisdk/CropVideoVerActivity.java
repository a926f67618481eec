/*
 * Lets the user record a vertical crop that changes over time for one video, then returns it as
 * regions. The video arrives as a VideoObject in the "video_info_key" extra and plays in an
 * EnhancePlaybackView. While the ChartView is in Hand mode, progress callbacks sample the CropView
 * rectangle into chart points. After playback completes, the chart switches to Auto mode, where
 * progress moves the crop to the nearest recorded point. The HandLine and the CropView mirror each
 * other as fractions of the image height. Confirming turns the crop rectangles into width-by-width
 * regions in video pixels and returns the object with RESULT_OK.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rd.lib.storage.AppInfo;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.crop.CropView;
import com.rd.xpkuisdk.model.ChartProgressInfo;
import com.rd.xpkuisdk.ui.ChartView;
import com.rd.xpkuisdk.ui.HandLine;
import com.rd.xpkuisdk.util.DialogUtil;

public class CropVideoVerActivity extends BaseActivity {

	EnhancePlaybackView playbackView;
	HandLine handLine;
	CropView cropView;
	ChartView chartView;
	VideoObject videoObject;
	private PreviewFrameLayout previewLayout;
	/**
	 * Set true by the player's onStart; until then the crop and hand-line listeners skip
	 * rebuilding the chart path.
	 */
	boolean playerPrepared = false;
	/**
	 * Full video frame in video pixels, passed as both arguments to initCrop.
	 */
	private RectF cropRect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getString(R.string.edit_fun_crop_ver);
		setContentView(R.layout.ui_activity_splice_video);
		videoObject = getIntent().getParcelableExtra("video_info_key");
		// Finishing here happens before playbackView is assigned, which is why onDestroy checks it
		// for null.
		if (videoObject == null) {
			finish();
			return;
		}
		chartView = ((ChartView) findViewById(R.id.ui_chartView));
		chartView.setListener(new ChartView.Listener() {
			@Override
			public void onDragged(int progress) {
				playbackView.seekTo(progress);
				// Scrubbing the chart seeks and applies the nearest recorded point. For example, a
				// rect from 150 to 450 in a 600-high image gives a hand-line range of 0.25 to
				// 0.75.
				ChartProgressInfo info = chartView.findNearestPoint(progress);
				if (info != null) {
					cropView.setCropBounds(info.getRect());
					handLine.setRange((info.getRect().top + 0.0) / cropView.getImageRect().height(),
							(info.getRect().bottom + 0.0) / cropView.getImageRect().height());
				}
			}

			@Override
			public void onReleased(int progress) {
				playbackView.seekTo(progress);
			}

			@Override
			public void onPressed() {
				playbackView.pause();
			}
		});
		handLine = ((HandLine) findViewById(R.id.ui_handLine));
        cropView = ((CropView) findViewById(R.id.ui_cropView));
        findViewById(R.id.ui_btn_replace_bg).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.ui_title_text)).setText(pageName);
        cropView.setCropListener(cropListener);
        handLine.setListener(handLineListener);

		playbackView = ((EnhancePlaybackView) findViewById(R.id.playbackView));
		playbackView.setPlaybackListener(new EnhancePlaybackView.PlaybackListener() {

            // Throttle state for onProgress: lastPositon is the last handled step and threshold is
            // the next one.
            int threshold = 0;
            int lastPositon = 0;

			@Override
			public void onStart(EnhancePlaybackView playerView) {
                // The chart's time scale is the clip duration, and the throttle restarts from zero
                // for each run.
                chartView.setScale(playerView.getDuration());
                playerPrepared = true;
                lastPositon=0;
			}

			@Override
			public boolean onError(int what, int extra) {
				Log.e("onPlayerError", "what.." + what + ".....extra" + extra);
				DialogUtil.showToast(CropVideoVerActivity.this, "", "暂时无法预览，请重试！", 0);
				return true;
			}

			@Override
			public void onComplete(EnhancePlaybackView playerView) {
				// In Hand mode a final point is stored at the full duration so the track reaches
				// the end. After 100 ms the chart switches to Auto mode, so the next playback
				// replays the track instead of recording.
				if(chartView.getMode()== ChartView.Mode.Hand)
				{
					RectF rectF=cropView.getCropRect();
					// Ratio is top over the free travel. For example, image 600, crop 200, top 100
					// gives 100/400 = 0.25.
					double ratio = (0.0 + rectF.top) / (cropView.getImageRect().height()-rectF.height());
					chartView.addPoint(playerView.getDuration(), rectF, ratio);
				}
				chartView.startRecording();
				playbackView.postDelayed(new Runnable() {
					@Override
					public void run() {
						chartView.setMode(ChartView.Mode.Auto);
						cropView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ui_player_play));
					}
				}, 100);
                lastPositon = 0;
			}

			@Override
			public void onProgress(EnhancePlaybackView playerView, int progress) {
                // only react once at least 250 ms have passed since the last handled position
                if (progress < lastPositon)
                    lastPositon = progress;
                threshold = lastPositon + 250;
                if(progress >threshold) {
                    if(chartView.getMode()== ChartView.Mode.Hand)
                    {
                        RectF rectF=cropView.getCropRect();
                        double ratio = (0.0 + rectF.top) / (cropView.getImageRect().height()-rectF.height());
                        chartView.addPoint(progress, rectF, ratio);
                    }
                    else
                    {
                        chartView.moveCursorTo(progress);
                        // In Auto mode the crop frame is hidden while it follows the recorded
                        // points.
                        cropView.setFrameEnabled(false);
                        ChartProgressInfo info = chartView.findNearestPoint(progress);
                        if (info != null) {
                            cropView.setCropBounds(info.getRect());
                            handLine.setRange((info.getRect().top + 0.0) / cropView.getImageRect().height(),
                                    (info.getRect().bottom + 0.0) / cropView.getImageRect().height());
                        }
                    }
                    lastPositon = threshold;
                }
			}
		});
		// Clears any crop rects and regions the incoming object carries before the player gets it;
		// confirming later rebuilds the regions.
		videoObject.setCropRects(null,null);
		videoObject.clearRegions();
		videoObject.setRectsWithSize(null,null,0,0);
		playbackView.addMedia(videoObject);
		cropView.setFrameEnabled(true);
		previewLayout = (PreviewFrameLayout) findViewById(R.id.ui_previewFrameLayout);
		previewLayout.setAspectRatio((double) videoObject.getWidth() / videoObject.getHeight());
		// initCropArea reads view sizes, which are only set after layout, so it runs posted rather
		// than inline.
		playbackView.postDelayed(new Runnable() {
			@Override
			public void run() {
				initCropArea(videoObject.getWidth(),videoObject.getHeight());
			}
		}, 100);
	}

	@Override
	protected void onPause() {
		pausePlayback();
		super.onPause();
	}

	private void pausePlayback() {
		if (playbackView.isPlaying())
			playbackView.pause();
	}

	@Override
	protected void onDestroy() {
		// playbackView may never have been assigned if onCreate finished early.
		if (playbackView != null) {
			playbackView.stop();
			playbackView.clear();
			playbackView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Playback stops first; the finish without a transition runs 300 ms later.
		playbackView.stop();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				overridePendingTransition(0, 0);
			}
		}, 300);
	}

	@Override
	public void clickView(View view) {
		int viewId = view.getId();
		if (viewId == R.id.ui_btn_back) {
			// Back cancels; confirm returns the modified VideoObject.
			setResult(RESULT_CANCELED);
			onBackPressed();
		} else if (viewId == R.id.ui_btn_replace_sure) {

			videoObject.setCropRects(null,null);
			videoObject.setRectsWithSize(null,null,0,0);
			SparseArray<ChartProgressInfo> infos= chartView.getPoints();
			// Region height equals the video width, matching the square crop aspect.
			int demisionHeight =videoObject.getWidth();
			Rect rect=null;
			RectF previewRectF=cropView.getImageRect();
			ChartProgressInfo lastedInfo =null;
			RectF lastRf =cropView.getCropRect();
			float viewHeight = videoObject.getHeight();
			// Scales the crop top from preview to video pixels. For example, top 100, video height
			// 1920 and preview height 600 give 320, so the region is (0, 320, width, 320 + width).
			int top = (int) (lastRf.top * viewHeight / previewRectF.height());
			rect =new Rect(0, top, videoObject.getWidth(), (top+demisionHeight));
			// The current crop becomes the region passed progress 0, and each recorded point
			// follows with its own progress.
			videoObject.addRegion(rect,0);
			for (int i = 0; i < infos.size(); i++) {
                lastedInfo =(ChartProgressInfo)infos.valueAt(i);
                lastRf = lastedInfo.getRect();
                viewHeight = videoObject.getHeight();
                top = (int) (lastRf.top * viewHeight / previewRectF.height());
                rect =new Rect(0, top, videoObject.getWidth(), (top + demisionHeight));
                videoObject.addRegion(rect, lastedInfo.getProgress());
			}
			// With no recorded points, the same rect is added again at the remaining duration.
			if(infos.size()==0)
				videoObject.addRegion(rect,videoObject.getRemainingDuration());
			Intent intent = new Intent();
			intent.putExtra("video_info_key", videoObject);
			setResult(RESULT_OK, intent);
			onBackPressed();
		}
	}

	protected final void initCropArea(int width, int height) {
		cropRect = new RectF(0, 0, width, height);
		handLine.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Starts the crop at the full frame, forces a square, then syncs the hand line
				// through the listener.
				cropView.initCrop(cropRect, cropRect);
				cropView.setSquareAspect();
				cropView.hidePlaceholder();
				cropListener.onCropChanged();
				DisplayMetrics d_metrics = AppInfo.getDisplayMetrics();
				int left_w = handLine.getWidth();
				int height = cropView.getHeight();
				FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(left_w, height);
				int top = cropView.getTop();
				int margin = 45;
				// Places the hand line at screen width minus 45 px, level with the preview's top.
				// It keeps its own width and takes the crop view's height.
				linearParams.setMargins(d_metrics.widthPixels - margin, previewLayout.getTop(),
						d_metrics.widthPixels, height + top);
				handLine.setLayoutParams(linearParams);
				handLine.postDelayed(new Runnable() {
					@Override
					public void run() {
						// After a second delay the hand line matches the crop and the wait spinner
						// is hidden. The chart is also emptied, so recording starts with no
						// points.
						handLine.setRange((cropView.getCropRect().top+0.0)/ cropView.getImageRect().height(),
								(cropView.getCropRect().bottom+0.0)/ cropView.getImageRect().height());
						setVisible(R.id.wait_progress, false);
						cropView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ui_player_play));
						chartView.clearPoints();
					}
				}, 150);
			}
		}, 150);
	}

	private HandLine.Listener handLineListener = new HandLine.Listener() {
		@Override
		public void onDragged(double rateStart, double rateEnd) {
			// Converts the hand line's fractions back to a crop rect spanning the image width. For
			// example, 0.25 to 0.75 of a 600-high image gives 150 to 450.
			RectF temp = new RectF(
					cropView.getImageRect().left,
					(float) ((cropView.getImageRect().height() * rateStart)),
					cropView.getImageRect().right,
					(float) (cropView.getImageRect().height() * rateEnd));
			cropView.setCropBounds(temp);
		}

		@Override
		public void onPressed() {
			if (playerPrepared) {
				RectF rectF=cropView.getCropRect();
				double ratio = (0.0 + rectF.top) / (cropView.getImageRect().height()-rectF.height());
				// Rebuilds the chart path from the current playback position once the player has
				// started.
				chartView.rebuildPath(playbackView.getCurrentPosition());
			}
		}
	};

	private CropView.CropListener cropListener = new CropView.CropListener() {
		@Override
		public void onCropChanged() {
			// Keeps the hand line in step with any crop change, so both controls show the same
			// span.
			handLine.setRange((cropView.getCropRect().top+0.0)/ cropView.getImageRect().height(),
					(cropView.getCropRect().bottom+0.0)/ cropView.getImageRect().height());
			if (playerPrepared) {
				RectF rectF=cropView.getCropRect();
				double ratio = (0.0 + rectF.top) / (cropView.getImageRect().height()-rectF.height());
				chartView.rebuildPath(playbackView.getCurrentPosition());
			}
		}

		@Override
		public void onTap() {
			// Tapping toggles playback. The play icon stays while paused; the pause icon shows for
			// 500 ms after resuming, then clears.
			if (playbackView.isPlaying()) {
				pausePlayback();
				cropView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ui_player_play));
			} else {
				//replay immediately
				playbackView.play();
				cropView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ui_player_pause));
				cropView.postDelayed(new Runnable() {
					@Override
					public void run() {
						cropView.setBitmap(null);
					}
				}, 500);
			}
		}

		@Override
		public void onDragStart() {
			// Re-shows the crop frame if dragging starts during playback, since Auto-mode progress
			// hides it.
			if (playbackView.isPlaying())
				cropView.setFrameEnabled(true);
		}

		@Override
		public void onDragEnd() {
			// Ending a drag stops the chart's recording.
			chartView.stopRecording();
		}
	};
}
