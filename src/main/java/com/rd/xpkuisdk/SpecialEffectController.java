/*
 * Runs the special-effect editing screen: it places timed, animated text stickers over a video and
 * keeps each sticker's time range in step with a thumbnail timeline and the player. The working
 * list `words` is filled from TimelineStore by showPreview and is written back only by saveWords.
 * Player callbacks scroll the timeline and refresh the overlay views. Timeline touches and scrolls
 * move the player and refresh the same views. The thumbnail line's drag callbacks change word
 * ranges directly. Style data loads on a background thread into the style grid. showPreview must
 * run first, since it sets `inPreview`, the screen size and the player listener; closeEditor or
 * onBackPressed undo that.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.lib.storage.AppInfo;
import com.rd.net.JsonResponse;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpkuisdk.adapter.StyleAdapter;
import com.rd.xpkuisdk.manager.DataRegistry;
import com.rd.xpkuisdk.manager.LayoutRegistry;
import com.rd.xpkuisdk.model.FilterInfo;
import com.rd.xpkuisdk.model.IntRange;
import com.rd.xpkuisdk.model.StyleInfo;
import com.rd.xpkuisdk.model.TimedPicture;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.render.RenderCallback;
import com.rd.xpkuisdk.render.WordEffectRenderer;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.xpkuisdk.ui.PopupHelper;
import com.rd.xpkuisdk.ui.ProgressListener;
import com.rd.xpkuisdk.ui.SizePicker;
import com.rd.xpkuisdk.ui.SubInfo;
import com.rd.xpkuisdk.ui.TextStickerView;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.ui.TimeLine;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.EditorState;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.PreviewSizer;
import com.rd.xpkuisdk.util.StoragePaths;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollChangeListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;
import com.rd.xpkuisdk.videoeditor.widgets.TouchListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpecialEffectController {
    /**
     * Working list of effect words while the editor is open. Each entry's getId is also the view
     * id of its overlay sticker and the id of its thumbnail segment, and the lookups below match
     * on that id.
     */
    ArrayList<WordInfo> words = new ArrayList<WordInfo>();
    TimelineHorizontalScrollView timeline;
    ThumbNailLine thumbLine;
    /**
     * Overlay sticker of the word being edited, or null. Paths that drop it call release() before
     * nulling it.
     */
    TextStickerView currentWordView;
    View loadingView;
    /**
     * Word being created or edited, built as a separate WordInfo (new WordInfo(...)) or freshly
     * made. Its changes reach `words` only through commitCurrentWord.
     */
    private WordInfo currentWord;
    private ImageLoader imageLoader;
    /**
     * Video length in milliseconds, set in onReady from the editor. seekTo divides by it, so seeks
     * before onReady have no valid scale.
     */
    private int videoDuration;
    EditorListener editorListener;
    /**
     * Overlay size in pixels, read from overlayContainer in showPreview. Word geometry is stored
     * as fractions of this size; createWordView multiplies by it and commitCurrentWord divides by
     * it.
     */
    private int screenWidth = 1024;
    private int screenHeight = 1024;
    /**
     * Handler for the add button. It refuses while busy. Otherwise it stores the current sticker's
     * state and hides the style panel, and if a word was being created it also drops that word's
     * overlay and resumes from the word's start.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (busy) {
                DialogUtil.showToast(context, "", context.getString(R.string.transcoding_in_progress), 0);
            } else {
                commitCurrentWord();
                hideStylePanel();
                if (editing) {
                    if (currentWordView != null) {
                        overlayContainer.removeView(currentWordView);
                        currentWordView.release();
                        currentWordView = null;
                    }
                    // Passes the clip start to player.setVolume, the same call this class makes
                    // elsewhere with timeline positions. currentWord is still set here because
                    // commitCurrentWord does not clear it.
                    player.setVolume((int) currentWord.getClipStart());
                    startPlayback();
                    // Sets the button text back to "complete", so the next main click takes the
                    // applyCurrentWord branch of mainClickListener.
                    confirmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_complete, 0, 0);
                    confirmButton.setText(R.string.txt_complete);

                }
            }

        }
    };
    /**
     * True from showPreview until closeEditor or a back press outside the editor; most listeners
     * do nothing while it is false.
     */
    private boolean inPreview = false;
    /**
     * True while a newly created word's end follows playback; seekTo, onProgress and onComplete
     * check it.
     */
    private boolean editing = false;
    private View rootView, animatedView, stylePanel, addButton;
    private FrameLayout overlayContainer;
    private EditorController player;
    private Context context;
    private ImageView playButton;
    private Button deleteButton;
    /**
     * Main confirm button. Its action depends on the button text that updateButtons, showPreview
     * and the cancel handler set: "create" starts a new word at the cursor, "complete" finishes
     * the word being created, and any other text edits the word under the cursor.
     */
    private View.OnClickListener mainClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Playback is paused and any selected sticker is dropped before a new action, so only
            // one sticker is ever being edited.
            if (player != null && player.isPlaying()) {
                pausePlayback();
            }

            if (currentWordView != null) {
                thumbLine.clearSelection();
                currentWordView.release();
                currentWordView = null;
            }

            // With no styles loaded, nothing can be created yet. Styles are loaded in the
            // background; when the network type is 0 a warning shows first, but loading still runs
            // so the local styles appear.
            if (styleAdapter.getCount() == 0) {
                if (AppInfo.getNetworkType(v.getContext()) == 0) {
                    ExitHelper.showToast(v.getContext(), R.string.tip_special_network);
                }
                loadStyles();
            } else {
                String text = confirmButton.getText().toString();
                if (text.equals(context.getString(R.string.txt_create))) {
                    editing = true;
                    // Usable range example: videoDuration 20000, trimStart 1000, trimEnd 2000
                    // gives validDuration 17000, so words may start between 1000 and 18000.
                    int curTime = timeline.getTimelinePosition(), startTime = TimelineStore.getInstance()
                            .getTrimStart(),
                            endTime = TimelineStore.getInstance().getTrimEnd(),
                            validDuration = videoDuration - endTime - startTime;
                    if (curTime < startTime) {
                        ExitHelper.showToast(context, "主题片头无法添加特效!");
                    } else if (curTime > validDuration + startTime) {
                        ExitHelper.showToast(context, "主题片尾无法添加特效!");
                    } else {
                        // A word needs room before the end: the margin is min(validDuration/20,
                        // 500). With validDuration 17000 the margin is min(850, 500) = 500, so a
                        // start after 17500 is rejected.
                        if (curTime > (validDuration + startTime - Math.min(validDuration / 20, 500))) {
                            ExitHelper.showToast(context, "时间区域太短无法添加特效!");
                        } else {
                            PreviewSizer.reset();
                            // The new word starts 10 ms long, clamped to the usable end. While
                            // `editing` is true, seekTo moves its end along with playback.
                            int endTime2 = Math.min(curTime + 10, validDuration + startTime);
                            currentWord = new WordInfo();
                            currentWord.setClipStart(curTime);
                            currentWord.setClipEnd(endTime2);
                            currentWord.setId(ExitHelper.nextId());

                            // The segment is added before editing starts, so commitCurrentWord and
                            // applyCurrentWord can read and set its range by the word's id.
                            thumbLine.addSegment(curTime, endTime2, "", currentWord.getId());

                            int index = styleAdapter.selectedIndex();
                            StyleInfo styleInfo = styleAdapter.getStyle(index);

                            // A downloaded style is assigned at once and the sticker is shown.
                            // Otherwise the panel opens without a sticker, and styleReceiver shows
                            // it once a position broadcast arrives.
                            if (styleInfo.isDownloaded) {
                                currentWord.setStyleId(styleInfo.pid);
                                startEditing(true);
                            } else {
                                startEditing(false);
                            }

                            // Selecting the style runs 100 ms later, the same delay showWordView
                            // uses before adding a new overlay view.
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    selectStyle(styleAdapter.selectedIndex());
                                }
                            }, 100);
                        }
                    }
                } else if (text.equals(context.getString(R.string.txt_complete))) {
                    applyCurrentWord();
                } else {

                    // Edit branch. If no word is under the cursor, whatever currentWord already
                    // holds is edited; when that is null nothing happens.
                    editing = false;

                    int curTime = timeline.getTimelinePosition();
                    WordInfo wordInfo = selectWordAt(curTime);
                    if (wordInfo != null)
                        currentWord = new WordInfo(wordInfo);

                    if (currentWord != null) {
                        selectStyle(styleAdapter.indexOfStyle(currentWord.getStyleCode()));
                        startEditing(true);
                    }
                }
            }
        }

    };

    /**
     * 保存特效数据
     */
    public void saveWords() {
        // Only acts while the editor is open. The current sticker is stored and closeEditor
        // finishes any word in creation before the lists are compared.
        if (inPreview) {
            commitCurrentWord();
            closeEditor();

            ArrayList<WordInfo> subtitles = TimelineStore.getInstance().getExtraWords();
            // The store is written unless both lists have the same size and every word has an
            // equal entry in the stored list. Example: 3 words against 2 stored always writes. Two
            // empty lists also write, because the flag starts true and the loop never runs.
            boolean needToUpdate = false;
            if (subtitles != null) {
                if (words.size() == subtitles.size()) {
                    needToUpdate = true;
                    // A labelled continue moves to the next word as soon as a match is found; a
                    // word with no match sets the flag and stops the scan.
                    outer:
                    for (WordInfo word : words) {
                        for (WordInfo subtitle : subtitles) {
                            if (subtitle.equals(word)) {
                                needToUpdate = false;
                                continue outer;
                            }
                        }
                        needToUpdate = true;
                        break;
                    }
                } else {
                    needToUpdate = true;
                }
            } else {
                needToUpdate = true;
            }

            if (needToUpdate)
                TimelineStore.getInstance().setExtraWords(words);
        }
    }

    /**
     * Tears down the editor: it finishes any word in creation, rewinds the display to 0, clears
     * overlays and segments, slides the root view out and detaches from the player.
     */
    void closeEditor() {
        if (editing) {
            applyCurrentWord();
        }

        // A sticker whose id is not in `words` was never committed, so its thumbnail segment is
        // removed to avoid leaving an orphan.
        if (currentWordView != null) {
            int layerId = currentWordView.getId();
            if (findWordById(layerId) == null)
                thumbLine.removeSegment(layerId);
        }

        showTime(0);

        scrollTimelineTo(0);
        thumbLine.clearSelection();
        overlayContainer.removeAllViews();
        rootView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.activity_slide_out_down));
        rootView.setVisibility(View.GONE);
        thumbLine.clearAll();

        inPreview = false;

        // The adapter may still be null if showPreview never ran.
        if (styleAdapter != null)
            styleAdapter.release();

        // Removing the listener stops later player events from scrolling a hidden timeline.
        player.removeListener(playerListener);
        thumbLine.clearSegments();

    }

    /**
     * Player callbacks. onReady sizes the timeline from the video, onProgress keeps the timeline
     * and overlays in step and ends creation at the selected segment's end, and onComplete moves
     * everything to the end.
     */
    private EditorController.StateListener playerListener = new EditorController.StateListener() {

        @Override
        public void onReady() {
            if (player != null)
                player.play();
            // Example of the layout math below: screenMid 540 and a play button 100 px wide put
            // the marker at 440. With thumbPaddings[0] 3000 and touch slop 20, the strip is 3040
            // wide with margins 420 and 520, and the container is 3980 wide.
            EnhanceVideoEditor editor = player.getEditor();
            videoDuration = editor.getDuration();
            int screenMid = AppInfo.getDisplayMetrics().widthPixels / 2;
            timeline.setMarkerPosition(screenMid - playButton.getWidth());
            int[] thumbPaddings = thumbLine.bindVideoEditor(editor,
                    timeline.getMarkerPosition());
            timeline.setScale(thumbPaddings[0]);
            timeline.setContentWidth(editor.getDuration());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    thumbPaddings[0] + thumbLine.getTouchSlop() * 2,
                    thumbPaddings[1]);
            layoutParams.setMargins(timeline.getMarkerPosition()
                    - thumbLine.getTouchSlop(), 0,
                    screenMid - thumbLine.getTouchSlop(), 0);
            thumbLine.setLayoutParams(layoutParams);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                    layoutParams.width + layoutParams.leftMargin
                            + layoutParams.rightMargin, layoutParams.height);
            frameLayoutParams.setMargins(0, 0, 0, 0);
            thumbContainer.setLayoutParams(frameLayoutParams);
            // The viewport spans from the screen centre plus the marker offset, so thumbnails near
            // the marker at both edges are drawn.
            thumbLine.setViewportWidth(screenMid + timeline.getMarkerPosition());
            // After 150 ms the loading view is hidden, segments are rebuilt from `words`, the
            // display seeks to 0, and the slider hint popup shows if EditorState reports it.
            loadingView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                    ArrayList<SubInfo> segments = new ArrayList<SubInfo>();
                    for (int i = 0, size = words.size(); i < size; i++) {
                        segments.add(new SubInfo(words.get(i)));
                    }
                    thumbLine.setSegments(segments);
                    seekTo(0);
                    selectWordAt(0);
                    thumbLine.updateViewport(timeline.getScrollX());
                    if (EditorState.isHintShown()) {
                        PopupHelper.showAt(thumbLine, 120, thumbLine.getTouchSlop(),
                                new PopupHelper.OnPopupClickListener() {
                                    @Override
                                    public void onClick() {
                                        EditorState.dismissHint();
                                    }
                                }, R.string.tip_special_slider);
                    }

                }
            }, 150);
        }

        // Each playback tick moves the timeline and refreshes overlays through seekTo.
        @Override
        public void onProgress(int time) {
            seekTo(time);
            if (editing) {//正在创建特效时,播放到所选片段结尾应立即结束创建
                int start = thumbLine.getSelectedLeft();
                if (-1 != start) {
                    // Creation ends once playback reaches the end that snapTimeToSegmentEnd gives
                    // for the selected segment's left edge; getSelectedLeft returns -1 when
                    // nothing is selected.
                    int snapPos = thumbLine.snapTimeToSegmentEnd(start);
                    if (time >= snapPos)
                        applyCurrentWord();
                }

            }

        }

        @Override
        public void onComplete() {
            // The timeline scrolls to the full track width so the marker sits at the end.
            showTime(videoDuration);
            scrollTimelineTo((int) thumbLine.getTrackWidth());
            playButton.setImageResource(R.drawable.btn_play);

            if (editing) {
                applyCurrentWord();
            }
        }

    };
    /**
     * Play button. While a word is being created it finishes that word; otherwise it toggles
     * between startPlayback and pausePlayback.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (editing) {
                applyCurrentWord();
            } else {
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    // Within 300 ms of the end, setVolume(0) runs before playback starts. Example:
                    // position 9800 of 10000 gives a difference of 200, which is below 300.
                    if (Math.abs(player.getPosition() - player.getDuration()) < 300) {
                        player.setVolume(0);
                    }
                    startPlayback();
                }
            }
            thumbLine.clearSelection();
        }
    };

    /**
     * Touch callbacks on the timeline. Each runs the same refresh at the timeline position:
     * player.setVolume, removal of out-of-range overlays, frame update, time label and buttons.
     */
    private TouchListener timelineListener = new TouchListener() {
        @Override
        public void onMove() {
            if (isPreviewing()) {
                int millis = timeline.getTimelinePosition();
                player.setVolume(millis);
                removeStaleViews(millis);
                updateWordViews(millis);
                showTime(millis);
                selectWordAt(millis);
            }
        }

        @Override
        public void onDown() {
            if (isPreviewing()) {
                // Touching the timeline while creating a word finishes the word instead of
                // seeking.
                if (editing) {
                    applyCurrentWord();
                } else {
                    player.prepare();
                    int millis = timeline.getTimelinePosition();
                    player.setVolume(millis);
                    removeStaleViews(millis);
                    updateWordViews(millis);
                    showTime(millis);
                    selectWordAt(millis);
                }
            }
        }

        @Override
        public void onUp() {
            if (isPreviewing()) {
                timeline.clearTouching();
                int millis = timeline.getTimelinePosition();
                removeStaleViews(millis);
                updateWordViews(millis);
                showTime(millis);
                selectWordAt(millis);
            }
        }

    };
    /**
     * Scroll callbacks keep the thumbnail viewport in step. When isSeeking is true, only the
     * viewport and button state update, and the player and overlays are left alone.
     */
    private ScrollChangeListener scrollListener = new ScrollChangeListener() {
        @Override
        public void onScrolled(int position, boolean isSeeking) {
            if (isPreviewing()) {
                thumbLine.updateViewport(timeline.getScrollX());
                int millis = timeline.getTimelinePosition();
                if (!isSeeking) {
                    if (player != null)
                        player.setVolume(millis);
                    removeStaleViews(millis);
                    updateWordViews(millis);
                    showTime(millis);
                }
                selectWordAt(millis);
            }
        }

        @Override
        public void onTouchDown(int position, boolean isSeeking) {
            if (isPreviewing()) {
                int millis = timeline.getTimelinePosition();
                thumbLine.updateViewport(timeline.getScrollX());
                if (!isSeeking) {
                    if (player != null) {
                        player.prepare();
                        player.setVolume(millis);
                    }
                    removeStaleViews(millis);
                    showTime(millis);
                }
                selectWordAt(millis);
            }
        }

        @Override
        public void onScrollSettled(int position, boolean isSeeking) {
            if (isPreviewing()) {
                int millis = timeline.getTimelinePosition();
                thumbLine.updateViewport(timeline.getScrollX());
                if (player != null)
                    player.setVolume(millis);
                removeStaleViews(millis);
                updateWordViews(millis);
                showTime(millis);
                selectWordAt(millis);
            }
        }
    };
    private boolean busy = false;
    /**
     * Grid taps go through selectStyle, which either applies a downloaded style or starts its
     * download.
     */
    private AdapterView.OnItemClickListener styleItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            selectStyle(pos);
        }
    };

    /**
     * Reacts to a broadcast that carries a "position" extra. It acts only when the extra is
     * present and the style panel is open; it then assigns that style, shows the sticker and
     * selects the style.
     */
    public BroadcastReceiver styleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("position", -1);
            if (-1 != position && stylePanel.getVisibility() == View.VISIBLE) {
                currentWord.setStyleId(styleAdapter.getStyle(position).pid);
                showWordView();
                selectStyle(position);
            }
        }
    };

    /**
     * Binds the views and wires the listeners. Listener fields declared further down the class are
     * already set here, because Java runs all field initializers before the constructor body.
     */
    public SpecialEffectController(View rootView, EditorController player,
                                   FrameLayout overlayContainer, EditorListener editorListener) {
        this.player = player;
        this.rootView = rootView;
        this.editorListener = editorListener;
        // Style images are cached as PNG under the style path, with 10% of memory given to the
        // memory cache.
        ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(rootView.getContext(), StoragePaths.getStylePath());
        cacheConfig.compressFormat = Bitmap.CompressFormat.PNG;
        cacheConfig.setMemCacheSizePercent(0.1f);
        imageLoader = new ImageLoader(rootView.getContext(), 252, 222);
        imageLoader.addImageCache(rootView.getContext(), cacheConfig);
        this.overlayContainer = overlayContainer;
        context = rootView.getContext();
        stylePanel = rootView.findViewById(R.id.stylePanel);
        confirmButton = (Button) rootView.findViewById(R.id.btnComplete);
        confirmButton.setOnClickListener(mainClickListener);
        playButton = (ImageView) rootView.findViewById(R.id.btnPlay);
        animatedView = rootView.findViewById(R.id.layoutTimeline);
        radioEffects = (RadioButton) rootView.findViewById(R.id.rbEffects);
        radioSizes = (RadioButton) rootView.findViewById(R.id.rbSizes);
        radioStyles = (RadioButton) rootView.findViewById(R.id.rbStyleTab);
        styleGrid = (GridView) rootView.findViewById(R.id.gridStyles);
        timeline = (TimelineHorizontalScrollView) rootView.findViewById(R.id.scrollThumbs);
        timeline.enableScale();
        thumbContainer = (LinearLayout) rootView.findViewById(R.id.layoutThumbs);
        thumbLine = (ThumbNailLine) rootView.findViewById(R.id.thumbLine);
        timeline.addScrollListener(scrollListener);
        timeline.setTouchListener(timelineListener);
        styleGrid.setOnItemClickListener(styleItemClickListener);
        thumbLine.setEditListener(thumbListener);
        loadingView = rootView.findViewById(R.id.loadingView);
        addButton = rootView.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(cancelClickListener);
        deleteButton = (Button) rootView.findViewById(R.id.layoutDelete);
        deleteButton.setOnClickListener(deleteWordListener);
        sizePicker = (SizePicker) rootView.findViewById(R.id.sizePicker);
        timeRuler = (TimeLine) rootView.findViewById(R.id.timeLine);
        sizeContainer = (LinearLayout) rootView.findViewById(R.id.layoutSizeLine);
        timeRuler.addScrollListener(timeLineListener);
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.rgTheme);
        radioGroup.setOnCheckedChangeListener(radioCheckListener);
        timeText = (TextView) rootView.findViewById(R.id.txt_time);

    }

    /**
     * Delete button. It removes the word under the timeline cursor, both its overlay view and its
     * list entry and segment; currentWord is cleared whatever happens.
     */
    private View.OnClickListener deleteWordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentWord = findWordAt(timeline.getTimelinePosition());
            if (currentWord != null) {
                View deleted = overlayContainer.findViewById(currentWord.getId());
                if (deleted != null) {
                    overlayContainer.removeView(deleted);
                    ((TextStickerView) deleted).release();
                }
                deleteWord(currentWord.getId());
            }
            currentWord = null;
        }
    };

    /**
     * Forwards resume to the style adapter, if one exists.
     */
    public final void resume() {
        resumeAdapter();
    }

    private void resumeAdapter() {
        if (styleAdapter != null) {
            styleAdapter.resume();
        }
    }

    /**
     * Pauses the style adapter; it is null until showPreview creates it.
     */
    public final void pauseAdapter() {
        if (styleAdapter != null) {
            styleAdapter.pause();
        }
    }

    /**
     * Empties the working list and all thumbnail segments, but leaves the stored words in
     * TimelineStore as they are.
     */
    public final void clearWords() {
        if (words != null) {
            words.clear();
        }
        thumbLine.clearAll();
    }

    private void showTime(int time) {
        timeText.setText(TimeFormat.format(time));
    }

    /**
     * Callbacks from the thumbnail line when a segment is selected or its edges are dragged.
     * Dragged ranges are written straight into the matching `words` entry, not only into
     * currentWord.
     */
    private ProgressListener thumbListener = new ProgressListener() {
        @Override
        public void onFinish() {

        }

        @Override
        public void onStateChange(boolean selected, int id) {
            if (player != null) {
                player.prepare();
            }
            // While the edit tip is showing, a selection only shows a popup centred over the
            // segment's pixel range, e.g. [100, 300] puts it at 200. No word is selected in that
            // case.
            if (EditorState.isTipShowing()) {
                int[] thumbRange = thumbLine.getPixelRange(id);

                if (thumbRange != null) {
                    PopupHelper.showAt(thumbLine, 120, (thumbRange[1] + thumbRange[0]) / 2, new PopupHelper.OnPopupClickListener() {
                        @Override
                        public void onClick() {
                            EditorState.dismissTip();
                        }
                    }, R.string.tip_special_edit);
                }
            } else {
                // Selecting a segment rebuilds currentWord from the list entry and updates the
                // buttons. The sticker is rebuilt only when the segment became selected.
                int index = indexOfWord(id);
                if (index >= 0) {
                    WordInfo wordInfo = words.get(index);
                    currentWord = new WordInfo(wordInfo);
                    updateButtons(currentWord);
                    if (selected) {
                        overlayContainer.removeAllViews();

                        if (currentWordView != null) {
                            currentWordView.release();
                            currentWordView = null;
                        }

                        showWordView();
                    }
                }
            }
        }

        @Override
        public void onProgress(int id, int start, int end) {
            if (player != null) {
                player.prepare();
            }
            if (currentWord != null) {
                currentWord.setClipStart(start);
                currentWord.setClipEnd(end);
            }
            long duration = 0;
            int index = indexOfWord(id);
            if (index >= 0) {
                WordInfo word = words.get(index);
                if (word != null && id == word.getId()) {
                    word.setClipStart(start);
                    word.setClipEnd(end);
                    words.set(index, word);
                    if (word != null) {
                        duration = word.getClipStart()
                                + (word.getClipEnd() - word.getClipStart()) / 2;
                        updateWordViews((int) duration);
                        removeStaleViews((int) duration);
                    }
                }
            }
            // Buttons are then recomputed at the player position, not at the midpoint.
            selectWordAt(player.getPosition());
        }

        @Override
        public void onSecondaryProgress(int id, int start, int end) {
            if (player != null) {
                player.prepare();
            }
            if (currentWord != null) {
                currentWord.setClipStart(start);
                currentWord.setClipEnd(end);
            }

            if (currentWordView != null) {
                overlayContainer.removeView(currentWordView);
                currentWordView.release();
                currentWordView = null;
            }

            int index = indexOfWord(id);
            if (index >= 0) {
                WordInfo word = words.get(index);
                if (word != null && id == word.getId()) {
                    word.setClipStart(start);
                    word.setClipEnd(end);
                    words.set(index, word);
                    currentWord = new WordInfo(word);
                    int fr = 0;
                    if (word != null) {
                        fr = (int) (word.getClipStart() + (word.getClipEnd() - word
                                .getClipStart()) / 2);
                        updateWordViews(fr);
                        removeStaleViews(fr);
                    }
                }
            }
            selectWordAt(player.getPosition());
        }
    };

    /**
     * Sets the confirm button to "edit" with delete shown when a word is under the cursor,
     * otherwise to "create" with delete hidden. It does nothing while a word is being created, so
     * the "complete" label stays. mainClickListener branches on this text.
     */
    private void updateButtons(WordInfo specialWordInfo) {
        if (!editing) {
            if (specialWordInfo != null) {
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_edit, 0, 0);
                deleteButton.setVisibility(View.VISIBLE);
                confirmButton.setText(R.string.txt_edit);
            } else {
                confirmButton.setText(R.string.txt_create);
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_add, 0, 0);
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Overlay views whose id equals this value are kept by updateWordViews and removeStaleViews
     * even when out of range; deleteWord and commitCurrentWord reset it to 0.
     */
    private int selectedId = 0;

    /**
     * Finds the word at a time and updates the buttons to match; callers use the return value only
     * sometimes.
     */
    final WordInfo selectWordAt(int wordPosition) {
        WordInfo word = findWordAt(wordPosition);
        updateButtons(word);
        return word;
    }

    /**
     * Finishes the word being created: it pauses, sets the end to the player position, commits,
     * and moves playback just past the end.
     */
    private void applyCurrentWord() {
        if (currentWord != null) {
            editing = false;
            pausePlayback();
            // commitCurrentWord then replaces start and end with the segment's range when the
            // thumbnail line has one. While editing, seekTo keeps that segment's end at the
            // playback time.
            currentWord.setClipEnd(player.getPosition());
            commitCurrentWord();
            int end = (int) currentWord.getClipEnd();
            thumbLine.setSegmentRange(currentWord.getId(), (int) currentWord.getClipStart(), end);
            // A sticker whose id made it into `words` gets its segment labelled with the text;
            // otherwise its segment is removed.
            if (currentWordView != null) {
                if (findWordById(currentWordView.getId()) != null) {
                    thumbLine.setSegmentLabel(currentWord.getId(), currentWord.getText());
                } else {
                    thumbLine.removeSegment(currentWordView.getId());
                    thumbLine.clearSelection();
                }
                currentWordView.release();
                currentWordView = null;
            }
            // The resume point is 100 ms past the end, clamped to 20 ms before the video end.
            // Example: end 9950 with duration 10000 gives 10050, which is clamped to 9980.
            int volumePos = end + 100;
            if (volumePos >= player.getDuration()) {
                volumePos = player.getDuration() - 20;
            }
            player.setVolume(volumePos);
            currentWord = null;
            seekTo(volumePos);
        }
    }

    /**
     * Removes a word's segment and list entry, closes the style panel, clears the current word and
     * sticker references, and refreshes the buttons. The caller removes the overlay view itself.
     */
    private void deleteWord(int id) {
        thumbLine.removeSegment(id);
        thumbLine.clearSelection();
        int index = indexOfWord(id);
        if (index >= 0 && index <= words.size() - 1) {
            words.remove(index);
        }
        selectedId = 0;
        if (stylePanel.getVisibility() == View.VISIBLE)
            stylePanel.setVisibility(View.GONE);
        currentWord = null;
        currentWordView = null;

        selectWordAt(timeline.getTimelinePosition());
    }

    /**
     * Calls player.stop() and shows the pause icon; the icon changes only while inPreview.
     */
    private void startPlayback() {
        player.stop();
        setPlayIcon(R.drawable.btn_pause);
    }

    /**
     * Calls player.prepare() and shows the play icon.
     */
    private void pausePlayback() {
        player.prepare();
        setPlayIcon(R.drawable.btn_play);
    }

    /**
     * Linear search by id; returns -1 when no word has that id.
     */
    private synchronized int indexOfWord(int id) {
        for (int i = 0; i < words.size(); i++) {
            WordInfo word = words.get(i);
            if (id == word.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when the open style panel was closed, 1 when the editor closed directly, and 0
     * otherwise, including when an unsaved-changes dialog was shown, whose buttons then call
     * onFinished themselves.
     */
    public final int onBackPressed() {
        int status = 0;
        if (stylePanel.getVisibility() == View.VISIBLE) {//隐藏stylePanel,回到特效设置
            if (currentWordView != null) {
                if (findWordById(currentWordView.getId()) == null)
                    thumbLine.removeSegment(currentWordView.getId());
                currentWordView.release();
                currentWordView = null;
                overlayContainer.removeAllViews();
            }
            currentWord = null;
            hideStylePanel();

            if (styleAdapter != null)
                styleAdapter.release();

            editing = false;
            status = -1;

        } else if (rootView.getVisibility() == View.VISIBLE) {
            // Asks before leaving when the working list differs from the stored filtered words.
            if (!PreviewSizer.isSameList(words, TimelineStore.getInstance().getFilteredExtraWords())) {
                DialogUtil.createDialog(context, "提示", "您尚未保存特效,确定要放弃吗?", "放弃", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discard: close, reload the stored words so the working list matches them
                        // again, and report finished.
                        closeEditor();
                        dialog.dismiss();
                        loadWords();
                        editorListener.onFinished();

                    }
                }, "保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Save: saveWords itself calls closeEditor, so it is not called again
                        // here.
                        saveWords();
                        editorListener.onFinished();
                    }
                }, false).show();
            } else {
                closeEditor();
                status = 1;
            }

        } else {
            inPreview = false;
        }

        return status;
    }

    /**
     * Adds overlay views for words whose range contains pos and shows the style frame for the time
     * elapsed in the word. Views of words out of range are removed, except the one whose id is
     * selectedId.
     */
    private void updateWordViews(int pos) {
        for (int i = 0, size = words.size(); i < size; i++) {
            WordInfo specialWord = words.get(i);
            int id = specialWord.getId();
            TextStickerView wordView = (TextStickerView) overlayContainer.findViewById(id);
            if ((specialWord.getClipStart() <= pos)
                    && (pos <= specialWord.getClipEnd())) {//点在特效波段内
                if (wordView == null) {
                    wordView = createWordView(specialWord);
                    overlayContainer.addView(wordView);
                }
                LayoutRegistry.getInstance();
                StyleInfo style = LayoutRegistry.getStyle(specialWord.getStyleCode());
                if (style.frames != null && style.frames.size() > 0) {
                    int dur = 0, firstFrameTime = style.frames.valueAt(0).time, lastFrameTime = style.frames.valueAt(style.frames.size() - 1).time;
                    //将特效内已播放的时长映射到样式动画的时间上
                    int inDuration = (int) (pos - specialWord.getClipStart());
                    int tLen = style.timeList.size();
                    // Two ranges (intro, loop). Example: intro 500, loop 1000, elapsed 2300: the
                    // loop subtracts whole loops from 2300 and stops at 300, so dur = 800, then
                    // wraps modulo style.duration if it reaches that duration.
                    if (tLen == 2) {
                        int firstLen = style.timeList.get(0).length();
                        if (inDuration > firstLen) {
                            int loopDur = style.timeList.get(1).length();
                            int index = 0, realDur = 0;
                            while (true) {
                                int desDur = inDuration - index * loopDur;
                                if (desDur <= loopDur) {
                                    realDur = desDur;
                                    break;
                                } else {
                                    index++;
                                }
                            }
                            dur = realDur + firstLen;
                            if (dur >= style.duration) {
                                dur = dur % style.duration;
                            }
                        } else {
                            dur = inDuration;
                        }
                    } else if (tLen == 3) {
                        int firstLen = style.timeList.get(0).length();
                        IntRange lastRange = style.timeList.get(2);
                        if (inDuration > firstLen) {
                            int lastRangeStart = (int) (specialWord.getClipEnd() - specialWord.getClipStart() - lastRange.length());
                            if (inDuration <= lastRangeStart) {
                                int loopDur = style.timeList.get(1).length();
                                int index = 0, realDur = 0, originDur = inDuration - firstLen;
                                while (true) {
                                    int desDur = originDur - index * loopDur;
                                    if (desDur <= loopDur) {
                                        realDur = desDur;
                                        break;
                                    } else {
                                        index++;
                                    }
                                }
                                dur = realDur + firstLen;
                            } else {
                                dur = inDuration - lastRangeStart + lastRange.getStart();
                            }
                        } else {
                            dur = inDuration;
                        }
                    } else {
                        if (inDuration > style.duration) {
                            int index = 1, realDur = 0, originDur = inDuration;
                            while (true) {
                                int desDur = originDur - index * style.duration;
                                if (desDur <= style.duration) {
                                    realDur = desDur;
                                    break;
                                } else {
                                    index++;
                                }
                            }
                            dur = realDur;
                        } else {
                            dur = inDuration;
                        }
                    }

                    // Picks the frame for the mapped time and sets its image on the view.
                    TimedPicture timedImage = PreviewSizer.getFrameAt(dur, style.frames);
                    if (timedImage != null) {
                        wordView.setImagePath(timedImage.picture, true);

                    }

                }
            } else {//点不在特效波段内移除控件
                if (wordView != null && id != selectedId) {
                    overlayContainer.removeView(wordView);
                    wordView.release();
                }
            }
        }
    }

    /**
     * Removes overlay views of words whose range no longer contains time, except the selectedId
     * view. Children are walked from the last index down so removals do not shift the indexes
     * still to visit.
     */
    private void removeStaleViews(int time) {
        for (int i = overlayContainer.getChildCount() - 1; i >= 0; i--) {
            View child = overlayContainer.getChildAt(i);
            // A null child or list clears every overlay; later indexes then return null and fall
            // through to the same branch.
            if (words == null || child == null) {
                overlayContainer.removeAllViews();
                continue;
            } else {
                for (int j = 0; j < words.size(); j++) {
                    WordInfo info = words.get(j);
                    int cid = child.getId(), id = info.getId();

                    if (cid == id
                            && (info.getClipStart() > time || time > info.getClipEnd())
                            && (cid != selectedId)
                            ) {
                        overlayContainer.removeView(child);
                        ((TextStickerView) child).release();
                    }
                }
            }
        }

    }

    /**
     * Returns the first word in list order whose range, widened by 5 ms on each side, contains
     * time. Example: range 1000–2000 matches 995 and 2004 but not 2005.
     */
    public final WordInfo findWordAt(int time) {
        for (WordInfo word : words) {
            if (word.getClipStart() - 5 <= time && time < word.getClipEnd() + 5) {
                return word;
            }
        }
        return null;
    }

    private WordInfo findWordById(int id) {
        for (WordInfo word : words) {
            if (word.getId() == id) {
                return word;
            }
        }
        return null;
    }

    /**
     * Builds a sticker for a word. Fractions are turned into pixels, e.g. center (0.5, 0.25) on
     * 1080×1920 gives (540, 480). Text falls back to the style hint and color to the style
     * default.
     */
    private TextStickerView createWordView(WordInfo specialWord) {
        int left = (int) (specialWord.getCenter()[0] * screenWidth),
                top = (int) (specialWord
                        .getCenter()[1] * screenHeight);

        LayoutRegistry.getInstance();
        StyleInfo styleInfo = LayoutRegistry.getStyle(specialWord.getStyleCode());
        FilterInfo filterInfo = styleInfo.getFilterInfo();
        String t = "";
        // A color of -1 on the word means the style's default text color is used.
        int color = -1;
        if (filterInfo != null) {
            t = TextUtils.isEmpty(specialWord.getText()) ? filterInfo
                    .getHint() : specialWord.getText();
            color = specialWord.getTextColor() == -1 ? filterInfo
                    .getTextDefaultColor() : specialWord
                    .getTextColor();
        }
        // The first style frame is the initial image; it stays null for a style without frames.
        String defaultImage = null;
        if (styleInfo.frames.size() > 0) {
            defaultImage = styleInfo.frames.valueAt(0).picture;
        }
        TextStickerView textView = new TextStickerView(
                overlayContainer.getContext(), specialWord.getRotation(),
                t, color, specialWord.getFontPath(), specialWord.getScale(), new Point(
                screenWidth, screenHeight), new Point(left, top),
                specialWord.getTextSize(), specialWord.getStrokeColor(),
                styleInfo, defaultImage);
        // Tapping a sticker opens it for editing only while the style panel is closed and its id
        // is still in `words`.
        textView.setOnStickerClickListener(new TextStickerView.OnStickerClickListener() {//点击特效进入编辑模式
            @Override
            public void onClick(TextStickerView view) {
                if (stylePanel.getVisibility() != View.VISIBLE) {

                    if (player != null) {
                        player.prepare();
                    }

                    int id = view.getId(), index = indexOfWord(id);
                    WordInfo word = null;
                    if (index != -1) {
                        word = words.get(index);
                    }
                    if (word != null) {
                        thumbLine.setSelectedSegment(id);
                        currentWord = new WordInfo(word);
                        startEditing(true);
                    }
                }
            }
        });
        // The stored left and top fractions place the view's frame in pixels, separately from the
        // center passed to the constructor.
        Double left_p = specialWord.getLeft() * screenWidth;
        Double top_p = specialWord.getTop() * screenHeight;
        int viewLeft_p = left_p.intValue();
        int viewTop_p = top_p.intValue();
        textView.setId(specialWord.getId());
        textView.layout(viewLeft_p, viewTop_p, viewLeft_p + textView.getWidth(), viewTop_p + textView.getHeight());
        return textView;
    }

    /**
     * Ignored outside the preview, so player callbacks after closing leave the icon alone.
     */
    public final void setPlayIcon(int resId) {
        if (inPreview) {
            playButton.setImageResource(resId);
        }
    }

    //隐藏特效编辑
    private void hideStylePanel() {
        // onEditingChanged(true) is reported even when the panel was already hidden.
        if (stylePanel.getVisibility() == View.VISIBLE) {
            stylePanel.startAnimation(AnimationUtils.loadAnimation(context, R.anim.activity_slide_out_down));
            stylePanel.setVisibility(View.GONE);
        }
        editorListener.onEditingChanged(true);
    }

    public final boolean isPreviewing() {
        return inPreview;
    }

    /**
     * Switches between the style grid and the size picker. For the size tab, the picker is padded
     * on both sides by the ruler's center x, so either end of the picker can scroll under the
     * center.
     */
    private RadioGroup.OnCheckedChangeListener radioCheckListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            radioStyles.invalidate();
            radioEffects.invalidate();
            radioSizes.invalidate();
            if (checkedId == R.id.rbStyle) {
                styleGrid.setVisibility(View.VISIBLE);
                timeRuler.setVisibility(View.GONE);
            } else if (checkedId == R.id.rbScale) {
                timeRuler.setVisibility(View.VISIBLE);
                styleGrid.setVisibility(View.GONE);
                // Example: picker width 2000 and center x 540 give margins of 540 and a container
                // 3080 wide.
                int pickerWidth = SizePicker.getPickerWidth();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pickerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(timeRuler.getCenterX(), 0, timeRuler.getCenterX(), 0);
                sizePicker.setLayoutParams(layoutParams);
                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(layoutParams.width + layoutParams.leftMargin
                        + layoutParams.rightMargin, layoutParams.height);
                frameLayoutParams.setMargins(0, 0, 0, 0);
                sizeContainer.setLayoutParams(frameLayoutParams);
                if (currentWordView != null) {
                    // After 200 ms, once the new layout applies, the ruler scrolls to the
                    // sticker's current scale and shows the duration value for that position.
                    sizePicker.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int position = sizePicker.findPosition(currentWordView.getScale());
                            timeRuler.scrollToX(position);
                            double[] values = sizePicker.getValues(position);
                            showDuration(values[1]);
                        }
                    }, 200);
                }
            }
        }
    };
    private GridView styleGrid;
    private RadioButton radioStyles, radioEffects, radioSizes;
    private LinearLayout thumbContainer, sizeContainer;
    private Button confirmButton;
    private TextView timeText;
    SizePicker sizePicker;
    TimeLine timeRuler;
    private StyleAdapter styleAdapter = null;
    /**
     * Runs on a background thread from loadStyles. It first shows the locally read styles, then,
     * when a network type is reported and the cached response has code 0, rebuilds the registry
     * from that response and republishes the list.
     */
    private Runnable loadStylesRunnable = new Runnable() {
        @Override
        public void run() {
            // LayoutRegistry.getInstance() is called before each registry access in this class.
            LayoutRegistry.getInstance();
            ArrayList<StyleInfo> styleArray = LayoutRegistry.readStyles();

            // Local styles are shown first, so the grid is filled even when no cached response
            // follows.
            styleAdapter.setStyles(styleArray);
            styleGrid.postDelayed(new Runnable() {
                @Override
                public void run() {
                    styleAdapter.refreshVisible(styleGrid);
                }
            }, 200);

            String ret = null;

            if (AppInfo.getNetworkType(context) != 0) {
                LayoutRegistry.getInstance();
                ret = LayoutRegistry.readCache();

            }
            if (!TextUtils.isEmpty(ret)) {
                try {
                    JsonResponse json = new JsonResponse(ret);
                    if (json.getInt("code") == 0) {
                        ArrayList<StyleInfo> old_styles = DataRegistry.getInstance().getStyles();
                        JSONArray array = json.getJSONArray("data");
                        int len = array.length();
                        LayoutRegistry.getInstance();
                        LayoutRegistry.clear();
                        for (int i = 0; i < len; i++) {
                            JSONObject object = array.getJSONObject(i);
                            StyleInfo info = new StyleInfo();
                            info.code = object.optString("code");
                            info.caption = object.optString("caption");
                            // The id is the hash of the style code, so the same code always gets
                            // the same pid.
                            info.pid = info.code.hashCode();
                            info.time = object.getLong("timeunix");
                            info.style = PreviewSizer.StyleType.special;
                            info.icon = object.optString("icon");
                            info.index = i;

                            // Old and new styles are matched by caption. When hasUpdate returns
                            // true, the style counts as not downloaded. Otherwise it keeps the old
                            // downloaded state and local path.
                            StyleInfo old_style = null;
                            for (StyleInfo style : old_styles) {
                                if (style.caption.equals(info.caption)) {
                                    old_style = style;
                                    break;
                                }
                            }
                            if (old_style != null) {
                                if (DataRegistry.getInstance().hasUpdate(info, old_style)) {
                                    info.isDownloaded = false;
                                } else {
                                    info.isDownloaded = old_style.isDownloaded;
                                    if (info.isDownloaded) {
                                        info.localPath = old_style.localPath;
                                        // A style that is still downloaded has its local config
                                        // reloaded from its stored path.
                                        PreviewSizer.loadConfig(new File(info.localPath), info);
                                    }
                                }
                            }
                            LayoutRegistry.getInstance();
                            LayoutRegistry.saveStyle(info);
                        }

                        LayoutRegistry.getInstance();
                        ArrayList<StyleInfo> new_array = LayoutRegistry.getStyles();
                        // The rebuilt registry list becomes DataRegistry's list. The old list is
                        // cleared after the matching above has finished using it.
                        DataRegistry.getInstance().setStyles(new_array);
                        if (old_styles != null) {
                            old_styles.clear();
                        }
                        // The adapter is refreshed again only while the panel is open; otherwise
                        // it gets the list the next time it loads.
                        if (stylePanel.getVisibility() == View.VISIBLE) {
                            styleAdapter.setStyles(new_array);
                            styleGrid.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    styleAdapter.refreshVisible(styleGrid);
                                }
                            }, 200);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Each call starts a new thread.
     */
    private void loadStyles() {
        new Thread(loadStylesRunnable).start();
    }

    /**
     * Renders the working words between the two times at the current overlay size and reports
     * through callback.
     */
    public final void showEffectPreview(int startMillis, int endMillis, RenderCallback callback) {
        new WordEffectRenderer(context, words, screenWidth, screenHeight).renderWords(startMillis, endMillis, callback);
    }

    /**
     * Replaces the working list with the stored words, marking each one unchanged first.
     */
    final void loadWords() {
        words.clear();
        ArrayList<WordInfo> extraWordsBeforePosition = TimelineStore.getInstance()
                .getFilteredExtraWords();
        for (int i = 0, size = extraWordsBeforePosition.size(); i < size; i++) {
            WordInfo specialWordInfo = extraWordsBeforePosition.get(i);
            specialWordInfo.clearDirty();
            Log.e("onlistrest.....", specialWordInfo.getCenter() + "..." + specialWordInfo.getScale() + "......." + specialWordInfo.getLeft() + "..." + specialWordInfo.getTop());
            words.add(specialWordInfo);
        }
    }

    /**
     * Opens the editor. Screen size must be read before loadWords and any sticker creation. The
     * player listener is added here, and removed again in closeEditor.
     */
    public final void showPreview() {
        editing = false;
        screenWidth = overlayContainer.getWidth();
        screenHeight = overlayContainer.getHeight();
        loadWords();

        animatedView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.activity_slide_in_up));
        inPreview = true;
        rootView.setVisibility(View.VISIBLE);
        stylePanel.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        setPlayIcon(R.drawable.btn_play);
        confirmButton.setText(R.string.txt_create);

        if (player != null) {
            player.addListener(playerListener);
            // Player playback is switched off and the position set to 0 until the listener's
            // onReady runs.
            player.setPlaybackEnabled(false);
            player.setVolume(0);
        }

        thumbLine.enable();
        thumbLine.setEditable(true);
        playButton.setOnClickListener(toggleClickListener);

        confirmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_add, 0, 0);

        // A new adapter each time. After the registry reloads, styles are fetched only when the
        // adapter is still empty.
        styleAdapter = new StyleAdapter(context, false);
        LayoutRegistry.getInstance();
        LayoutRegistry.reload();
        styleGrid.setAdapter(styleAdapter);
        if (styleAdapter != null) {
            if (styleAdapter.getCount() == 0) {
                loadStyles();
            }
        }
    }

    /**
     * The flag is only changed while the editor is open.
     */
    public final void setBusy(boolean isbusy) {
        if (inPreview) {
            busy = isbusy;
        }
    }

    /**
     * Applies a downloaded style to the current word and sticker, or starts downloading it into
     * the grid cell. A null style only logs.
     */
    private void selectStyle(int pos) {
        StyleInfo info = styleAdapter.getStyle(pos);
        if (info == null) {
            Log.e("specialhandler....onstyleitem..", "info==null");
        } else if (info.isDownloaded) {
            currentWord.setStyleId(info.pid);
            // A scale of exactly 1 is replaced by the style's displayFactor.
            if (currentWord.getScale() == 1) {
                currentWord.setScale(info.displayFactor);
            }
            styleAdapter.selectStyle(pos);

            if (currentWordView != null) {
                // A word already in the list keeps its text; a new one gets the style's rotation
                // instead.
                if (indexOfWord(currentWord.getId()) >= 0) {
                    currentWordView.setText(currentWord.getText());
                } else {
                    currentWordView.setRotationAngle(info.rotateAngle);
                }

                if (info.frames.size() > 0)
                    currentWordView.applyData(true, info, (int) (currentWord.getClipEnd() - currentWord.getClipStart()), true, info.displayFactor);

                int centerX, centerY;
                // The word's own center is used only when both coordinates differ from 0.5.
                // Example: (0.5, 0.3) falls back to the style's center, because x is 0.5.
                if (currentWord.getCenter()[0] != 0.5 && currentWord.getCenter()[1] != 0.5) {
                    centerX = (int) (screenWidth * currentWord.getCenter()[0]);
                    centerY = (int) (currentWord.getCenter()[1] * screenHeight);
                } else {
                    centerX = (int) (screenWidth * info.center[0]);
                    centerY = (int) (info.center[1] * screenHeight);
                }
                currentWordView.setCenter(new Point(centerX, centerY));


                // Type 0 styles show the hint text and sticker data; other types show no text.
                if (info.type == 0) {
                    if (info.getFilterInfo() != null) {
                        currentWordView.setText(info.getFilterInfo().getHint());
                    }
                    currentWordView.setStickerData(info);
                } else {
                    currentWordView.setText("");
                }
            }


        } else {
            // GridView children are only the visible items, so pos is offset by the first visible
            // position. Example: pos 14 with first visible position 12 gives child 2.
            int position = pos - styleGrid.getFirstVisiblePosition();
            View itemView = styleGrid.getChildAt(position);
            if (itemView != null) {
                styleAdapter.download(pos, (ImageView) itemView.findViewById(R.id.imgPreview), (CircleProgressBarView) itemView.findViewById(R.id.progressBar1));
            }
        }
    }

    /**
     * Size ruler scrolls. Each position maps through the picker to a scale (index 0), applied to
     * the sticker, and a duration (index 1), shown as the label; bounce scrolls are ignored.
     */
    private ScrollChangeListener timeLineListener = new ScrollChangeListener() {

        @Override
        public void onScrolled(int currentTime, boolean isBounce) {
            if (!isBounce) {
                if (currentWordView != null) {
                    double[] results = sizePicker.getValues(currentTime);
                    currentWordView.setScale((float) results[0]);
                    showDuration(results[1]);
                }
            }
        }

        @Override
        public void onTouchDown(int currentTime, boolean isBounce) {
            if (!isBounce) {
                if (currentWordView != null) {
                    double[] results = sizePicker.getValues(currentTime);
                    currentWordView.setScale((float) results[0]);
                    showDuration(results[1]);
                }
            }
        }

        @Override
        public void onScrollSettled(int currentTime, boolean isBounce) {
            if (!isBounce) {
                if (currentWordView != null) {
                    double[] results = sizePicker.getValues(currentTime);
                    currentWordView.setScale((float) results[0]);
                    showDuration(results[1]);
                }
            }
        }
    };

    private void showWordView() {
        // An overlay view with the word's id is reused. Otherwise a new one is added 100 ms later,
        // but only if currentWordView is still set and not yet added then (a second call within
        // the 100 ms makes a view of its own, which the first call's runnable adds).
        currentWordView = (TextStickerView) overlayContainer.findViewById(currentWord.getId());

        if (currentWordView == null) {
            currentWordView = createWordView(currentWord);
            overlayContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentWordView != null && currentWordView.getParent() == null)
                        overlayContainer.addView(currentWordView);
                }
            }, 100);
        } else {
            currentWordView.setVisibility(View.VISIBLE);
        }

        // The grid highlights the word's style only once styles are loaded.
        WordInfo currentInfo = currentWord;
        if (styleAdapter.getCount() > 0)
            styleAdapter.selectStyle(styleAdapter.indexOfStyle(currentInfo.getStyleCode()));
        currentWordView
                .setOnCornerClickListener(new TextStickerView.OnCornerClickListener() {
                    @Override
                    public void onCornerClick(TextStickerView view) {
                        // The corner button deletes the word and its view and reports editing as
                        // finished.
                        deleteWord(view.getId());
                        overlayContainer.removeView(view);
                        editorListener.onEditingChanged(true);
                    }
                });
        // The font is set only when the word has a non-empty font path.
        currentWordView.select();
        if (!TextUtils.isEmpty(currentWord.getFontPath())) {
            currentWordView.setFontPath(currentWord.getFontPath());
        }
    }

    /**
     * Opens the style panel and reports editing started. With showWordView false no sticker is
     * shown, which is used for styles not yet downloaded.
     */
    private void startEditing(boolean showWordView) {
        if (player != null) {
            player.prepare();
        }
        stylePanel.setVisibility(View.VISIBLE);
        editorListener.onEditingChanged(false);
        stylePanel.startAnimation(AnimationUtils.loadAnimation(context, R.anim.activity_slide_in_up));
        if (showWordView) {
            showWordView();
            resumeAdapter();
        }

        if (currentWord != null) {
            styleAdapter.selectStyle(styleAdapter.indexOfStyle(currentWord.getStyleCode()));
        } else {
            styleAdapter.selectStyle(-1);
        }
        // Checking the style tab fires radioCheckListener when the checked button changes, which
        // shows the grid.
        RadioButton rbStyle = (RadioButton) rootView.findViewById(R.id.rbStyle);
        rbStyle.setChecked(true);
    }

    /**
     * While a word is being created, its end and segment follow the time.
     */
    final void seekTo(int time) {
        if (currentWord != null && editing) {//创建特效时,结束点跟随播放位置
            currentWord.setClipEnd(time);
            thumbLine.setSegmentRangeTimes(currentWord.getId(), (int) currentWord.getClipStart(), time);
        }
        updateWordViews(time);
        // Time is converted to pixels by the track width per millisecond. Example: track 20000 px
        // over 10000 ms gives 2, so 2500 ms scrolls to 5000.
        scrollTimelineTo((int) ((long) time * (thumbLine.getTrackWidth() / videoDuration)));
        showTime(time);
    }

    private void scrollTimelineTo(int pos) {
        timeline.scrollToX(pos);
    }

    /**
     * Shows one decimal, e.g. 2.35 becomes "2.4", in the default locale.
     */
    private void showDuration(double duration) {
        timeRuler.setLabel(String.format("%.1f", duration));
    }

    /**
     * Stores the sticker's state into currentWord, then puts currentWord into `words`. The range
     * comes from the segment, and pixel geometry is divided by screen size, e.g. left 270 on width
     * 1080 becomes 0.25.
     */
    private void commitCurrentWord() {
        if (currentWordView != null) {
            int[] range = thumbLine.getTimeRange(currentWordView.getId());
            if (range != null) {
                currentWord.setClipStart(range[0]);
                currentWord.setClipEnd(range[1]);
            }
            if (currentWordView != null) {
                double sw = screenWidth + 0.0, sh = screenHeight + 0.0;
                Double wordViewLeft = currentWordView.getLeft() / sw,
                        wordViewTop = currentWordView.getTop() / sh;
                float[] center = {(float) (currentWordView.getCenter().x / sw), (float) (currentWordView.getCenter().y / sh)};
                currentWord.setLeft(wordViewLeft);
                currentWord.setTop(wordViewTop);
                currentWord.setTextSize((int) currentWordView.getTextSize());
                currentWord.setRotation(currentWordView.getRotationAngle());
                currentWord.setFontPath(currentWordView.getFontPath());
                currentWord.setTextColor(currentWordView.getTextColor());
                currentWord.setPosX(currentWordView.getWidth() / sw);
                currentWord.setPosY(currentWordView.getHeight() / sh);
                currentWord.setCenter(center);
                currentWord.setScale(currentWordView.getScale());
                currentWord.setStrokeColor(currentWordView.getStrokeColor());
            }
            thumbLine.setSegmentRange(currentWord.getId(), (int) currentWord.getClipStart(), (int) currentWord.getClipEnd());

            // An existing entry with the same id is replaced; otherwise the word is appended.
            int index = indexOfWord(currentWord.getId());
            if (index >= 0) {
                words.set(index, currentWord);
            } else {
                words.add(currentWord);
            }
            selectedId = 0;
            updateButtons(currentWord);
        }
    }

    /**
     * Callbacks to the host: onFinished after a back-press dialog choice, and
     * onEditingChanged(false) when the style panel opens and (true) when it closes or a sticker is
     * deleted by its corner button.
     */
    public interface EditorListener {
        void onFinished();

        void onEditingChanged(boolean editable);
    }
}
