package com.rd.kx;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.MixItem;
import com.rd.kx.modal.SpecialItemInfo;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.ui.HorizontalListView;
import com.rd.videoeditor.EditorListener;
import com.rd.videoeditor.TouchListener;
import com.rd.videoeditor.widgets.ScrollListener;
import com.rd.videoeditor.widgets.TimelineHorizontalScrollView;

import java.util.ArrayList;

/**
 * The editor's special effects: sound effects laid over spans of the video. Its panel holds a
 * timeline of the video's pictures under a playhead (lv_timeline_layout) and the list of effects
 * (lv_special_edit_layout). Scrolling the timeline moves the video; adding lays the chosen effect
 * from the playhead on, running the video on until the preview or the timeline is touched or the
 * range ends; the effect under the playhead can be deleted. Times are milliseconds of the video.
 */
public class SpecialEditor {

	public interface Listener {
		/** The timeline was scrolled to this position by the finger. */
		void onSeek(int position);

		/** The effects changed; seekTime, when above 0, is the position to show. */
		void onSpecialChanged(ArrayList<SpecialItemInfo> list, long seekTime);
	}

	private static final int[] EFFECT_NAMES = { R.string.edit_video_special_applause,
			R.string.edit_video_special_cheer, R.string.edit_video_special_laugh };

	/** Pixels of timeline a second of video, in dp. */
	private static final int DP_PER_SECOND = 30;

	private static final int TICK_MS = 100;

	private final Activity activity;

	private final View timelineLayout;

	private final HorizontalListView effectList;

	private TimelineHorizontalScrollView timelineView;

	private SpanView spanView;

	private Listener listener;

	private EditorListener editorListener;

	private MobileVideoSnapshot snapshot;

	private String path;

	private int duration;

	private int rangeEnd;

	private int position;

	private boolean deleting;

	private final ArrayList<SpecialItemInfo> specials = new ArrayList<SpecialItemInfo>();

	/** The effect being laid, null while none is. */
	private SpecialItemInfo adding;

	private long lastTick;

	private final Handler handler = new Handler();

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (adding == null) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			int next = (int) Math.min(position + now - lastTick, rangeEnd);
			lastTick = now;
			moveTo(next);
			adding.setEnd(next);
			spanView.invalidate();
			if (editorListener != null) {
				editorListener.onEditorProgress(next);
			}
			if (next >= rangeEnd) {
				finishEdit();
			} else {
				handler.postDelayed(this, TICK_MS);
			}
		}
	};

	public SpecialEditor(Activity activity, View panel) {
		this.activity = activity;
		timelineLayout = panel.findViewById(R.id.lv_timeline_layout);
		effectList = (HorizontalListView) panel.findViewById(R.id.lv_special_edit_layout);
		for (int i = 0; i < EFFECT_NAMES.length; i++) {
			effectList.addItem(i, 0, activity.getString(EFFECT_NAMES[i]));
		}
		effectList.selectItem(0);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the panel on this video (effects laid on another video before are dropped), at the
	 * range's start.
	 *
	 * @param range {start, end} ms the effects may cover; an end of 0 is the video's end
	 */
	public void startEdit(String path, int duration, EditorListener editorListener, int[] range) {
		this.editorListener = editorListener;
		if (!path.equals(this.path) || duration != this.duration) {
			specials.clear();
			releaseSnapshot();
			this.path = path;
			this.duration = duration;
			buildTimeline();
		}
		rangeEnd = range != null && range.length > 1 && range[1] > 0 ? Math.min(range[1], duration) : duration;
		timelineLayout.setVisibility(View.VISIBLE);
		effectList.setVisibility(View.VISIBLE);
		final int start = range != null && range.length > 0 ? Math.max(range[0], 0) : 0;
		deleting = false;
		editorListener.onDeleteModeChanged(false);
		timelineView.post(new Runnable() {
			@Override
			public void run() {
				moveTo(start);
				SpecialEditor.this.editorListener.onEditorProgress(start);
				updateDeleteMode();
			}
		});
	}

	/** The timeline: the strip of pictures, as wide as the video is long, between half-screen margins. */
	private void buildTimeline() {
		float density = activity.getResources().getDisplayMetrics().density;
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int width = Math.max(screenWidth, (int) (duration / 1000f * DP_PER_SECOND * density));
		int height = (int) (48 * density);
		ViewGroup frame = (ViewGroup) timelineLayout;
		frame.removeAllViews();
		timelineView = new TimelineHorizontalScrollView(activity);
		timelineView.setHorizontalScrollBarEnabled(false);
		LinearLayout content = new LinearLayout(activity);
		int margin = timelineView.getLeftViewWidth();
		content.setPadding(margin, 0, margin, 0);
		spanView = new SpanView(activity);
		content.addView(spanView, new LinearLayout.LayoutParams(width, height));
		timelineView.addView(content);
		frame.addView(timelineView);
		timelineView.addScrollListener(new ScrollListener() {
			@Override
			public void onScrollStart(int scrollX, boolean smooth) {
				onScroll(scrollX, smooth);
			}

			@Override
			public void onScroll(int scrollX, boolean smooth) {
				// Only the finger's scrolls move the video; the program's follow it.
				if (!smooth && adding == null) {
					position = toTime(scrollX);
					if (listener != null) {
						listener.onSeek(position);
					}
					updateDeleteMode();
				}
			}

			@Override
			public void onScrollEnd(int scrollX, boolean smooth) {
				onScroll(scrollX, smooth);
			}
		});
		timelineView.setTouchListener(new TouchListener() {
			@Override
			public void onTouchDown() {
				if (adding != null) {
					finishEdit();
				}
			}

			@Override
			public void onTouchMove() {
			}
		});
		VideoInfo info = new VideoInfo();
		if (MobileVideoSnapshot.getMediaInfo(path, info, new EffectSettings()) > 0) {
			snapshot = new MobileVideoSnapshot();
			snapshot.prepare(path, duration, info.getWidth(), info.getHeight(),
					new MobileVideoSnapshot.SnapshotListener() {
						@Override
						public void onSnapshot(final Bitmap bitmap) {
							spanView.post(new Runnable() {
								@Override
								public void run() {
									spanView.setStrip(bitmap);
								}
							});
						}
					});
			spanView.setStrip(snapshot.requestSnapshot(width, height));
		}
	}

	/** Lays the chosen effect from the playhead on; the video runs on until finishEdit. */
	public void addSpecial() {
		if (adding != null || duration <= 0 || position >= rangeEnd) {
			return;
		}
		SpecialItemInfo item = new SpecialItemInfo();
		int kind = Math.max(effectList.getSelectedIndex(), 0);
		item.setItem(new MixItem(kind, activity.getString(EFFECT_NAMES[kind]), null));
		item.setStart(position);
		item.setEnd(position);
		adding = item;
		editorListener.onEditPause();
		editorListener.onEditStart();
		lastTick = SystemClock.uptimeMillis();
		handler.postDelayed(ticker, TICK_MS);
		spanView.invalidate();
	}

	/** Ends laying the effect: one that covers some time is kept. */
	public void finishEdit() {
		if (adding == null) {
			return;
		}
		handler.removeCallbacks(ticker);
		SpecialItemInfo item = adding;
		adding = null;
		if (item.getEnd() > item.getStart()) {
			specials.add(item);
		}
		spanView.invalidate();
		editorListener.onEditEnd();
		if (listener != null) {
			listener.onSpecialChanged(new ArrayList<SpecialItemInfo>(specials), item.getEnd());
		}
		updateDeleteMode();
	}

	public boolean isEditing() {
		return adding != null;
	}

	/** How many effects are being laid and not finished yet. */
	public int getPendingCount() {
		return adding == null ? 0 : 1;
	}

	/**
	 * Deletes the effect under this position.
	 *
	 * @return the effects left
	 */
	public ArrayList<SpecialItemInfo> removeSpecialAt(int at) {
		SpecialItemInfo found = findAt(at);
		if (found != null) {
			specials.remove(found);
			spanView.invalidate();
			if (listener != null) {
				listener.onSpecialChanged(new ArrayList<SpecialItemInfo>(specials), at);
			}
		}
		updateDeleteMode();
		return new ArrayList<SpecialItemInfo>(specials);
	}

	/** The video plays at this position: the timeline follows. */
	public void updatePosition(int at) {
		if (adding == null && timelineView != null) {
			moveTo(at);
			updateDeleteMode();
		}
	}

	/** The video ended: an effect being laid ends there, and the timeline goes back to the start. */
	public void onPlaybackCompleted() {
		if (adding != null) {
			adding.setEnd(rangeEnd);
			finishEdit();
		}
		if (timelineView != null) {
			moveTo(0);
			updateDeleteMode();
		}
	}

	/** The screen is left: an effect being laid ends where it got to. */
	public void pause() {
		finishEdit();
	}

	/** The screen is back: the timeline shows the position again. */
	public void resume() {
		if (timelineView != null) {
			moveTo(position);
		}
	}

	public void release() {
		handler.removeCallbacks(ticker);
		adding = null;
		releaseSnapshot();
		listener = null;
		editorListener = null;
	}

	private void releaseSnapshot() {
		if (snapshot != null) {
			snapshot.release();
			snapshot = null;
		}
	}

	private void moveTo(int at) {
		position = Math.max(0, Math.min(at, duration));
		timelineView.scrollToPosition(toX(position));
	}

	private void updateDeleteMode() {
		boolean onEffect = adding == null && findAt(position) != null;
		if (onEffect != deleting) {
			deleting = onEffect;
			if (editorListener != null) {
				editorListener.onDeleteModeChanged(onEffect);
			}
		}
	}

	private SpecialItemInfo findAt(int at) {
		for (SpecialItemInfo item : specials) {
			if (at >= item.getStart() && at < item.getEnd()) {
				return item;
			}
		}
		return null;
	}

	private int toX(int time) {
		return duration <= 0 ? 0 : (int) ((long) time * spanView.getLayoutParams().width / duration);
	}

	private int toTime(int x) {
		int width = spanView.getLayoutParams().width;
		return width <= 0 ? 0 : (int) Math.min((long) x * duration / width, duration);
	}

	/** The strip of the video's pictures with the effects' spans over it. */
	private final class SpanView extends View {
		private final Paint paint = new Paint();

		private Bitmap strip;

		SpanView(Context context) {
			super(context);
		}

		void setStrip(Bitmap bitmap) {
			strip = bitmap;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			if (strip != null && !strip.isRecycled()) {
				canvas.drawBitmap(strip, null, new Rect(0, 0, w, h), null);
			} else {
				canvas.drawColor(Color.DKGRAY);
			}
			paint.setColor(0x80ff9900);
			for (SpecialItemInfo item : specials) {
				canvas.drawRect(toX((int) item.getStart()), 0, toX((int) item.getEnd()), h, paint);
			}
			if (adding != null) {
				paint.setColor(0x80ffcc00);
				canvas.drawRect(toX((int) adding.getStart()), 0, toX((int) adding.getEnd()), h, paint);
			}
		}
	}
}
