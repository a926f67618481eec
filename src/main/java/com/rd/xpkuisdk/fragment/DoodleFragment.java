/*
 * Lets the user draw doodles over a video and place each one on a time range. The host activity
 * must be an EditorController, and the DrawingView comes from the host through setDrawingView. The
 * timeline scroll view and ThumbNailLine turn scroll pixels into times using thumbSize[0] and
 * duration: playback progress scrolls the timeline, and scrolling hands a time back to the editor.
 * Adding creates a Slot at the current time and opens the drawing panel. Saving writes the drawing
 * to a PNG, stores its size and path in the Slot, and appends a SubtitleEffectsObject to effects,
 * which is rebuilt from slots after deletes and segment drags.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.lib.storage.AppInfo;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.EditorController;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.model.Slot;
import com.rd.xpkuisdk.ui.DrawingView;
import com.rd.xpkuisdk.ui.ProgressListener;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.util.DownloadChecker;
import com.rd.xpkuisdk.util.StoragePaths;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollChangeListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;
import com.rd.xpkuisdk.videoeditor.widgets.TouchListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：doodle 视频doodle
 */
public class DoodleFragment extends BaseFragment {

	private static final String TAG = "--DoodleFragment-->";
	/**
	 * Set in onAttach by casting the host activity and nulled in onDestroy; most handlers below
	 * use it without a null check.
	 */
	EditorController editor;
	private ArrayList<MediaObject> mediaObjects = new ArrayList<MediaObject>();
	TextView timeText;
	ImageView playButton;
	private LinearLayout editPanel;
	private LinearLayout defaultPanel;
	private SeekBar sizeSeekBar;

	TimelineHorizontalScrollView timelineView;
	LinearLayout timelineContainer;

	ThumbNailLine thumbLine;

	/**
	 * Size in pixels returned by ThumbNailLine.bindVideoEditor; index 0 is the strip width that
	 * spans the whole duration and is the divisor of every pixel/time conversion. It stays null
	 * until the delayed setup in onCreateView runs.
	 */
	int[] thumbSize = null;
	private TextView addText;
	private TextView deleteText;

	private ImageView cancelButton;
	private ImageView saveButton;

	private RadioGroup colorGroup;
	private RadioGroup modeGroup;

	DrawingView drawingView;
	ImageView colorPreview;
	RadioButton drawModeButton;
	RadioButton eraseModeButton;

	/**
	 * Side length of the colour preview, always the seek bar value plus 20.
	 */
	int markerSize;

	RelativeLayout.LayoutParams markerParams;
	
	/**
	 * Replaced in onCreate by editor.getDuration(); the same units as playback progress and slot
	 * positions.
	 */
	int duration = 10000;
	private List<SubtitleEffectsObject> effects = new ArrayList<SubtitleEffectsObject>();
	/**
	 * Keyed by the id taken from Slot.getInstanceCount() when a doodle is added; the ThumbNailLine
	 * segment for a slot uses that id, and progressListener looks slots up by it.
	 */
	private Map<Integer, Slot> slots = new HashMap<Integer, Slot>();
	
	/**
	 * currentId is the slot being drawn or saved; selectedId is the slot under the playhead,
	 * chosen in onScrolled, and stays -1 until then.
	 */
	private int currentId = 0;
	private int selectedId = -1;
	private ImageView undoButton;
	private ImageView redoButton;
	
	/**
	 * True from Add until save or cancel, both of which reset it through showDefaultPanel;
	 * cancelEdit drops the slot only while it is true.
	 */
	private boolean editing = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement EditorController.
		editor = (EditorController) activity;
	}

	private EditorController.StateListener stateListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		stateListener = new EditorController.StateListener() {

			@Override
			public void onReady() {
			}

			@Override
			public void onProgress(int progress) {
				// Playback that goes on while the tab opens reports before the delayed setup in
				// onCreateView has measured the timeline: there is nothing to move yet.
				if (thumbSize == null) {
					return;
				}
				// map the playback time onto the timeline's scroll position
				int scrollX = (int) ((long) progress * thumbSize[0] / duration);
				timelineView.scrollToX(scrollX);
				timeText.setText(TimeFormat.format(progress, true));

			}

			@Override
			public void onComplete() {
				playButton.setImageResource(ResourceIds.DrawableIds.btn_play);
			}

		};
		editor.addListener(stateListener);
		// Read once here; every later pixel/time conversion and the end clamp for new slots use
		// this value.
		duration = editor.getDuration();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = layoutInflater.inflate(
				ResourceIds.LayoutIds.fragment_doodle, null);
		
		timeText = (TextView) layout.findViewById(ResourceIds.Ids.doodle_time);
		timeText.setText("00:00.0");
		playButton = (ImageView) layout.findViewById(ResourceIds.Ids.doodle_play);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon follows isPlaying: while playing it calls prepare and shows the play
				// icon, otherwise it calls stop and shows the pause icon.
				if (editor != null) {
					if (editor.isPlaying()) {
						editor.prepare();
						playButton.setImageResource(ResourceIds.DrawableIds.btn_play);
					} else {
						editor.stop();
						playButton.setImageResource(ResourceIds.DrawableIds.btn_pause);
					}
				}
			}
		});
		addText = (TextView) layout.findViewById(ResourceIds.Ids.doodle_add);
		addText.setOnClickListener(clickListener);
		deleteText = (TextView) layout.findViewById(ResourceIds.Ids.doodle_delete);
		deleteText.setOnClickListener(clickListener);
		
		
		defaultPanel = (LinearLayout) layout.findViewById(ResourceIds.Ids.doodle_default_panel);
		editPanel = (LinearLayout) layout.findViewById(ResourceIds.Ids.doodle_edit_panel);

		sizeSeekBar = (SeekBar) layout.findViewById(ResourceIds.Ids.doodle_size);
		// Stroke widths run from 0 to 40, so the preview runs from 20 to 60 pixels.
		sizeSeekBar.setMax(40);
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				if (drawingView != null) {
					drawingView.setStrokeWidth(progress);
				}
				
				// Example: seek value 15 sets a stroke width of 15 and a 35 by 35 preview.
				markerSize = progress + 20;
				markerParams = (RelativeLayout.LayoutParams) colorPreview.getLayoutParams();
				markerParams.width = markerSize;
				markerParams.height = markerSize;
				colorPreview.setLayoutParams(markerParams);
			}
		});

		if (editor != null) {
			editor.setVolume(0);
		}
		timelineView = (TimelineHorizontalScrollView) layout.findViewById(ResourceIds.Ids.timeline_scroll);
		timelineView.enableScale();
		timelineView.addScrollListener(scrollListener);
		timelineContainer = (LinearLayout) layout.findViewById(ResourceIds.Ids.timeline_container);

		thumbLine = (ThumbNailLine) layout.findViewById(ResourceIds.Ids.thumbnail_line);
		thumbLine.setEditListener(progressListener);
		thumbLine.setEditable(false);
		// Runs 200 ms later so the views have been laid out and playButton.getWidth() returns a
		// real width; this runnable is the only place that fills thumbSize.
		timelineView.postDelayed(new Runnable() {
			public void run() {
				
				EnhanceVideoEditor videoEditor = editor.getEditor();
				// Half the screen width. Example: 1080 px wide gives offset 540, and a 100 px play
				// button puts the marker at 440.
				final int offset = AppInfo.getDisplayMetrics().widthPixels / 2;
				timelineView.setMarkerPosition(offset - playButton.getWidth());
				thumbSize = thumbLine.bindVideoEditor(videoEditor,
						timelineView.getMarkerPosition());
				timelineView.setScale(thumbSize[0]);
				timelineView.setContentWidth(videoEditor.getDuration());
				timelineView.setTouchListener(new TouchListener() {

					boolean settling = false;
					@Override
					public void onDown() {
						editor.prepare();
						playButton.setImageResource(ResourceIds.DrawableIds.btn_play);
						editor.setVolume(0);
						
					}
					
					@Override
					public void onMove() {
						int position = timelineView.getScrollX();
						thumbLine.updateViewport(position);
						// Inverse of the mapping in onProgress: scroll 500 with thumbSize[0] 1000
						// and duration 10000 passes 5000 to setVolume.
						editor.setVolume((int) ((long) position * duration / thumbSize[0]));
						updateTimeText();
					}
					
					@Override
					public void onUp() {
						int position = timelineView.getScrollX();
						thumbLine.updateViewport(position);
						editor.setVolume((int) ((long) position * duration / thumbSize[0]));
						updateTimeText();
						if (settling) {
							settling = false;
						} 
						timelineView.clearTouching();
					}
				});

				// The strip is widened by the touch slop on each side, and its margins are cut by
				// the same slop, so its content still starts at the marker. Example: thumbSize[0]
				// 1000, slop 20, marker 440, offset 540 gives width 1040, margins 420 and 520, and
				// a container 1980 wide.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						thumbSize[0] + thumbLine.getTouchSlop() * 2,
						thumbSize[1]);
				lp.setMargins(timelineView.getMarkerPosition()
						- thumbLine.getTouchSlop(), 0, offset
						- thumbLine.getTouchSlop(), 0);
				thumbLine.setLayoutParams(lp);
				FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(lp.width + lp.leftMargin + lp.rightMargin, lp.height);
				containerParams.setMargins(0, 0, 0, 0);
				timelineContainer.setLayoutParams(containerParams);
				thumbLine.setViewportWidth(offset + timelineView.getMarkerPosition());
				thumbLine.updateViewport(timelineView.getScrollX());
				// Segment editing stays off (set at binding time above) until the strip is
				// measured and placed.
				thumbLine.enable();
				thumbLine.setEditable(true);
			}
		}, 200);
		
		undoButton = (ImageView) layout.findViewById(ResourceIds.Ids.doodle_undo);
		undoButton.setOnClickListener(clickListener);
		redoButton = (ImageView) layout.findViewById(ResourceIds.Ids.doodle_redo);
		redoButton.setOnClickListener(clickListener);
		cancelButton = (ImageView) layout.findViewById(ResourceIds.Ids.doodle_cancel);
		cancelButton.setOnClickListener(clickListener);
		saveButton = (ImageView) layout.findViewById(ResourceIds.Ids.doodle_save);
		saveButton.setOnClickListener(clickListener);
		colorGroup = (RadioGroup) layout.findViewById(ResourceIds.Ids.doodle_colors);
		colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Any colour choice switches back to draw mode; drawModeButton is assigned further
				// down, before any user click can reach this.
				drawModeButton.setChecked(true);
				
				// Each of the thirteen colour ids sets the brush and the preview to the same
				// drawable; an id not listed leaves both unchanged.
				if (checkedId == ResourceIds.Ids.rb_color_0) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_0);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_0);
				} else if (checkedId == ResourceIds.Ids.rb_color_1) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_1);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_1);
				} else if (checkedId == ResourceIds.Ids.rb_color_2) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_2);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_2);
				} else if (checkedId == ResourceIds.Ids.rb_color_3) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_3);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_3);
				} else if (checkedId == ResourceIds.Ids.rb_color_4) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_4);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_4);
				} else if (checkedId == ResourceIds.Ids.rb_color_5) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_5);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_5);
				} else if (checkedId == ResourceIds.Ids.rb_color_6) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_6);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_6);
				} else if (checkedId == ResourceIds.Ids.rb_color_7) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_7);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_7);
				} else if (checkedId == ResourceIds.Ids.rb_color_8) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_8);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_8);
				} else if (checkedId == ResourceIds.Ids.rb_color_9) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_9);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_9);
				} else if (checkedId == ResourceIds.Ids.rb_color_10) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_10);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_10);
				} else if (checkedId == ResourceIds.Ids.rb_color_11) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_11);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_11);
				} else if (checkedId == ResourceIds.Ids.rb_color_12) {
					drawingView.setBrushResource(ResourceIds.DrawableIds.doodle_color_12);
					colorPreview.setBackgroundResource(ResourceIds.DrawableIds.doodle_color_12);
				}
			}
		});
		
		modeGroup = (RadioGroup) layout.findViewById(ResourceIds.Ids.doodle_modes);
		drawModeButton = (RadioButton) layout.findViewById(ResourceIds.Ids.doodle_mode_draw);
		eraseModeButton = (RadioButton) layout.findViewById(ResourceIds.Ids.doodle_mode_erase);
		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Draw mode goes through enableDrawing, erase mode through setEraseMode, and the
				// two labels swap the checked and unchecked colours.
				if (checkedId == ResourceIds.Ids.doodle_mode_draw) {
					enableDrawing();
					drawModeButton.setTextColor(getResources().getColor(ResourceIds.ColorIds.text_checked));
					eraseModeButton.setTextColor(getResources().getColor(ResourceIds.ColorIds.text_unchecked));
				} else if (checkedId == ResourceIds.Ids.doodle_mode_erase) {
					if (drawingView != null) {
						drawingView.setEraseMode();
					}
					
					drawModeButton.setTextColor(getResources().getColor(ResourceIds.ColorIds.text_unchecked));
					eraseModeButton.setTextColor(getResources().getColor(ResourceIds.ColorIds.text_checked));
				}
			}
		});
		
		colorPreview = (ImageView) layout.findViewById(ResourceIds.Ids.doodle_color_preview);
		return layout;
	}
	
	/**
	 * Must be called before Add or Save is used, since those paths call drawingView without a null
	 * check.
	 */
	public final void setDrawingView(DrawingView drawingView) {
		this.drawingView = drawingView;
	}

	protected final void updateTimeText() {
		if (editor != null) {
			timeText.setText(TimeFormat.format(editor.getPosition(), true));
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Add: the new slot starts at the current position and lasts 1000 or until duration.
			// Example: position 9500 and duration 10000 give the range 9500 to 10000. The slot
			// goes into the map at once, before anything is drawn, and playback is paused through
			// prepare.
			if (v.getId() == ResourceIds.Ids.doodle_add) {
				
				Slot slot = new Slot();

				currentId = Slot.getInstanceCount();
				Log.d(TAG, "entityId = " + currentId);
				int position = editor.getPosition();
				slot.setStartPos(position);
				slot.setEndPos(Math.min(position + 1000, duration));
				slots.put(currentId, slot);
				
				defaultPanel.setVisibility(View.GONE);
				editPanel.setVisibility(View.VISIBLE);
				drawingView.setVisibility(View.VISIBLE);
				if (editor.isPlaying()) {
					editor.prepare();
				}
				editing = true;
			} else if (v.getId() == ResourceIds.Ids.doodle_delete) {
				// Delete uses whichever slot onScrolled last selected, removes it from the strip
				// and the map, and rebuilds effects from what remains.
				thumbLine.removeSegment(selectedId);
				slots.remove(selectedId);
				refreshEffects();
			} else if (v.getId() == ResourceIds.Ids.doodle_undo) {
				if (drawingView != null) {
					drawingView.undo();
				}
			} else if (v.getId() == ResourceIds.Ids.doodle_redo) {
				if (drawingView != null) {
					drawingView.redo();
				}
			} else if (v.getId() == ResourceIds.Ids.doodle_cancel) {
				cancelEdit();
			} else if (v.getId() == ResourceIds.Ids.doodle_save) {
				save();
			}
		}
	};

	/**
	 * Drops the unsaved slot only while editing is true, so a slot that was already saved is kept.
	 */
	public final void cancelEdit() {
		if (editing) {
			slots.remove(currentId);
		}
		showDefaultPanel();
	}

	/**
	 * Captures the drawing cache as a mutable ARGB_8888 copy. Its width and height become the
	 * slot's offsets, and the PNG is named from the local year, month, day, hour, minute and
	 * second.
	 */
	public final void save() {
		FileOutputStream out = null;
		drawingView.setDrawingCacheEnabled(true);
		Bitmap b = drawingView.getDrawingCache().copy(Bitmap.Config.ARGB_8888,
				true);
		if (b != null) {
			slots.get(currentId).setOffsetX(b.getWidth());
			slots.get(currentId).setOffsetY(b.getHeight());
			File imagePath = null;
			try {
				File folder = DownloadChecker
						.ensureDirectory(StoragePaths.getPictureDirectory(), true);

				Calendar calendar = Calendar.getInstance();

				File file = new File(
						folder,
						calendar.get(Calendar.YEAR) + "_"
								+ (calendar.get(Calendar.MONTH) + 1) + "_"
								+ calendar.get(Calendar.DAY_OF_MONTH) + "_"
								+ calendar.get(Calendar.HOUR_OF_DAY) + "_"
								+ calendar.get(Calendar.MINUTE) + "_"
								+ calendar.get(Calendar.SECOND) + ".png");
				
				out = new FileOutputStream(file);
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
				imagePath = file;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} finally {
				if (out != null) {
					try {
						out.close();
						drawingView.setDrawingCacheEnabled(false);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Only reached when the PNG was written, so the label holds the image's absolute path.
			Log.i(TAG, "imagePath = "+imagePath.getAbsolutePath());
			slots.get(currentId).setLabel(imagePath.getAbsolutePath());
		}
		// The effect is appended here, not rebuilt. The segment's id is currentId as a string,
		// which matches the slots key used later by progressListener.
		effects.add(toEffect(slots.get(currentId)));
		// add segment record
		thumbLine.addSegmentWithResult(slots.get(currentId).getStartPos(),
				slots.get(currentId).getEndPos(), "" + currentId, Slot.getInstanceCount());
		Log.i(TAG, "doodle effect size = "+effects.size());
		showDefaultPanel();
		// Playback is disabled, then stopped, after the new effect is recorded.
		editor.setPlaybackEnabled(false);
		editor.stop();
	}

	/**
	 * Resets the panel to its default state: hides the editor, clears and hides the drawing,
	 * leaves edit mode and selects draw mode.
	 */
	private void showDefaultPanel() {
		editPanel.setVisibility(View.GONE);
		defaultPanel.setVisibility(View.VISIBLE);
		if (drawingView != null) {
			drawingView.clear();	
		}
		if (drawingView != null) {
			drawingView.setVisibility(View.GONE);
		}
		
		editing = false;
		drawModeButton.setChecked(true);
		eraseModeButton.setChecked(false);
		enableDrawing();
	}
	
	final void enableDrawing() {
		if (drawingView != null) {
			drawingView.setDrawMode();
		}
	}

	/**
	 * isPlaying is read before playback is enabled again, and stop is called only if it was
	 * playing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		boolean playing = editor.isPlaying();
		editor.setPlaybackEnabled(true);
		if (playing) {
			editor.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (editor != null && stateListener != null) {
			editor.removeListener(stateListener);
			stateListener = null;
			editor = null;
		}
		if (thumbLine != null) {
			thumbLine.clearThumbCache();
			thumbLine = null;
		}
		if (drawingView != null) {
			drawingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Callbacks from the thumbnail strip. onProgress copies a segment's new start and end into its
	 * slot; onFinish rebuilds effects so they match.
	 */
	private ProgressListener progressListener = new ProgressListener() {

		@Override
		public void onProgress(int segmentId, int startTime, int endTime) {
			Log.d(TAG, "ISubtitleThumbNailListener.updateThumb");
			Log.i(TAG, "id = " + segmentId);
			Log.i(TAG, "start = " + startTime);
			Log.i(TAG, "end = " + endTime);
			slots.get(segmentId).setStartPos(startTime);
			slots.get(segmentId).setEndPos(endTime);
		}

		@Override
		public void onStateChange(boolean startTrack, int segmentId) {
			Log.d(TAG, "ISubtitleThumbNailListener.onCheckItem");
			Log.d(TAG, "id = " + segmentId);
			thumbLine.setSelectedSegment(segmentId);
		}

		@Override
		public void onFinish() {
			refreshEffects();
		}

		@Override
		public void onSecondaryProgress(int progress, int start, int end) {
			Log.d(TAG, "ISubtitleThumbNailListener.onTouch");
		}

	};
	
	/**
	 * The list follows HashMap iteration order, not start time. The append done by save is
	 * replaced here by one effect per remaining slot.
	 */
	private void refreshEffects() {
		if (effects != null) {
			effects.clear();
		}
		for (Map.Entry<Integer, Slot> entry : slots.entrySet()) {
			effects.add(toEffect(entry.getValue()));
		}
		editor.setPlaybackEnabled(false);
	}
	
	/**
	 * The slot label is used as the image path and its offsets as the size. The same full-size
	 * rect is passed for both rects, with range offsets 100 and 100.
	 */
	private static SubtitleEffectsObject toEffect(Slot slot) {
		
    	SubtitleEffectsObject subtitle = new SubtitleEffectsObject(slot.getLabel(),
				slot.getOffsetX(), slot.getOffsetY());
		subtitle.setTimeline(slot.getStartPos(),
				slot.getEndPos());
		subtitle.setRangeOffsets(100, 100);
		Rect left = new Rect(0, 0, slot.getOffsetX(), slot.getOffsetY());
		subtitle.setRectsWithSize(left, left, 0, 0);
		
		return subtitle;
		
	}

	/**
	 * Keeps the strip viewport and time text in step with the scroll position. Only scrolls the
	 * user did not make send a time to the editor; user drags do so through the touch listener.
	 */
	private ScrollChangeListener scrollListener = new ScrollChangeListener() {
		int lastScrollX = 0;
		@Override
		public void onTouchDown(int position, boolean pre) {
			if (thumbLine != null) {
				thumbLine.updateViewport(timelineView.getScrollX());
			}
			updateTimeText();
		}
		@Override
		public void onScrollSettled(int currentX, boolean byUser) {
			lastScrollX = timelineView.getScrollX();
			if (!byUser && editor != null) {
				editor.setVolume((int)((long) currentX * duration/ thumbSize[0]));
			}
			if (thumbLine != null) {
				thumbLine.updateViewport(lastScrollX);
			}
			updateTimeText();
			
		}
		@Override
		public void onScrolled(int currentX, boolean byUser) {
			// Bounds are inclusive, and when ranges overlap the last match in map order wins.
			// Outside every slot, Delete is hidden but selectedId keeps its old value.
			boolean inSlot = false;
			int currentPos = editor.getPosition();
			for (Map.Entry<Integer, Slot> entry : slots.entrySet()) {
				int startPos = entry.getValue().getStartPos();
				int endPos = entry.getValue().getEndPos();
				if (currentPos >= startPos && currentPos <= endPos) {
					selectedId = entry.getKey();
					inSlot = true;
				} 
			}
			if (inSlot) {
				deleteText.setVisibility(View.VISIBLE);
			} else {
				deleteText.setVisibility(View.GONE);
			}
			lastScrollX = timelineView.getScrollX();
			if (!byUser && editor != null) {
				// Same pixel-to-time mapping as the touch listener; it divides by thumbSize[0],
				// which is filled in only by the delayed setup.
				editor.setVolume((int)((long) currentX * duration/ thumbSize[0]));
			}
			if (thumbLine != null) {
				thumbLine.updateViewport(lastScrollX);
			}
			updateTimeText();
		}
	};

	/**
	 * Returns the live list field itself, which save and refreshEffects keep changing.
	 */
	public final List<SubtitleEffectsObject> getEffects() {
		return effects;
	}

	/**
	 * True only between Add and the next save or cancel.
	 */
	public final boolean isEditing() {
		return editing;
	}
	
}
