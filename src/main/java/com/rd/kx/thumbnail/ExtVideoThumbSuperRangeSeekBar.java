package com.rd.kx.thumbnail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * A strip of frames taken across a whole video, with a frame marker to pick one moment (a video's
 * cover). Dragging the marker reports each position it passes; letting go reports the position
 * picked. Positions are in milliseconds.
 */
public class ExtVideoThumbSuperRangeSeekBar extends FrameLayout {

	public interface OnSeekListener {
		/** The marker was let go here. */
		void onPositionSelected(long position);

		/** The marker is being dragged over this position. */
		void onPositionChanged(long position);
	}

	private OnSeekListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadePaint = new Paint();
	private Bitmap strip;
	private Thread loader;
	private long duration;
	private double ratio;
	private float markerWidth;
	private boolean prepared;

	public ExtVideoThumbSuperRangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** Sets the bar up for drawing and touch; called once, before use. */
	public final void prepare() {
		if (prepared) {
			return;
		}
		prepared = true;
		setClickable(true);
		markerPaint.setStyle(Paint.Style.STROKE);
		shadePaint.setStyle(Paint.Style.FILL);
	}

	/** The default look, with the marker on the first frame. */
	public final void applyDefaults() {
		float density = getResources().getDisplayMetrics().density;
		markerWidth = 40 * density;
		markerPaint.setColor(Color.parseColor("#FFFFC107"));
		markerPaint.setStrokeWidth(3 * density);
		shadePaint.setColor(Color.argb(128, 0, 0, 0));
		ratio = 0;
		invalidate();
	}

	public final void setSeekListener(OnSeekListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes frames spread over the video off the UI thread, filling the strip as they come.
	 *
	 * @param duration the video's length in milliseconds
	 */
	public final void loadThumbnails(final String path, final long duration) {
		this.duration = duration;
		stopLoading();
		final int width = getWidth(), height = getHeight();
		if (path == null || width <= 0 || height <= 0 || duration <= 0) {
			return;
		}
		final Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		replaceStrip(target);
		loader = new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path);
					// Tiles as high as the strip and a little wider than high.
					int tiles = Math.max(1, (int) Math.ceil(width / (height * 1.2)));
					int tileWidth = (int) Math.ceil((double) width / tiles);
					Canvas canvas = new Canvas(target);
					for (int i = 0; i < tiles && !Thread.currentThread().isInterrupted(); i++) {
						long timeUs = duration * 1000L * i / tiles;
						Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
						if (frame == null) {
							continue;
						}
						synchronized (target) {
							if (target.isRecycled()) {
								return;
							}
							canvas.drawBitmap(frame, centreCrop(frame, tileWidth, height),
									new Rect(i * tileWidth, 0, (i + 1) * tileWidth, height), paint);
						}
						frame.recycle();
						postInvalidate();
					}
				} catch (RuntimeException e) {
					// An unreadable video leaves the strip empty.
				} finally {
					try {
						retriever.release();
					} catch (IOException e) {
					}
				}
			}
		}, "VideoThumbStrip");
		loader.start();
	}

	/** The middle part of the frame with the tile's shape. */
	private static Rect centreCrop(Bitmap frame, int tileWidth, int tileHeight) {
		int w = frame.getWidth(), h = frame.getHeight();
		if ((long) w * tileHeight > (long) h * tileWidth) {
			int cw = h * tileWidth / tileHeight;
			return new Rect((w - cw) / 2, 0, (w + cw) / 2, h);
		}
		int ch = w * tileHeight / tileWidth;
		return new Rect(0, (h - ch) / 2, w, (h + ch) / 2);
	}

	private void stopLoading() {
		if (loader != null) {
			loader.interrupt();
			loader = null;
		}
	}

	private void replaceStrip(Bitmap bitmap) {
		Bitmap old = strip;
		strip = bitmap;
		if (old != null) {
			synchronized (old) {
				old.recycle();
			}
		}
		invalidate();
	}

	/** Stops loading and lets go of the strip. */
	public final void recycle() {
		stopLoading();
		replaceStrip(null);
	}

	private float markerLeft() {
		return (float) (ratio * Math.max(0, getWidth() - markerWidth));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap current = strip;
		if (current != null) {
			synchronized (current) {
				if (!current.isRecycled()) {
					canvas.drawBitmap(current, 0, 0, paint);
				}
			}
		}
		float left = markerLeft();
		canvas.drawRect(0, 0, left, getHeight(), shadePaint);
		canvas.drawRect(left + markerWidth, 0, getWidth(), getHeight(), shadePaint);
		float inset = markerPaint.getStrokeWidth() / 2;
		canvas.drawRect(new RectF(left + inset, inset, left + markerWidth - inset, getHeight() - inset), markerPaint);
	}

	private long positionAt(float x) {
		float track = getWidth() - markerWidth;
		ratio = track <= 0 ? 0 : Math.max(0, Math.min(1, (x - markerWidth / 2) / track));
		invalidate();
		return Math.round(ratio * duration);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
				// falls through
			case MotionEvent.ACTION_MOVE: {
				long position = positionAt(event.getX());
				if (listener != null) {
					listener.onPositionChanged(position);
				}
				return true;
			}
			case MotionEvent.ACTION_UP: {
				long position = positionAt(event.getX());
				if (listener != null) {
					listener.onPositionSelected(position);
				}
				return true;
			}
			default:
				return true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopLoading();
		super.onDetachedFromWindow();
	}
}
