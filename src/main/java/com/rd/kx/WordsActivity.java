/*
 * An Android screen for adding timed text captions to a video that arrives in the intent bundle.
 * The user holds the add button while the video plays to capture a start and end time, which
 * becomes a WordInfo in WordListAdapter. Tapping a list entry enters word mode, where the
 * caption's text, filter, colour, font and range are edited on a WordTextView laid over the video
 * and then written back through saveCurrentWord. While the video plays, a Handler tick re-posted
 * every 200 ms moves the seek bars, shows or removes caption views by time, and extends the range
 * being held. The right button renders each non-empty caption to a PNG and returns the list to the
 * caller through setResult.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.DialogUtils;
import com.rd.common.AppCacheDir;
import com.rd.common.Logger;
import com.rd.common.ShareUtils;
import com.rd.kx.adapter.WordListAdapter;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.WordFilterItem;
import com.rd.kx.modal.WordInfo;
import com.rd.kx.ui.ColorPicker;
import com.rd.kx.ui.HorizontalListViewTtf;
import com.rd.kx.ui.HorizontalListViewWord;
import com.rd.kx.ui.MixAudioSeekBar;
import com.rd.kx.ui.SuperRangeSeekBar;
import com.rd.kx.ui.WordTextView;
import com.rd.kx.utils.MediaUtils;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.kx.util.WordAnimations;
import com.rd.kx.util.WordStore;
import com.rd.model.MusicExternal;
import com.rd.lib.ui.ExtButton;
import com.rd.ui.ExtEditText;
import com.rd.lib.ui.ExtTextView;
import com.rd.kx.ui.PreviewFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The click, adapter, seek bar and playback callbacks all share the edit state held in the fields
 * editingIndex, editingId, currentWord, currentWordView and wordMode, so a change to one of these
 * fields affects all of those paths.
 */
@SuppressLint("ClickableViewAccessibility")
public class WordsActivity extends BaseActivity implements View.OnClickListener {

	FrameLayout bottomContainer;
	RelativeLayout playControlLayout;
	SuperRangeSeekBar rangeSeekBar;
	DisplayMetrics displayMetrics;
	ExtButton previewButton;
	/**
	 * If the bundle yields no item, onCreate finishes before any view is looked up, so the rest of
	 * the code reads this field without a null check.
	 */
	VideoItem videoItem;// 传递的视频
	VideoView videoView;// 视频预览view
	private FrameLayout rootFrame;
	private ImageView playButton;
	private TextView addButton;
	HorizontalListViewWord wordFilters;
	private LinearLayout rootLayout;
	TextView currentPosText;
	WordListAdapter wordAdapter;
	/**
	 * Filled in onPrepared and zero until then; while either is zero, updatePreviewLayout falls
	 * back to a 4:3 preview.
	 */
	private int videoWidth, videoHeight;
	private String videoPath;
	private View lastItemDivider;
	ExtTextView wordTimeText;
	private LinearLayout controlLayout;
	private ExtButton cancelButton;

	private ListView wordList;
	/**
	 * Milliseconds, from MediaPlayer.getDuration; used as the maximum of both the play seek bar
	 * and the range seek bar.
	 */
	private int videoDuration;// 视频总时长
	private FrameLayout topFrame;
	private LinearLayout topLayout;
	private LinearLayout bottomLayout;

	// word edit
	private FrameLayout parentFrame, wordsContainer;
	private ExtButton leftButton, rightButton;
	private WordTextView currentWordView;
	private ImageView playStateButton;
	private PreviewFrameLayout previewLayout;
	private ExtEditText wordEdit;
	/**
	 * True only between ACTION_DOWN and ACTION_UP on the add button; playHandler extends rangeEnd
	 * only while this is set.
	 */
	boolean touching = false;
	/**
	 * Positions in milliseconds, where -1 means unset; the add button creates a caption only when
	 * both are non-negative on release.
	 */
	int rangeStart = -1, rangeEnd = -1;
	private InputMethodManager inputManager = null;
	private HorizontalListViewTtf ttfFilters;
	private ColorPicker colorPicker;
	private MusicPicker musicPicker;
	private View colorPickerLayout;
	private ImageView textColorView;
	/**
	 * True while a caption is being edited; in that state the bottom play controls are hidden, and
	 * playHandler drives rangeSeekBar and stops at the range end.
	 */
	private boolean wordMode = false;

	/**
	 * Builds a new rounded swatch with a 2 px white border, filled with the colour, on every call;
	 * it replaces the plain background colour set just before it in onColorChanging.
	 */
	private void setTextColorBackground(int color) {
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(5);
		background.setStroke(2, Color.WHITE);
		background.setColor(color);
		textColorView.setBackgroundDrawable(background);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full-screen flags are set before setContentView so the first layout already uses the
		// whole display.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏代码
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.activity_words);

		rootLayout = (LinearLayout) findViewById(R.id.root);
		rootFrame = (FrameLayout) findViewById(R.id.frame0);
		displayMetrics = getResources().getDisplayMetrics();
		rootFrame.setLayoutParams(new FrameLayout.LayoutParams(displayMetrics.widthPixels,
				displayMetrics.heightPixels));
		// The source video comes from the bundle stored under "video_info_key"; when it is
		// missing, the screen closes at once.
		videoItem = VideoShareHelper.videoItemFromBundle(getIntent().getBundleExtra(
				"video_info_key"));
		Log.d("info", String.valueOf(videoItem));
		if (videoItem == null) {
			finish();
			return;
		}

		wordTimeText = (ExtTextView) findViewById(R.id.word_time_tv);
		setHintText("<big>长按</big>开始添加字幕，<big>松开</big>字幕结束");
		previewButton = (ExtButton) findViewById(R.id.word_preview);
		previewButton.setOnClickListener(this);

		videoPath = videoItem.getPath();

		controlLayout = (LinearLayout) findViewById(R.id.linearcontrol);
		lastItemDivider = findViewById(R.id.lastitemdiver);
		lastItemDivider.setVisibility(View.INVISIBLE);

		findViewById(R.id.word_color).setOnClickListener(this);
		findViewById(R.id.word_font).setOnClickListener(this);

		colorPicker = (ColorPicker) findViewById(R.id.word_color_picker);
		textColorView = (ImageView) findViewById(R.id.word_textcolor);
		// While the picker is being dragged, the colour goes live to both the swatch and the
		// caption being edited (if there is one); when the drag ends, the panel only closes.
		colorPicker.setListener(new ColorPicker.ColorPickerListener() {
			@Override
			public void onColorPickEnd() {
				hideColorPanel();
			}

			@Override
			public void onColorChanging() {
				int color = colorPicker.getColor();
				textColorView.setBackgroundColor(color);
				setTextColorBackground(color);
				if (currentWordView != null) {
					currentWordView.setWordColor(color);
				}
			}
		});
		colorPickerLayout = findViewById(R.id.linear_colorpicker);
		setTextColorBackground(colorPicker.getColor());

		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_in_from_bottom);
		controlLayout.startAnimation(animation);
		bottomContainer = (FrameLayout) findViewById(R.id.linearBottom);
		cancelButton = (ExtButton) findViewById(R.id.cancel);
		findViewById(R.id.sure).setOnClickListener(this);
		wordEdit = (ExtEditText) findViewById(R.id.add_word);

		rangeSeekBar = (SuperRangeSeekBar) findViewById(R.id.wordrsbTrimVideo);
		rangeSeekBar.setInteractive(true);
		rangeSeekBar.setHorizontalFadingEdgeEnabled(false);

		cancelButton.setOnClickListener(this);
		rangeSeekBar.reset();
		parentFrame = (FrameLayout) findViewById(R.id.mparent);
		wordsContainer = (FrameLayout) findViewById(R.id.linear_words);
		leftButton = (ExtButton) findViewById(R.id.left);
		rightButton = (ExtButton) findViewById(R.id.right);
		addButton = (TextView) findViewById(R.id.add);
		wordList = (ListView) findViewById(R.id.listviewmywords);

		// A plain tap only selects the row in the adapter; entering edit mode arrives later
		// through adapterListener.onEditItem.
		wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				wordAdapter.selectItem(position);
			}
		});
		videoView = (VideoView) findViewById(R.id.vvMain);
		playButton = (ImageView) findViewById(R.id.wordplay);
		timeText = (TextView) findViewById(R.id.longtime);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		// Press-and-hold records a caption's time span: pressing starts or continues playback and
		// marks the start, playHandler moves rangeEnd forward while the button is held, and
		// releasing decides whether a WordInfo is created.
		addButton.setOnTouchListener(new View.OnTouchListener() {
			long downTime;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Clearing currentText lets the filter listener treat the next caption as
					// having no typed text yet.
					currentText = "";

					showControls();// 展示控件
					wordTimeText.setVisibility(View.VISIBLE);
					downTime = System.currentTimeMillis();
					touching = true;

					// 播放
					if (!videoView.isPlaying()) {
						seekAndPlay(videoView.getCurrentPosition());
					}
					// The start is read after seekAndPlay, so it is the position the video is
					// playing from.
					rangeStart = videoView.getCurrentPosition();
					break;
				case MotionEvent.ACTION_UP:
					pausePlayback();
					touching = false;
					// A hold of 1000 ms or less is rejected: pressing at 0 ms and releasing at 800
					// ms shows the message and resets both range fields to -1, while a 2500 ms
					// hold goes on to the else branch.
					if (System.currentTimeMillis() - downTime <= 1000) {
						DialogUtils.showMessage(WordsActivity.this, "", "字幕出现时间太短",
								0);
						rangeStart = -1;
						rangeEnd = -1;
					} else {
						// rangeEnd is written only by playHandler ticks while touching, so if no
						// tick ran during the hold, no caption is added.
						if (rangeStart >= 0 && rangeEnd >= 0) {
							WordInfo wordInfo = new WordInfo();
							wordInfo.setStart(rangeStart);
							wordInfo.setEnd(rangeEnd);
							// The id doubles as the view id of the caption's WordTextView, and
							// playHandler and removeAllWordViews find the view by it.
							wordInfo.setId(ExitHelper.nextId());
							wordAdapter.addWord(wordInfo);
						}
						playControlLayout.setVisibility(View.GONE);
					}

					// The highlighted span on the play bar is cleared whether or not a caption was
					// added.
					playSeekBar.clearRanges();
					playSeekBar.postInvalidate();
					break;
				default:
					break;
				}
				// Returning true consumes every event, so this view keeps receiving the matching
				// ACTION_UP.
				return true;
			}

		});

		previewLayout = (PreviewFrameLayout) findViewById(R.id.rlVideoTrimFramePreview);
		videoView.setVideoPath(videoPath);
		wordAdapter = new WordListAdapter(WordsActivity.this, adapterListener);

		wordList.setAdapter(wordAdapter);
		// Saved captions are loaded into the adapter. The controls expand after 300 ms and the
		// hint check runs 300 ms later, so the list has laid out rows that hideHintIfFull can
		// measure.
		if (videoItem.getSubtitles() != null && videoItem.getSubtitles().size() != 0) {
			wordAdapter.setWords(videoItem.getSubtitles());
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					showControls();

					wordTimeText.postDelayed(new Runnable() {

						@Override
						public void run() {
							hideHintIfFull();

						}
					}, 300);
				}
			}, 300);
		}

		// Dimensions and duration become known only in preparedListener, which also sizes the
		// preview and the seek bars.
		videoView.setOnPreparedListener(preparedListener);

		// play control
		playControlLayout = (RelativeLayout) findViewById(R.id.rlBottomPlayControl2);
		playStateButton = (ImageView) findViewById(R.id.ivVideoPlayStateInPlayControl);
		playStateButton.setOnClickListener(this);
		currentPosText = (TextView) findViewById(R.id.tvModifiedVideoCurrentPos);
		durationText = (TextView) findViewById(R.id.tvModifiedVideoDuration);
		playSeekBar = (MixAudioSeekBar) findViewById(R.id.sbPlayControl);
		// Starting a drag stops playback; ending it clears the caption views and plays from the
		// chosen point; while paused, progress changes only update the position text.
		playSeekBar.setOnSeekListener(new MixAudioSeekBar.OnSeekListener() {
			@Override
			public void onProgressChanged(MixAudioSeekBar seekBar) {
				if (!videoView.isPlaying()) {
					currentPosText.setText(TimeFormat.formatTime(seekBar
							.getProgress()));
				}
			}

			@Override
			public boolean onStopTracking(MixAudioSeekBar seekBar) {
				removeAllWordViews();
				seekAndPlay(seekBar.getProgress());
				Log.d("PlaybackView", "endTouch");
				return false;
			}

			@Override
			public boolean onStartTracking() {
				stopPlayback();
				Log.d("PlaybackView", "beginTouch");
				return true;
			}
		});

		topFrame = (FrameLayout) findViewById(R.id.framelayouttop);
		topLayout = (LinearLayout) findViewById(R.id.mtopview);

		/*********************** 以下是检测虚拟键盘高度 ****************************************/
		bottomLayout = (LinearLayout) findViewById(R.id.thebottom);
		final View rootView = rootLayout;
		final LinearLayout topContent = topLayout;
		// Keyboard detection: the gap between the root view height and the bottom of the visible
		// frame counts as an open keyboard when it is over 100 px; for example, a height of 1920
		// with a visible bottom of 1100 gives a gap of 820, which counts as open.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						rootView.getWindowVisibleDisplayFrame(r);
						int screenHeight = rootView.getRootView().getHeight();
						if (screenHeight - r.bottom > 100) {
							int[] location = new int[2];
							// 获取scrollToView在窗体的坐标
							topContent.getLocationInWindow(location);
							// 计算root滚动高度，使scrollToView在可见区域的底部
							int scrollHeight = (location[1])
									+ topContent.getHeight() - r.bottom;
							Log.d("scollheight",
									Arrays.toString(location) + "scrollheight:"
											+ scrollHeight);
							// Scrolls the bottom container so topContent's lower edge sits on the
							// visible bottom; with topContent at y 1000, height 300 and a visible
							// bottom of 1100, the scroll is 200.
							if (scrollHeight != 0) {
								bottomContainer.scrollTo(0, scrollHeight);
							}
							// While this flag is set, the preview button acts as "done" and only
							// hides the keyboard.
							keyboardShown = true;
							previewButton.setText("完成");
						} else {
							keyboardShown = false;
							// 键盘隐藏
							previewButton.setText("预览");

							// With no keyboard, the container scrolls to the display height minus
							// its own height.
							bottomContainer.scrollTo(
									0,
									displayMetrics.heightPixels
											- bottomContainer.getHeight());
						}
					}

				});

		wordFilters = (HorizontalListViewWord) findViewById(R.id.word_filters);
		wordFilters.setOnItemSelectedListener(filterListener);

		ttfFilters = (HorizontalListViewTtf) findViewById(R.id.ttf_filters);
		// Font choices come through the picker attached to the ttfFilters strip; a pick applies to
		// the caption being edited and then closes the panel.
		musicPicker = new MusicPicker(this);
		musicPicker.setPickListener(new MusicPicker.PickListener() {
			@Override
			public void onPicked(MusicExternal me) {
				if (me != null) {
					Logger.log("me...", me.toString());
					if (currentWordView != null) {
						// id 100 表示默认字体
						if (me.id == 100) {
							currentWordView.useDefaultFont(true);
						} else if (!TextUtils.isEmpty(me.localp)) {
							currentWordView.setFontPath(me.localp);
						}
					}
					hideTtfPanel();
				}
			}
		});

		musicPicker.attachTo(ttfFilters);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null) {
			videoView.pause();
		}
	}

	/**
	 * Setting the path again on each resume makes the VideoView prepare again, so preparedListener
	 * re-runs, seeks to 0 and resets both seek bars.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (videoItem.getPath() != null) {
			playStateButton.setImageResource(R.drawable.video_editor_record_play);
			videoView.setVideoPath(videoItem.getPath());
			videoView.requestFocus();

		} else {
			DialogUtils.showMessage(this, getString(R.string.app_name),
					getString(R.string.trim_video_no_videoitem), 2000);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}
		videoHeight = 0;
		videoWidth = 0;
	}

	/**
	 * layoutExpanded is set only by showControls and only ever becomes true, so the control resize
	 * happens once.
	 */
	boolean resumed = false;
	boolean layoutExpanded = false;

	/**
	 * The first call gives the control area 2/5 of the screen height plus 4 px, dividing as
	 * integers first: 1920 / 5 * 2 + 4 = 772. updatePreviewLayout then gives the video frame 1920
	 * / 5 * 3 = 1152.
	 */
	final void showControls() {
		if (!layoutExpanded) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					displayMetrics.widthPixels, displayMetrics.heightPixels / 5
							* 2 + 4);
			controlLayout.setLayoutParams(params);
			controlLayout.postInvalidate();
			updatePreviewLayout();
			layoutExpanded = true;
		}
		playControlLayout.setVisibility(View.VISIBLE);
	}

	final void setListBackground(boolean focus) {
		if (wordList != null) {
			if (focus) {
				wordList.setBackgroundResource(R.color.word_list_bg_selected);
			} else {
				wordList.setBackgroundResource(R.color.word_list_bg_normal);
			}
		}
	}

	/**
	 * 布局修改后及时更新以便调整视频预览view
	 */
	protected final void updatePreviewLayout() {
		// The 100 ms delay lets the new control layout params take effect before the preview frame
		// and the video aspect ratio are recomputed.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!layoutExpanded) {
					if (parentFrame != null) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
						parentFrame.setLayoutParams(params);
					}
				} else {
					if (parentFrame != null) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								displayMetrics.widthPixels,
								displayMetrics.heightPixels / 5 * 3);
						parentFrame.setLayoutParams(params);
					}
				}
				if (topFrame != null) {
					topFrame.setVisibility(View.GONE);
				}
				if (previewLayout != null) {
					if (videoWidth > 0 && videoHeight > 0) {
						Log.d("视频 width  height", videoWidth + "............"
								+ videoHeight);
						// Width over height sets both the fill direction and the aspect ratio:
						// 1920x1080 gives 1.78 and fills the width, 720x1280 gives 0.5625 and
						// fills the height, and 1:1 fills the width.
						float degree = Float.valueOf(Float
								.valueOf(videoWidth)
								/ Float.valueOf(videoHeight));
						RelativeLayout.LayoutParams layoutParams = null;
						if (degree > 1) {
							layoutParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							Log.d("-----------updateview--", " 横屏-------");
						} else if (degree < 1) {
							layoutParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							Log.d("-----------updateview--", " 竖屏-------");
						} else {
							layoutParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							Log.d("-----------updateview--", " 1:1-------");
						}
						layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						previewLayout.setLayoutParams(layoutParams);
						previewLayout.setAspectRatio(degree);
					} else {
						Log.d("-----------updateview--", "4:3--------");
						// Used before the video is prepared, while its size is still unknown.
						previewLayout.setAspectRatio(4 / 3.0);
					}
					// After a further 300 ms, videoView has been measured with the new ratio. The
					// caption container is then sized and placed exactly over videoView's bounds,
					// so caption ratios map onto the picture area.
					wordsContainer.postDelayed(new Runnable() {
						@Override
						public void run() {
							FrameLayout.LayoutParams layoutParams0 = new FrameLayout.LayoutParams(
									videoView.getWidth(), videoView.getHeight());
							Log.d("字幕的宽高。。。", layoutParams0.width + "........."
									+ layoutParams0.height);
							wordsContainer.setLayoutParams(layoutParams0);

							Log.e("linear_words.onlayout()", videoView.getLeft()
									+ "...." + videoView.getTop() + "...."
									+ videoView.getRight() + ".........."
									+ videoView.getBottom());
							wordsContainer.layout(videoView.getLeft(),
									videoView.getTop(), videoView.getRight(),
									videoView.getBottom());
						}
					}, 300);
				}
			}
		}, 100);
	}

	private void updateControlVisibility() {
		if (!wordMode) {
			playControlLayout.setVisibility(View.VISIBLE);
		} else {
			playControlLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Last text typed into the edit box; the filter listener uses it to decide whether to replace
	 * the text with a filter's default text.
	 */
	String currentText = "";

	/**
	 * Saves the view's current geometry and range into the adapter first, then replays from the
	 * edited caption's start; this relies on currentWord having been set by onEditItem.
	 */
	private void startWordEdit() {
		wordMode = true;
		saveCurrentWord();

		seekAndPlay((int) currentWord.getStart());
		updateControlVisibility();
	}

	private boolean isTextEmpty() {
		return TextUtils.isEmpty(wordEdit.getText());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.word_preview) {
			// The preview button has two roles: with the keyboard open it only closes it;
			// otherwise it requires text, starts the edit replay and plays the caption's entry
			// animation.
			if (keyboardShown) {
				hideKeyboard();
			} else {
				if (isTextEmpty()) {
					ShareUtils.showToast(this, "请输入有效的内容");
					return;
				}
				startWordEdit();

				if (currentWordView != null) {
					currentWordView.startAnimation(WordAnimations.getInstance().loadAnimation(
							WordsActivity.this, currentWord.getAnimationType()));
				}
			}
		} else if (id == R.id.wordplay) {
			// An editingIndex of -1 means no caption is open, so the play button just resumes
			// playback.
			if (editingIndex == -1) {
				seekAndPlay(videoView.getCurrentPosition());
				updateControlVisibility();
			} else {
				if (isTextEmpty()) {
					ShareUtils.showToast(this, "请输入有效的内容");
				} else {
					startWordEdit();
				}
			}
		} else if (id == R.id.ivVideoPlayStateInPlayControl) {
			if (videoView.isPlaying()) {
				pausePlayback();
			} else {

				seekAndPlay(videoView.getCurrentPosition());
			}
			if (!wordMode) {
				playButton.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.left) {
			hideKeyboard();
			onBackPressed();
		} else if (id == R.id.right) {
			stopPlayback();

			removeAllWordViews();
			ArrayList<WordInfo> infos = wordAdapter.getWords();

			// The loading dialog is shown only when there are more than two captions to render.
			if (infos.size() > 2) {
				DialogUtils.showLoading(this, null);
			}

			final Intent intent = new Intent(this, VideoEditorAcitivity.class);

			// Each caption is rebuilt at its anchor ratio times the container size, e.g. anchor
			// (0.5, 0.25) in a 1080x608 container places it at (540, 152). It is saved as the PNG
			// "word_i", and the path is stored on the item.
			for (int i = 0; i < infos.size(); i++) {
				WordInfo item = infos.get(i);
				if (!TextUtils.isEmpty(item.getText())) {

					int leftMargin = (int) (item.getAnchor()[0] * wordsContainer
							.getWidth());
					int topMargin = (int) (item.getAnchor()[1] * wordsContainer
							.getHeight());

					WordTextView viewa = new WordTextView(getApplicationContext(),
							item.getScale(), item.getText(), WordStore.getInstance(this).getFilter(item.getFilterIndex()),
							item.getColor(), item.getFontPath(), item.getAngle(), new Point(
									wordsContainer.getWidth(),
									wordsContainer.getHeight()), new Point(
									leftMargin, topMargin), item.getStyle());

					String path = AppCacheDir.getTempFilePath("word_" + i, "png");
					viewa.save(path);
					item.setImagePath(path);
					infos.set(i, item);
					viewa.release();

					Log.d("wordinfo" + videoWidth + "..height." + videoHeight,
							item.toString());
				} else {
					// Captions without text are dropped, and stepping i back means the element
					// shifted into slot i is still visited.
					infos.remove(i--);
				}
			}
			// The caller receives the caption list under "mwords" plus the source-type extra with
			// value 1, as a RESULT_OK result.
			Bundle mBundle = new Bundle();
			mBundle.putParcelableArrayList("mwords", infos);
			intent.putExtras(mBundle);
			intent.putExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 1);

			DialogUtils.dismissLoading();
			setResult(RESULT_OK, intent);
			hideControlsAnimated();
			finish();
		} else if (id == R.id.cancel) {
			hideKeyboard();

			// The adapter undoes the open edit, and resetEditState then clears the overlay, the
			// text box and the range state.
			if (editingIndex != -1) {
				wordAdapter.cancelEdit(editingIndex);
			}

			resetEditState();
			wordMode = false;
			playButton.setVisibility(View.VISIBLE);

			currentWord = null;

		} else if (id == R.id.sure) {
			if (isTextEmpty()) {
				ShareUtils.showToast(this, "请输入有效的内容");
			} else {
				// The view's state is written into the adapter before confirmEdit, so the
				// confirmed entry holds the latest text, geometry and range.
				saveCurrentWord();

				wordAdapter.confirmEdit(editingIndex);
				resetEditState();
				wordMode = false;
				playButton.setVisibility(View.VISIBLE);

				currentWord = null;
			}
		} else if (id == R.id.word_color) {

			if (colorPickerLayout.getVisibility() == View.VISIBLE) {
				hideColorPanel();
			} else {
				colorPickerLayout.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.word_font) {

			if (ttfFilters.getVisibility() == View.VISIBLE) {
				hideTtfPanel();
			} else {
				ttfFilters.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The panel slides in at once but only becomes VISIBLE after 500 ms.
	 */
	final void showBottomPanel() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_in_from_bottom);
		bottomContainer.startAnimation(animation);
		bottomContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				bottomContainer.setVisibility(View.VISIBLE);
			}
		}, 500);
	}

	private void hideControlsAnimated() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_out_to_bottom);
		controlLayout.startAnimation(animation);
	}

	final void hideTtfPanel() {
		ttfFilters.setVisibility(View.INVISIBLE);
	}

	final void hideColorPanel() {
		colorPickerLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * bottomLayout is shown again only when an input manager is available to close the keyboard.
	 */
	final void hideKeyboard() {
		if (wordMode) {
			playButton.setVisibility(View.INVISIBLE);
		}
		wordEdit.clearFocus();
		if (inputManager != null && wordEdit != null) {
			inputManager.hideSoftInputFromWindow(wordEdit.getWindowToken(), 0);
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the caption view into the adapter only when a real entry is open (index set and id
	 * above 0). Position and size are stored as fractions of the container, e.g. a left of 270 in
	 * a width of 1080 is saved as 0.25, and the range comes from rangeSeekBar.
	 */
	private void saveCurrentWord() {

		// 此处 存字幕的边界，百分比 存中心点坐标的百分比
		if (editingIndex != -1 && editingId > 0) {
			if (currentWordView != null) {// 往List储存数据
				// left top width height
				Double left = currentWordView.getLeft()
						/ (wordsContainer.getWidth() + 0.0);
				Double top = currentWordView.getTop()
						/ (wordsContainer.getHeight() + 0.0);

				float[] anchorPos = new float[2];

				anchorPos[0] = (float) (currentWordView.getAnchor().x / (wordsContainer
						.getWidth() + 0.0));
				anchorPos[1] = (float) (currentWordView.getAnchor().y / (wordsContainer
						.getHeight() + 0.0));

				wordAdapter.updateWord(editingIndex, wordEdit.getText().toString(),
						rangeSeekBar.getStartPosition(),
						rangeSeekBar.getEndPosition(),
						left, top, (int) currentWordView.getAngle(), currentWordView.getScale(),
						currentWordView.getTextColor(), currentWordView.getFontPath(),
						currentWordView.getWidth()
								/ (wordsContainer.getWidth() + 0.0),
						currentWordView.getHeight()
								/ (wordsContainer.getHeight() + 0.0),
						currentWordView.getTextStyle(), anchorPos, selectedFilter);
			} else {
				Logger.log(".savinfo...", (currentWordView == null) + "..."
						+ editingId);
			}
		}
		// These two steps run even when nothing was saved, so any pending hold start is dropped
		// and the keyboard closes.
		rangeStart = -1;
		hideKeyboard();
	}

	/**
	 * Leaves edit mode completely: ids are cleared, the video rewinds to 0, caption views and text
	 * are removed, the text listener is detached, and the bottom panel is hidden.
	 */
	final void resetEditState() {
		editingId = 0;
		editingIndex = -1;

		seekTo(0);
		timeText.setText("");
		playControlLayout.setVisibility(View.VISIBLE);
		wordsContainer.removeAllViews();
		wordEdit.setText("");
		stopPlayback();
		wordMode = false;
		playButton.setVisibility(View.INVISIBLE);
		rangeStart = -1;
		rangeEnd = -1;

		setHintText("<big>长按</big>开始添加字幕，<big>松开</big>字幕结束");

		currentWordView = null;
		wordEdit.setOnTextInputListener((ExtEditText.OnTextInputListener) null);
		setListBackground(false);
		// The divider below the last row is shown only when the list has entries.
		if (wordAdapter.getCount() > 0) {
			lastItemDivider.setVisibility(View.VISIBLE);
		} else {
			lastItemDivider.setVisibility(View.INVISIBLE);
		}

		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_out_to_bottom);
		bottomContainer.startAnimation(animation);
		// The bottom panel is also set to GONE right away, below, so it is gone at once; this
		// delayed call repeats that after the slide-out animation.
		bottomContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				bottomContainer.setVisibility(View.GONE);

			}
		}, 500);

		bottomContainer.setVisibility(View.GONE);

		hideHintIfFull();
	}

	/**
	 * 计算是否已满
	 */
	final void hideHintIfFull() {
		// Hides the hint once the list looks full: the list height divided by the first row's
		// height, rounded up, is compared with the number of child rows. For example, 600 / 120
		// gives 5, so five rows hide it.
		if (wordTimeText.getVisibility() == View.VISIBLE) {
			int listHeight = wordList.getHeight();
			int childHeight = wordList.getChildCount();
			if (childHeight > 1
					&& Math.ceil(listHeight
							/ (0.0 + wordList.getChildAt(0).getHeight())) <= childHeight) {
				wordTimeText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		wordsContainer.removeAllViews();
		// Back closes an open edit panel first; otherwise the controls slide out and the screen
		// finishes after 300 ms with no transition.
		if (bottomContainer.getVisibility() == View.VISIBLE) {
			hideKeyboard();
			resetEditState();
			wordMode = false;
			playButton.setVisibility(View.VISIBLE);
		} else {
			hideControlsAnimated();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					overridePendingTransition(0, 0);
				}
			}, 300);
		}
	}

	/**
	 * The message code for the playback tick handled by playHandler.
	 */
	private final int progressMessage = 100;
	private TextView timeText;

	/**
	 * Records the chosen filter and applies it with the picker's colour. The filter's default text
	 * replaces the edit box only when the caption's stored text is empty or default and
	 * currentText is also default text.
	 */
	private HorizontalListViewWord.ItemSelectListener filterListener = new HorizontalListViewWord.ItemSelectListener() {
		@Override
		public void onItemSelected(int index) {
			selectedFilter = index;
			WordFilterItem filterItem = WordStore.getInstance(WordsActivity.this)
					.getFilter(selectedFilter);
			filterItem.toString();
			if (currentWordView != null) {
				currentWordView.setFilter(filterItem,
						colorPicker.getColor());
				if (currentWord != null) {
					String text = currentWord.getText();
					if ((TextUtils.isEmpty(text) || WordStore.getInstance(
							WordsActivity.this).isDefaultText(text)) && WordStore
							.getInstance(WordsActivity.this).isDefaultText(currentText)) {
						wordEdit.setText(filterItem.getDefaultText());
					}
				}
			}
			if (currentWord != null) {
				currentWord.setFilterIndex(selectedFilter);
			}
		}
	};
	/**
	 * -1 until a filter is picked or loaded from an edited caption.
	 */
	int selectedFilter = -1;

	/**
	 * Runs when the video is ready: it rewinds, stores the size and duration, sets the maximum of
	 * both bars, and lays out the preview.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			videoView.seekTo(0);
			videoHeight = mp.getVideoHeight();
			videoWidth = mp.getVideoWidth();
			videoDuration = mp.getDuration();
			// 底部播放控制seekBar 初始化
			playSeekBar.setMax(videoDuration);
			rangeSeekBar.setMaxRange(videoDuration);
			currentPosText.setText(TimeFormat.formatTime(0));
			// 初始化播放区域
			updatePreviewLayout();
			durationText.setText(TimeFormat.formatTime(videoDuration));
			rangeSeekBar.setListener(rangeListener);

			// The reset comes after the listener is attached, so the range bar starts from its
			// initial state with callbacks in place.
			rangeSeekBar.reset();

			videoView.setOnCompletionListener(completionListener);
			// The video item is handed to the range bar after a 2000 ms delay.
			rangeSeekBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					rangeSeekBar.setVideoItem(videoItem);

				}
			}, 2000);
		}
	};
	/**
	 * At the end of the video, playback stops, rewinds to 0 and removes all caption views.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stopPlayback();
			seekTo(0);

			removeAllWordViews();
		}
	};
	private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			mp.pause();
		}
	};
	/**
	 * dragSide holds which part of the range bar is being dragged: 0 is none, 1 seeks to the range
	 * start, 2 to the range end and 3 to the current value. vp remembers whether the video was
	 * playing when the touch began.
	 */
	private SuperRangeSeekBar.SeekBarListener rangeListener = new SuperRangeSeekBar.SeekBarListener() {
		private int dragSide;
		boolean vp = false;

		@Override
		public boolean onTouchStart(int s) {
			boolean touched = false;
			// 这里禁止触屏
			rangeSeekBar.setInteractive(false);
			playSeekBar.clearRanges();
			dragSide = s;

			// Only a real drag target pauses playback and reports the touch as handled.
			if (dragSide != 0) {
				// 暂停选取
				vp = videoView.isPlaying();
				if (vp) {
					videoView.pause();
				}
				touched = true;
			}
			return touched;

		}

		@Override
		public void onRangeChanged(long minValue, long maxValue, long currentValue) {
			Log.e("rangeSeekBarValuesChanged", minValue + "/////" + maxValue
					+ "...." + currentValue);
			rangeStart = (int) minValue;

			String rangeValue = TimeFormat.formatTime(minValue) + "-"
					+ TimeFormat.formatTime(maxValue) + "/"
					+ TimeFormat.formatTime(maxValue - minValue);
			timeText.setText(rangeValue);
			if (wordMode) {
				playButton.setVisibility(View.INVISIBLE);
			}
			// When the range is not valid, sides 1 and 2 fall back to seeking to the current
			// value.
			switch (dragSide) {
			case 1:
				if (rangeSeekBar.isRangeValid()) {
					seekTo((int) minValue);
				} else {
					seekTo((int) currentValue);
				}
				break;
			case 2:
				if (rangeSeekBar.isRangeValid()) {
					seekTo((int) maxValue);
				} else {
					seekTo((int) currentValue);
				}
				break;
			case 3:
				seekTo((int) currentValue);

				break;
			default:
				break;
			}
			if (wordMode) {
				playButton.postDelayed(new Runnable() {

					@Override
					public void run() {
						playButton.setVisibility(View.INVISIBLE);

					}
				}, 50);
			}
			// Resetting to 0 stops later onPositionChanged calls from seeking until the next touch
			// sets a side.
			dragSide = 0;
			if (vp) {
				videoView.postDelayed(new Runnable() {

					@Override
					public void run() {
					}
				}, 200);
			}
		}

		@Override
		public void onScrolled() {
		}

		// While a side is being dragged, the video follows the thumb live and the position text
		// updates.
		@Override
		public void onPositionChanged(long currentValue) {
			Log.e("rangeSeekBarValuesChanging", (""
					+ currentValue + "/////"));
			switch (dragSide) {
			case 1:
			case 2:
			case 3:
				seekTo((int) currentValue);
				updateTimeText();
				break;

			default:
				break;
			}
		};
	};
	boolean keyboardShown = true;
	private int editingIndex = -1;// 当前编辑的字幕位置
	private int editingId = 0;// 当前编辑字幕的 id
	private WordInfo currentWord = null;// 当前编辑的字幕数据
	/**
	 * onEditItem sets up a full edit session for the tapped caption: range bar, filter strip,
	 * colour, text box, overlay view, font and keyboard.
	 */
	private WordListAdapter.WordListListener adapterListener = new WordListAdapter.WordListListener() {
		@Override
		public void onEditItem(int position, WordInfo item) {
			wordsContainer.removeAllViews();
			currentWord = new WordInfo(item);
			rangeSeekBar.setEndPosition(currentWord.getEnd());
			rangeSeekBar.setStartPosition(currentWord.getStart());
			rangeStart = (int) currentWord.getStart();
			selectedFilter = item.getFilterIndex();
			colorPicker.setColor(item.getColor());
			playButton.setVisibility(View.INVISIBLE);

			// The strip is rebuilt each time: entry -1 is posted first, then entries 0 to 16 are
			// posted from a background task onto the UI thread in order, and the saved filter is
			// selected 100 ms later.
			wordFilters
					.setItemLayoutId(R.layout.word_filter_list_item);
			wordFilters.clearItems();
			if (wordFilters != null) {
				wordFilters.post(new Runnable() {

					@Override
					public void run() {
						wordFilters.addItem(-1,
								-1);

					}
				});

			}
			BackgroundTask.execute(new Runnable() {

				@Override
				public void run() {
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(0,
										R.drawable.word_filter_0);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(1,
										R.drawable.word_filter_1);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(2,
										R.drawable.word_filter_2);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(3,
										R.drawable.word_filter_3);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(4,
										R.drawable.word_filter_4);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(5,
										R.drawable.word_filter_5);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(6,
										R.drawable.word_filter_6);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(7,
										R.drawable.word_filter_7);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(8,
										R.drawable.word_filter_8);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(9,
										R.drawable.word_filter_9);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(10,
										R.drawable.word_filter_10);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(11,
										R.drawable.word_filter_11);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(12,
										R.drawable.word_filter_12);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(13,
										R.drawable.word_filter_13);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(14,
										R.drawable.word_filter_14);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(15,
										R.drawable.word_filter_15);
							}
						});
					}
					if (wordFilters != null) {
						wordFilters.post(new Runnable() {

							@Override
							public void run() {
								wordFilters.addItem(16,
										R.drawable.word_filter_16);
							}
						});
					}

					wordFilters.postDelayed(new Runnable() {
						@Override
						public void run() {
							wordFilters.selectItem(selectedFilter);
						}
					}, 100);
				}
			});

			// Word mode starts before playback is paused, so pausePlayback's resetPlayButton
			// leaves the play button alone.
			wordMode = true;

			showPauseState();
			showBottomPanel();
			setListBackground(true);
			playControlLayout.setVisibility(View.GONE);

			pausePlayback();

			editingId = currentWord.getId();
			editingIndex = position;
			rangeSeekBar.setInteractive(true);
			wordEdit.setText(currentWord.getText());
			rangeSeekBar.setEndPosition(currentWord.getEnd());
			rangeSeekBar.setStartPosition(currentWord.getStart());
			rangeSeekBar.reset();
			rangeSeekBar.setPlayPosition(currentWord.getStart());

			rangeSeekBar.postInvalidateDelayed(100);
			String rangeValue = TimeFormat.formatTime(rangeSeekBar
					.getStartPosition())
					+ "-"
					+ TimeFormat.formatTime(rangeSeekBar
							.getEndPosition())
					+ "/"
					+ TimeFormat.formatTime(rangeSeekBar.getEndPosition()
							- rangeSeekBar.getStartPosition());
			timeText.setText(rangeValue);

			// The view already shown for this caption id is reused; otherwise a new one is built
			// and added after 100 ms, once the container has its final size.
			currentWordView = (WordTextView) wordsContainer.findViewById(currentWord.getId());
			if (currentWordView == null) {
				Log.d("newtextview", "新加字幕。。。。。。。。。。。" + currentWord.toString());
				currentWordView = createWordView(currentWord);
				wordsContainer.postDelayed(new Runnable() {

					@Override
					public void run() {
						wordsContainer.addView(currentWordView);
					}
				}, 100);

			} else {
				currentWordView.setVisibility(View.VISIBLE);
				Log.d("字幕。。。此时界面上已存在该之母。，正播放。暂停中。。。。。。tv!=null",
						(currentWordView == null) + "");
			}
			// The caption's own font path wins; otherwise the font picker's current choice is
			// applied.
			currentWordView.setEditable(true);// 可编辑状态
			if (!TextUtils.isEmpty(currentWord.getFontPath())) {
				currentWordView.setFontPath(currentWord.getFontPath());
			} else {

				MusicExternal me = musicPicker.getSelected();
				if (me != null) {
					// id 100 表示默认字体
					if (me.id == 100) {
						currentWordView.useDefaultFont(true);
					} else if (!TextUtils.isEmpty(me.localp)) {
						currentWordView.setFontPath(me.localp);
					}
				}

			}
			// Both listeners push typed text onto the caption view and into currentText; the
			// watcher skips empty text for the view.
			wordEdit.setOnTextInputListener(new ExtEditText.OnTextInputListener() {
				@Override
				public void onTextInput(CharSequence text) {
					if (currentWordView != null) {
						currentWordView.setWordText(text.toString());
						currentText = text.toString();
					}
				}
			});
			wordEdit.addTextWatcher(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (!TextUtils.isEmpty(s) && currentWordView != null) {
						currentWordView.setWordText(s.toString());
					}
					currentText = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// The keyboard is forced open only for a caption that has no text yet.
			if (inputManager != null) {
				if (TextUtils.isEmpty(currentWord.getText())) {
					wordEdit.requestFocus();
					inputManager.showSoftInput(wordEdit,
							InputMethodManager.SHOW_FORCED);
				}
			}
		}

		// Removes the overlay view whose id equals the value passed in, then leaves edit mode and
		// closes the keyboard.
		@Override
		public void onItemRemoved(int index) {
			resetPlayButton();
			editingIndex = -1;
			View v = wordsContainer.findViewById(index);
			if (v != null) {
				wordsContainer.removeView(v);
			}
			resetEditState();

			hideKeyboard();

		}

		@Override
		public void onItemChanged(WordInfo item) {
			currentWord = item;
		}
	};

	private void showPauseState() {
		playButton.setImageResource(R.drawable.btn_pause);
		playButton.setVisibility(View.INVISIBLE);
		if (currentWordView != null) {
			currentWordView.setEditable(false);
		}
	}

	private void resetPlayButton() {

		if (!wordMode) {
			playButton.setImageResource(R.drawable.btn_play);
			playButton.setVisibility(View.INVISIBLE);
		}

	}

	protected final void updateTimeText() {
		currentPosText.setText(TimeFormat.formatTime(videoView
				.getCurrentPosition()));
	}

	/**
	 * The playback tick: while the video plays, it re-posts itself every 200 ms, so pausing or
	 * stopping ends the loop by not re-posting or by removing the pending message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler playHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case progressMessage:
				if (videoView.isPlaying()) {
					sendMessageDelayed(obtainMessage(progressMessage), 200);

					ArrayList<WordInfo> list = wordAdapter.getWords();
					for (int i = 0; i < list.size(); i++) {
						WordInfo item = list.get(i);
						int id = item.getId();
						WordTextView tv = (WordTextView) wordsContainer
								.findViewById(id);

						int time = videoView.getCurrentPosition();

						// Captions whose span covers the current time get a view. The entry
						// animation starts only within 10 ms of the start, e.g. at 5006 ms for a
						// start of 5000 ms but not at 5206 ms.
						if (item.getStart() <= time && time <= item.getEnd()) {
							if (tv == null) {
								tv = createWordView(item);
								wordsContainer.addView(tv);
							}

							if (Math.abs(item.getStart() - time) < 10) {
								if (tv != null) {
									tv.startAnimation(WordAnimations.getInstance()
											.loadAnimation(WordsActivity.this, item.getAnimationType()));
								}
							}

						} else {// 移除已经展示过的字幕
							// Views outside their span are removed and released, except the
							// caption being edited.
							if (tv != null && id != editingId) {
								wordsContainer.removeView(tv);

								tv.release();
							}
						}
					}
					if (videoView != null) {
						int position = videoView.getCurrentPosition();
						if (wordMode) {
							rangeSeekBar.setInteractive(true);
							rangeSeekBar.setPlayPosition(position);
						}
						if (playSeekBar != null) {
							playSeekBar.setProgress(position);
							updateTimeText();
						}
					}
					if (playButton.getVisibility() == View.VISIBLE) {
						playButton.setVisibility(View.INVISIBLE);
					}
					// In word mode, playback stops once it reaches the end of the edited range.
					if (wordMode) {
						rangeSeekBar.reset();
						rangeSeekBar.setInteractive(true);

						if (videoView.getCurrentPosition() >= rangeSeekBar
								.getEndPosition()) {
							stopPlayback();
						}
					}

					// While the add button is held, the pending span grows to the current
					// position, is drawn on the play bar, and its length is shown in the hint.
					if (touching && rangeStart != -1) {
						rangeEnd = videoView.getCurrentPosition();
						playSeekBar.updateLastRange(rangeStart, rangeEnd);
						String d = MediaUtils.formatDuration(rangeEnd - rangeStart);

						setHintText("<big>继续</big>按住，持续字幕" + d + "</big>");
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 设置 hint 文字
	 * 
	 * @param text
	 */
	final void setHintText(String text) {
		// The hint is HTML-formatted, so the big tags enlarge parts of the text.
		wordTimeText.setText(Html.fromHtml(text));
	}

	MixAudioSeekBar playSeekBar;
	private TextView durationText;

	/**
	 * A negative position plays from where the video stands without seeking; the first tick
	 * message starts the playHandler loop.
	 */
	public final void seekAndPlay(int pos) {
		if (pos >= 0) {
			videoView.seekTo(pos);
		}
		videoView.start();
		showPauseState();
		playStateButton.setImageResource(R.drawable.video_editor_record_pause);

		playHandler.sendEmptyMessage(progressMessage);
	}

	/**
	 * Removing the pending tick ends the playHandler loop and freezes caption views as they are.
	 */
	public final void pausePlayback() {
		videoView.pause();
		playStateButton.setImageResource(R.drawable.video_editor_record_play);

		playHandler.removeMessages(progressMessage);
		resetPlayButton();
	}

	/**
	 * Like pausePlayback, but in word mode it also locks the range bar and makes the caption
	 * editable again.
	 */
	public final void stopPlayback() {
		playHandler.removeMessages(progressMessage);
		playButton.setImageResource(R.drawable.btn_play);
		playStateButton.setImageResource(R.drawable.video_editor_record_play);
		if (wordMode) {
			playButton.setVisibility(View.INVISIBLE);
			rangeSeekBar.setInteractive(false);
			if (currentWordView != null) {
				currentWordView.setEditable(true);// 可编辑状态
			}
		} else {
			playButton.setVisibility(View.VISIBLE);
		}

		videoView.pause();
	}

	/**
	 * Builds a caption view from stored ratios: empty text falls back to the filter's default
	 * text, and a colour of -1 falls back to the filter's default colour.
	 */
	private WordTextView createWordView(WordInfo item) {

		// left top width height

		int leftMargin = (int) (item.getAnchor()[0] * wordsContainer.getWidth());
		int topMargin = (int) (item.getAnchor()[1] * wordsContainer.getHeight());

		WordTextView ttfView = new WordTextView(wordsContainer.getContext(),
				item.getScale(), TextUtils.isEmpty(item.getText()) ? WordStore.getInstance(
						this).getFilter(item.getFilterIndex()).getDefaultText() : item.getText(), WordStore.getInstance(
						this).getFilter(item.getFilterIndex()),
				item.getColor() == -1 ? WordStore.getInstance(this).getFilter(
						item.getFilterIndex()).getDefaultColor() : item.getColor(), item.getFontPath(), item.getAngle(),
				new Point(wordsContainer.getWidth(), wordsContainer
						.getHeight()), new Point(leftMargin, topMargin), item
						.getStyle());

		// The left and top ratios times the container size give the pixel origin, e.g. 0.25 of
		// 1080 is 270.
		Double leftm = wordsContainer.getWidth() * item.getLeftRatio();
		Double topm = wordsContainer.getHeight() * item.getTopRatio();
		int ivLeft = leftm.intValue();
		int ivTop = topm.intValue();
		ttfView.setId(item.getId());

		Log.e("init.item.setMargins", ivLeft + "..." + ivTop + "..."
				+ (ttfView.getWidth() + ivLeft) + "..."
				+ (ttfView.getHeight() + ivTop));
		ttfView.layout(ivLeft, ivTop,
				ttfView.getWidth() + ivLeft,
				ttfView.getHeight() + ivTop);

		return ttfView;
	}

	/**
	 * Releases every caption view except the one being edited, then clears the container, which
	 * detaches that edited view as well.
	 */
	final void removeAllWordViews() {
		ArrayList<WordInfo> list = wordAdapter.getWords();
		for (int i = 0; i < list.size(); i++) {
			WordInfo item = list.get(i);
			int id = item.getId();
			WordTextView tv = (WordTextView) wordsContainer
					.findViewById(id);
			if (tv != null) {
				if (id != editingId) {
					wordsContainer.removeView(tv);
					tv.release();
				}
			}
		}
		wordsContainer.removeAllViews();
	}

	/**
	 * The seek runs after 50 ms; the range bar in word mode, the play bar and the position text
	 * are then synced to the reported position.
	 */
	public final void seekTo(final int pos) {

		videoView.postDelayed(new Runnable() {

			@Override
			public void run() {
				videoView.seekTo(pos);
				if (videoView != null) {
					int position = videoView.getCurrentPosition();
					if (wordMode) {
						rangeSeekBar.setInteractive(true);
						rangeSeekBar.setPlayPosition(position);
					}
					if (playSeekBar != null) {
						playSeekBar.setProgress(position);
						updateTimeText();
					}
				}
			}
		}, 50);
	}

}
