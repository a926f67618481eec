/*
 * Shows a scrolling strip of video thumbnails above an ExtRangeSeekBar and keeps the bar's
 * selectable window in step with the strip's scroll. setVideoItem needs both views already laid
 * out, because it derives thumbnail size, milliseconds per pixel and thumbnail count from their
 * sizes; it then installs ThumbnailAdapter and the scroll listener. Scrolling turns the strip's
 * pixel position into a start time and resets the bar to a window of at most 300 seconds from
 * there. The other public methods pass straight to the seek bar.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rd.image.ImageCache;
import com.rd.common.Logger;
import com.rd.kx.thumbnail.ThumbnailLoader;
import com.rd.kx.R;
import com.rd.kx.modal.VideoItem;
import com.rd.thumbnail.TwoWayView;
import com.rd.ui.ExtRangeSeekBar;

public class SuperRangeSeekBar extends FrameLayout {
	private Context context;
	private int itemHeight;
	private int horizontalPadding;
	private int thumbWidth;
	private TwoWayView thumbnailList;
	private String videoPath;
	private ThumbnailLoader thumbnailLoader;
	private long duration;
	private boolean longVideo = false;
	/**
	 * Milliseconds of video per pixel of strip width inside the paddings, by integer division.
	 */
	private long msPerPixel;
	/**
	 * Video time between neighbouring thumbnails, never below 1 ms.
	 */
	private long thumbTimeStep;
	/**
	 * Width of the trimmed last thumbnail, also added to the scroll position once the first item
	 * has scrolled away.
	 */
	private int offsetPx;
	private double pixelsPerSecond;
	private long startPosition = 0;
	private int scrollPosition;
	private ExtRangeSeekBar rangeSeekBar;
	private ThumbnailAdapter adapter;

	public SuperRangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.super_range_seek_bar_layout, this, true);
		this.thumbnailList = (TwoWayView) this.findViewById(R.id.twv_TwoWayView);
		this.rangeSeekBar = (ExtRangeSeekBar) this.findViewById(R.id.rsb_ExtRangeSeekBar);
	}

	@Override
	public void setHorizontalFadingEdgeEnabled(boolean enabled) {

		thumbnailList.setHorizontalFadingEdgeEnabled(enabled);
	}

	private TwoWayView.OnScrollListener scrollListener = new TwoWayView.OnScrollListener() {
		@Override
		public void onScroll(TwoWayView view, int startIndex, int visibleCount, int totalCount) {
			// The first item's left edge gives the exact scroll while it is visible; later
			// positions count whole thumbnails plus offsetPx.
			if (startIndex == 0) {
				if (view.getChildAt(0) != null) {
					scrollPosition = Math.abs(view.getChildAt(0).getLeft());
				} else {
					scrollPosition = 0;
				}
			} else {
				scrollPosition = thumbWidth * startIndex + offsetPx;
			}
			// For example, start index 3 with 96 px thumbnails and offsetPx 50 gives 338 px, times
			// 312 ms per pixel, or 105456 ms. The window then ends 300 s later, or after the whole
			// duration if the video is shorter.
			startPosition = scrollPosition * msPerPixel;
			rangeSeekBar.setRange(startPosition, startPosition + Math.min(duration, 300 * 1000L));
			if (listener != null) {
				listener.onScrolled();
			}
		}
	};

	public final long getDuration() {
		return duration;
	}

	public final void setVideoItem(VideoItem videoItem) {
		videoPath = videoItem.getPath();
		ImageCache.ImageCacheConfig snapshotConfig = new ImageCache.ImageCacheConfig(context, "video_snapshot");
		snapshotConfig.setMemCacheSizePercent(0.1f);
		thumbnailLoader = new ThumbnailLoader(context, 120);
		thumbnailLoader.setImageFadeIn(false);
		thumbnailLoader.setVideoPath(videoPath);
		thumbnailLoader.addImageCache(context, snapshotConfig);
		duration = videoItem.getDuration();
		itemHeight = rangeSeekBar.getHeight();
		horizontalPadding = Math.round(rangeSeekBar.getHorizontalPadding());
		FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		layoutParams.setMargins(horizontalPadding, 0, horizontalPadding, 0);
		thumbnailList.setLayoutParams(layoutParams);
		// Thumbnails use an even height, one more than an odd bar height; the strip keeps the
		// bar's height.
		if (itemHeight % 2 > 0) {
			itemHeight = itemHeight + 1;
		}
		thumbWidth = (thumbnailList.getWidth() - horizontalPadding * 2) / 10;
		Logger.log("--m_nSnapshotVideoWidth->", thumbWidth + "");
		if (thumbWidth % 2 > 0) {
			thumbWidth = thumbWidth + 1;
		}
		// Worked example: inner width 960 px and duration 615000 ms give 312 ms per pixel, 96 px
		// thumbnails and a 29952 ms step. That makes 20 whole thumbnails with 0.53 of a step left
		// over, so offsetPx becomes round(51.2) - 1 = 50 and a 21st thumbnail 50 px wide is added.
		msPerPixel = Math.min(duration, 300 * 1000l) / (thumbnailList.getWidth() - horizontalPadding * 2);
		thumbTimeStep = msPerPixel * thumbWidth;
		thumbTimeStep = Math.max(thumbTimeStep, 1l);
		// The count is whole steps, since both operands are long.
		float value = duration / thumbTimeStep;
		// Short videos show at most ten thumbnails.
		if (duration < (300 * 1000l) && (10.0F < value)) {
			value = 10.0F;
		}
		offsetPx = Math.round(thumbWidth
				* ((float) (duration - thumbTimeStep * value) / (float) thumbTimeStep)) - 1;

		float len = (float) (duration - thumbTimeStep * value) / (float) thumbTimeStep;
		// A remainder above 0.3 of a step is treated as worth its own trimmed thumbnail; it is
		// added only for videos longer than 300 s.
		if (len > 0.3)
			longVideo = true;
		else
			longVideo = false;

		if ((300 * 1000l) < duration && (longVideo)) {
			value++;
		}

		if (value > 0) {
			adapter = new ThumbnailAdapter(context);
			adapter.setCount((int) value);
			thumbnailList.setListAdapter(adapter);
			thumbnailList.setOnScrollListener(scrollListener);
		}

		// Bar pixels per second of the visible window, with the window in whole seconds; for
		// example, 960 px over 300 s is 3.2.
		pixelsPerSecond = (double) (rangeSeekBar.getWidth() - horizontalPadding * 2)
				/ (double) (Math.min(300 * 1000l, duration) / 1000);

		rangeSeekBar.setPixelsPerSecond(pixelsPerSecond);
	}

	/**
	 * Supplies count views that each load the frame at position times thumbTimeStep; the last one
	 * is trimmed to offsetPx when the extra thumbnail was added.
	 */
	final class ThumbnailAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int count;
		private LinearLayout.LayoutParams normalParams;
		private TwoWayView.LayoutParams normalItemParams;
		private LinearLayout.LayoutParams trimParams;
		private TwoWayView.LayoutParams trimItemParams;
		private Context context;
		private int lastIndex = 0;

		public ThumbnailAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			normalParams = new LinearLayout.LayoutParams(thumbWidth, itemHeight);
			normalItemParams = new TwoWayView.LayoutParams(thumbWidth, itemHeight);
			trimParams = new LinearLayout.LayoutParams(offsetPx, itemHeight);
			trimItemParams = new TwoWayView.LayoutParams(offsetPx, itemHeight);
		}

		public final void setCount(int count) {
			this.count = count;
			lastIndex = this.count - 1;
		}

		@Override
		public final int getCount() {
			if (this.count > 0) {
				return this.count;
			} else {
				return 0;
			}
		}

		@Override
		public final Object getItem(int position) {
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.video_snapshot_thumbnail, null);
			}

			final ImageView thumbnail = (ImageView) convertView.findViewById(R.id.ivVideoThumbnail);
			// Layout parameters are set on every call because a recycled view may still carry the
			// trimmed width.
			if (position == lastIndex) {
				if (longVideo && 300 * 1000l < duration) {
					thumbnail.setLayoutParams(trimParams);
					convertView.setLayoutParams(trimItemParams);
				} else {
					thumbnail.setLayoutParams(normalParams);
					convertView.setLayoutParams(normalItemParams);
				}
			} else {
				thumbnail.setLayoutParams(normalParams);
				convertView.setLayoutParams(normalItemParams);
			}

			thumbnailLoader.loadImage(position * thumbTimeStep, thumbnail);
			return convertView;
		}
	}

	private SeekBarListener listener;

	/**
	 * One listener serves both the bar's range callbacks and this strip's scroll notifications.
	 */
	public final void setListener(SeekBarListener listener) {
		this.listener = listener;
		rangeSeekBar.setListener(listener);
	}

	public final void reset() {
		rangeSeekBar.reset();
	}

	public final void setInteractive(boolean interactive) {
		rangeSeekBar.setInteractive(interactive);
	}

	public final void setPlayPosition(long nPlayPosition) {
		rangeSeekBar.setPlayPosition(nPlayPosition);
	}

	public final void setEndPosition(long endPosition) {
		rangeSeekBar.setEndPosition(endPosition);
	}

	public final long getStartPosition() {
		return rangeSeekBar.getStartPosition();
	}

	public final long getEndPosition() {
		return rangeSeekBar.getEndPosition();
	}

	public final void setStartPosition(long startPosition) {
		rangeSeekBar.setStartPosition(startPosition);
	}

	public final boolean isTracking() {
		return rangeSeekBar.isTracking();
	}

	public final String getStartText() {
		return rangeSeekBar.getStartText();
	}

	public final String getEndText() {
		return rangeSeekBar.getEndText();
	}

	public final CharSequence getLabelText() {
		return rangeSeekBar.getLabelText();
	}

	public final String getCurrentText() {
		return rangeSeekBar.getCurrentText();
	}

	/**
	 * Resets the selectable window to start at 0, independent of the strip's scroll.
	 */
	public final void setMaxRange(long nRange) {

		rangeSeekBar.setRange(0, nRange);
		rangeSeekBar.invalidate();
	}

	public final void setShowLabels(boolean showLabels) {
		rangeSeekBar.setShowLabels(showLabels);
	}

	public final boolean isRangeValid() {
		return rangeSeekBar.isRangeValid();
	}

	public final void refresh() {
		rangeSeekBar.refresh();
	}

	public final boolean setSelectedIndex(int index) {
		return rangeSeekBar.setSelectedIndex(index);
	}

	public interface SeekBarListener extends ExtRangeSeekBar.RangeListener {
		void onScrolled();
	}
}
