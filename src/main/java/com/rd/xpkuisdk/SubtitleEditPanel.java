/*
 * Drives a subtitle editor over a video preview: a thumbnail timeline whose segments are subtitle
 * time ranges, sticker views in an overlay frame for the subtitles at the current time, and an
 * editor panel with style, font, color and size tabs. Timeline scroll and touch callbacks feed the
 * marker's time into one sequence: sync the player, drop out-of-range stickers, add in-range ones,
 * show the time and pick the word under the marker. The words list is the working set;
 * saveCurrentWord writes the edited currentWord into it, and saveWords hands it to TimelineStore.
 * init must run before show, and close tears down what show set up.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.lib.storage.AppInfo;
import com.rd.net.JsonResponse;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpkuisdk.adapter.StyleAdapter;
import com.rd.xpkuisdk.manager.AppState;
import com.rd.xpkuisdk.model.FilterInfo;
import com.rd.xpkuisdk.model.StyleInfo;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.render.BitmapCallback;
import com.rd.xpkuisdk.render.WordBitmapRenderer;
import com.rd.xpkuisdk.manager.SessionRegistry;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.xpkuisdk.ui.ColorPicker;
import com.rd.xpkuisdk.ui.PopupHelper;
import com.rd.xpkuisdk.ui.ProgressListener;
import com.rd.xpkuisdk.ui.SizePicker;
import com.rd.xpkuisdk.ui.SquareView;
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubtitleEditPanel {
    private View editPanel;
    private View fontPanel;
    private View colorPanel;
    private View sizePanel;
    /**
     * Loading layout: show makes it visible and ThumbnailBuildTask hides it once the segments are
     * built.
     */
    View contentView;
    private Button actionButton;
    private Button deleteButton;
    private ImageButton keyboardButton;
    private TextView timeText;
    private View confirmView;
    private MaterialListPanel wordListAdapterHolder;
    /**
     * Read at the end of init; KeyboardLayoutListener and the keyboard-icon listener compare
     * against its heightPixels.
     */
    DisplayMetrics screenMetrics;
    /**
     * Editor duration captured in stateListener.onReady. It bounds new subtitles and maps times to
     * timeline pixels, and stays 0 until onReady runs.
     */
    private int totalDuration;
    /**
     * [width, height] returned by thumbNailLine.bindVideoEditor; the width also sets the timeline
     * scale.
     */
    private int[] thumbSize;
    /**
     * The word being edited. It is usually built with new WordInfo(...) from a stored entry and
     * reaches words only through saveCurrentWord.
     */
    WordInfo currentWord;
    /**
     * Sticker for currentWord; its view id equals the word id. Every path that ends editing
     * releases it and sets it to null.
     */
    TextStickerView wordView;
    private View panelRoot;
    private View bottomBar;
    private View editorPanel;
    private Context context;
    EditText textInput;
    private RadioGroup fontRadioGroup;
    private ImageView iconView;
    TimelineHorizontalScrollView timeline;
    private LinearLayout timelineLayout;
    private LinearLayout timelineContainer;
    ThumbNailLine thumbNailLine;
    private GridView effectGrid;
    private ListView wordList;
    private ImageLoader previewLoader;
    private ColorPicker colorPicker;
    private SquareView colorSquare;
    private SquareView colorSquare3;
    private SquareView colorSquare2;
    /**
     * A ruler position maps through sizePicker.getValues to a pair: index 0 is the sticker scale
     * and index 1 is the value shown in the label.
     */
    TimeLine timeRuler;
    SizePicker sizePicker;
    private final String tag = "SubTitleHandler";
    /**
     * Working copy of the subtitles, filled from TimelineStore by loadWords. Word ids double as
     * overlay view ids and thumbnail segment ids, and every lookup here goes through that shared
     * id.
     */
    ArrayList<WordInfo> words = new ArrayList<WordInfo>();
    /**
     * Overlay size recorded in show. Word geometry is stored as fractions of these values, so the
     * 1024 defaults apply only until show runs.
     */
    private int viewWidth = 1024;
    private int viewHeight = 1024;
    /**
     * The three stroke squares share this listener: the first and second apply their color
     * resources, and any other view (the none square) sets stroke color 0.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (view.getId() == ResourceIds.Ids.stroke_color_first) {
                if (wordView != null) {
                    wordView.setStrokeColor(context.getResources().getColor(
                            ResourceIds.ColorIds.stroke_first));
                }
            } else if (view.getId() == ResourceIds.Ids.stroke_color_second) {
                if (wordView != null) {
                    wordView.setStrokeColor(context.getResources().getColor(
                            ResourceIds.ColorIds.stroke_second));
                }
            } else if (wordView != null) {
                wordView.setStrokeColor(0);
            }
        }
    };
    /**
     * Receives a font file path picked in the font list and applies it to the sticker, if one
     * exists.
     */
    private MaterialListPanel.MaterialSelectListener colorListener =
            new MaterialListPanel.MaterialSelectListener() {
        @Override
        public final void onMaterialSelected(String s) {
            if (wordView != null) {
                wordView.setFontPath(s);
            }
        }
    };
    /**
     * Deletes the word under the timeline marker, using the ±5 tolerance of onWordChanged, and
     * finds its sticker by the shared id. deleteWord falls back to the id when no sticker is on
     * screen. Selecting again afterwards puts the buttons back to add.
     */
    private View.OnClickListener deleteWordListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            int i = timeline.getTimelinePosition();
            currentWord = onWordChanged(i);
            if (currentWord != null) {
                deleteWord((TextStickerView) overlayLayout.findViewById(currentWord.getId()),
                        currentWord.getId());
                currentWord = null;
            }
            selectWordAt(i);
        }
    };
    /**
     * While a new word is being timed (editingNew), pressing the timeline commits it instead of
     * syncing. Otherwise down, move and up all sync the player, the stickers, the clock and the
     * selection to the marker position.
     */
    private TouchListener timelineTouchListener = new TouchListener() {
        @Override
        public final void onDown() {
            if (isShown()) {
                playerControl.prepare();
                if (editingNew) {
                    commitWord();
                } else {
                    int i = timeline.getTimelinePosition();
                    playerControl.setVolume(i);
                    // removeOffscreenViews drops stickers whose range excludes the position,
                    // updateWordViews creates missing in-range ones, and selectWordAt updates the
                    // buttons for the word under the marker.
                    removeOffscreenViews(i);
                    updateWordViews(i);
                    showTime(i);
                    selectWordAt(i);
                }
            }
        }

        @Override
        public final void onMove() {
            if (isShown()) {
                int i = timeline.getTimelinePosition();
                playerControl.setVolume(i);
                removeOffscreenViews(i);
                updateWordViews(i);
                showTime(i);
                selectWordAt(i);
            }
        }

        @Override
        public final void onUp() {
            if (isShown()) {
                // The scroll view's touching state is cleared first, and unlike down and move, no
                // setVolume call is made here.
                timeline.clearTouching();
                int i = timeline.getTimelinePosition();
                removeOffscreenViews(i);
                updateWordViews(i);
                showTime(i);
                selectWordAt(i);
            }
        }
    };
    /**
     * Tapping a style cell applies that adapter position to currentWord; applyStyle starts a
     * download instead when the style is not downloaded.
     */
    private AdapterView.OnItemClickListener wordItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
            applyStyle(i, currentWord);
        }
    };
    /**
     * Callbacks from segment editing on thumbNailLine; each carries a segment id, which equals the
     * word id.
     */
    private ProgressListener thumbListener = new ProgressListener() {
        @Override
        public final void onFinish() {
        }

        @Override
        public final void onProgress(int id, int start, int end) {
            if (playerControl != null) {
                playerControl.prepare();
            }
            if (currentWord != null) {
                currentWord.setClipStart((long) start);
                currentWord.setClipEnd((long) end);
            }
            int index = indexOfWordId(id);
            if (index >= 0) {
                WordInfo wordinfo = words.get(index);
                if (wordinfo != null && id == wordinfo.getId()) {
                    wordinfo.setClipStart((long) start);
                    wordinfo.setClipEnd((long) end);
                    words.set(index, wordinfo);
                    refreshWordViews(wordinfo);
                }
            }
            selectWordAt(playerControl.getPosition());
        }

        @Override
        public final void onSecondaryProgress(int id, int start, int end) {
            if (playerControl != null) {
                playerControl.prepare();
            }
            if (currentWord != null) {
                currentWord.setClipStart((long) start);
                currentWord.setClipEnd((long) end);
            }
            if (wordView != null) {
                overlayLayout.removeView(wordView);
                wordView.release();
                wordView = null;
            }
            int index = indexOfWordId(id);
            if (index >= 0) {
                WordInfo wordinfo = words.get(index);
                if (wordinfo != null && id == wordinfo.getId()) {
                    wordinfo.setClipStart((long) start);
                    wordinfo.setClipEnd((long) end);
                    words.set(index, wordinfo);
                    refreshWordViews(wordinfo);
                }
            }
            selectWordAt(playerControl.getPosition());
        }

        @Override
        public final void onStateChange(boolean flag, int id) {
            if (playerControl != null) {
                playerControl.prepare();
            }
            if (EditorState.isSegmentHintPending()) {
                int[] range = thumbNailLine.getPixelRange(id);
                if (range != null) {
                    PopupHelper.showAt(thumbNailLine, 120, (range[1] + range[0]) / 2,
                            new PopupHelper.OnPopupClickListener() {
                        @Override
                        public final void onClick() {
                            EditorState.markSegmentHintShown();
                        }
                    }, ResourceIds.StringIds.hint_drag_segment);
                }
            } else {
                int index = indexOfWordId(id);
                if (index >= 0 && index < words.size()) {
                    WordInfo wordinfo = words.get(index);
                    currentWord = new WordInfo(wordinfo);
                    updateButtons(currentWord);
                    if (flag) {
                        overlayLayout.removeAllViews();
                        if (wordView != null) {
                            wordView.release();
                            wordView = null;
                        }
                        showWordPanel();
                    }
                }
            }
        }
    };
    /**
     * Color picker changes go straight to the sticker's text color; currentWord gets them only
     * when saveCurrentWord reads getTextColor back.
     */
    private ColorPicker.OnColorChangedListener colorChangedListener =
            new ColorPicker.OnColorChangedListener() {
        @Override
        public final void onColorChanged(int i) {
            if (wordView != null) {
                wordView.setTextColor(i);
            }
        }
    };
    /**
     * Playback callbacks, registered in show and removed in close.
     */
    private EditorController.StateListener stateListener = new EditorController.StateListener() {
        @Override
        public final void onComplete() {
            // At the end of playback, the timeline scrolls to the full track width and the clock
            // shows totalDuration. A word still being timed is committed, with the player position
            // as its end.
            scrollTimelineTo((int) thumbNailLine.getTrackWidth());
            showTime(totalDuration);
            iconView.setImageResource(ResourceIds.DrawableIds.ic_play);
            if (editingNew) {
                commitWord();
            }
        }

        @Override
        public final void onReady() {
            if (playerControl != null) {
                playerControl.prepare();
            }
            EnhanceVideoEditor enhancevideoeditor = playerControl.getEditor();
            totalDuration = enhancevideoeditor.getDuration();
            // Worked layout: a 1080 px screen gives i = 540, and a 100 px icon puts the marker at
            // 440. With thumbSize [3000, 120] and a touch slop of 20, the strip is 3040 wide with
            // margins of 420 left and 520 right, the container is 3980 wide and the viewport is
            // 980.
            int i = AppInfo.getDisplayMetrics().widthPixels / 2;
            timeline.setMarkerPosition(i - iconView.getWidth());
            thumbSize = thumbNailLine.bindVideoEditor(enhancevideoeditor, timeline.getMarkerPosition());
            timeline.setScale(thumbSize[0]);
            timeline.setContentWidth(enhancevideoeditor.getDuration());
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                    thumbSize[0] + thumbNailLine.getTouchSlop() * 2, thumbSize[1]);
            layoutparams.setMargins(timeline.getMarkerPosition() - thumbNailLine.getTouchSlop(),
                    0, i - thumbNailLine.getTouchSlop(), 0);
            thumbNailLine.setLayoutParams(layoutparams);
            FrameLayout.LayoutParams layoutparams1 = new FrameLayout.LayoutParams(layoutparams.width
                    + layoutparams.leftMargin + layoutparams.rightMargin, layoutparams.height);
            layoutparams1.setMargins(0, 0, 0, 0);
            timelineLayout.setLayoutParams(layoutparams1);
            thumbNailLine.setViewportWidth(i + timeline.getMarkerPosition());
            contentView.postDelayed(new ThumbnailBuildTask(SubtitleEditPanel.this), 200L);
        }

        @Override
        public final void onProgress(int i) {
            onTimeChanged(i);
            if (editingNew) {
                int j = thumbNailLine.getSelectedLeft();
                if (-1 != j && i >= thumbNailLine.snapTimeToSegmentEnd(j)) {
                    commitWord();
                }
            }
        }
    };
    /**
     * All three ruler events do the same work: they map position i through sizePicker.getValues,
     * scale the sticker by values[0] and label the ruler with values[1] to one decimal. Events
     * with flag true, and any event with no sticker, change nothing.
     */
    private ScrollChangeListener rulerScrollListener = new ScrollChangeListener() {
        @Override
        public final void onScrolled(int i, boolean flag) {
            if (flag) {
                return;
            }
            if (wordView != null) {
                double[] values = sizePicker.getValues(i);
                wordView.setScale((float) values[0]);
                timeRuler.setLabel(String.format("%.1f", Double.valueOf(values[1])));
            }
        }

        @Override
        public final void onTouchDown(int i, boolean flag) {
            if (flag) {
                return;
            }
            if (wordView != null) {
                double[] values = sizePicker.getValues(i);
                wordView.setScale((float) values[0]);
                timeRuler.setLabel(String.format("%.1f", Double.valueOf(values[1])));
            }
        }

        @Override
        public final void onScrollSettled(int i, boolean flag) {
            if (flag) {
                return;
            }
            if (wordView != null) {
                double[] values = sizePicker.getValues(i);
                wordView.setScale((float) values[0]);
                timeRuler.setLabel(String.format("%.1f", Double.valueOf(values[1])));
            }
        }
    };
    /**
     * Every event that passes the isShown check updates the thumbnail viewport and selects the
     * word under the marker. When flag is true, onScrolled and onScrollSettled skip the player and
     * overlay sync; onTouchDown ignores flag. onScrollSettled removes stale stickers but adds
     * none.
     */
    private ScrollChangeListener timelineScrollListener = new ScrollChangeListener() {
        @Override
        public final void onScrolled(int i, boolean flag) {
            if (!isShown()) {
                return;
            }
            thumbNailLine.updateViewport(timeline.getScrollX());
            int position = timeline.getTimelinePosition();
            if (!flag) {
                if (playerControl != null) {
                    playerControl.setVolume(position);
                }
                removeOffscreenViews(position);
                updateWordViews(position);
                showTime(position);
            }
            selectWordAt(position);
        }

        @Override
        public final void onTouchDown(int i, boolean flag) {
            if (!isShown()) {
                return;
            }
            int position = timeline.getTimelinePosition();
            thumbNailLine.updateViewport(timeline.getScrollX());
            if (playerControl != null) {
                playerControl.setVolume(position);
            }
            removeOffscreenViews(position);
            updateWordViews(position);
            showTime(position);
            selectWordAt(position);
        }

        @Override
        public final void onScrollSettled(int i, boolean flag) {
            if (!isShown()) {
                return;
            }
            int position = timeline.getTimelinePosition();
            thumbNailLine.updateViewport(timeline.getScrollX());
            if (!flag) {
                if (playerControl != null) {
                    playerControl.prepare();
                    playerControl.setVolume(position);
                }
                removeOffscreenViews(position);
                showTime(position);
            }
            selectWordAt(position);
        }
    };
    /**
     * True while a newly added word's end is set by playback; commitWord clears it. Several
     * handlers commit the word instead of doing their usual work while it is set, and
     * updateButtons leaves the buttons alone.
     */
    private boolean editingNew = false;
    /**
     * Set by show and cleared by close, and by onBackPressed when nothing is visible. It is the
     * value behind isShown and gates setIconResource and onVisibilityChanged.
     */
    private boolean panelShown = false;
    /**
     * One button with three modes, chosen by its current label: add creates a word at the marker,
     * done commits the word being timed, and any other label (edit) opens the editor on the word
     * under the marker. updateButtons and the confirm handler set the label.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (playerControl != null && playerControl.isPlaying()) {
                showPauseIcon();
            }
            if (wordView != null) {
                thumbNailLine.clearSelection();
                wordView.release();
                wordView = null;
            }
            // With no styles loaded, the click only starts loadEffects and returns; a toast comes
            // first when AppInfo reports network type 0. A later click proceeds.
            if (effectAdapter.getCount() == 0) {
                if (AppInfo.getNetworkType(view.getContext()) == 0) {
                    ExitHelper.showToast(view.getContext(), ResourceIds.StringIds.network_unavailable);
                }
                loadEffects();
                return;
            }
            String text = actionButton.getText().toString();
            if (text.equals(context.getString(ResourceIds.StringIds.subtitle_add))) {
                int i = timeline.getTimelinePosition();
                int dur1 = TimelineStore.getInstance().getTrimStart();
                if (i < dur1) {
                    ExitHelper.showToast(context,
                            "\u4e3b\u9898\u7247\u5934\u65e0\u6cd5\u6dfb\u52a0\u5b57\u5e55!");
                    return;
                }
                int dur2 = TimelineStore.getInstance().getTrimEnd();
                if (i > totalDuration - dur2) {
                    ExitHelper.showToast(context,
                            "\u4e3b\u9898\u7247\u5c3e\u65e0\u6cd5\u6dfb\u52a0\u5b57\u5e55!");
                    return;
                }
                // Worked bounds: totalDuration 20000, trim start 2000 and trim end 3000 give len
                // 15000 and tolerance min(750, 500) = 500. Positions below 2000, above 17000 or
                // above 16500 are refused with a toast.
                int len = totalDuration - dur1 - dur2;
                int tolerance = Math.min(len / 20, 500);
                if (i > dur1 + (len - tolerance)) {
                    ExitHelper.showToast(context,
                            "\u65f6\u95f4\u533a\u57df\u592a\u77ed\u65e0\u6cd5\u6dfb\u52a0\u5b57\u5e55!");
                    return;
                }
                // A new word is started: PreviewSizer is reset, the listener is told false, and a
                // word at the marker gets a fresh ExitHelper.nextId() id and the first style's
                // pid.
                PreviewSizer.reset();
                panelListener.onVisibilityChanged(false);
                editingNew = true;
                currentWord = new WordInfo();
                currentWord.setClipStart((long) i);
                currentWord.setId(ExitHelper.nextId());
                currentWord.setStyleId(effectAdapter.getStyle(0).pid);
                // The initial end is 10 past the start, capped at the start of the tail trim, so i
                // = 5000 gives 5010. onTimeChanged then moves the end during playback until
                // commitWord.
                int j = Math.min(i + 10, dur1 + len);
                currentWord.setClipEnd((long) j);
                thumbNailLine.addSegment(i, j, "", currentWord.getId());
                actionButton.setText(ResourceIds.StringIds.subtitle_done);
                textInput.setText("");
                // A sticker is shown only if the first style is downloaded. applyStyle(0) runs 100
                // ms later, the same delay showWordPanel uses before adding the sticker to the
                // overlay.
                showEditor(effectAdapter.getStyle(0).isDownloaded);
                view.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        applyStyle(0, currentWord);
                    }
                }, 100L);
                return;
            }
            if (text.equals(context.getString(ResourceIds.StringIds.subtitle_done))) {
                commitWord();
            } else {
                editingNew = false;
                // Edit mode: currentWord is rebuilt from the stored word under the marker. When no
                // word is there, an earlier non-null currentWord is still used.
                WordInfo wordinfo = selectWordAt(timeline.getTimelinePosition());
                if (wordinfo != null) {
                    currentWord = new WordInfo(wordinfo);
                }
                if (currentWord != null) {
                    applyStyle(effectAdapter.indexOfStyle(currentWord.getStyleId()), currentWord);
                    showEditor(true);
                }
            }
        }
    };
    /**
     * While a word is being timed, the play button commits it. Otherwise it toggles: when playing
     * it calls showPauseIcon, and when stopped within 300 of the end it calls setVolume(0) and
     * then showPlayIcon. The thumbnail selection is cleared in every case.
     */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (editingNew) {
                commitWord();
            } else if (playerControl.isPlaying()) {
                showPauseIcon();
            } else {
                if (Math.abs(playerControl.getPosition() - playerControl.getDuration()) < 300) {
                    playerControl.setVolume(0);
                }
                showPlayIcon();
            }
            thumbNailLine.clearSelection();
        }
    };
    private View.OnClickListener keyboardClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ((InputMethodManager) context.getSystemService("input_method"))
                    .toggleSoftInput(0, 2);
            textInput.postDelayed(new FocusSelectTask(SubtitleEditPanel.this), 150L);
        }
    };
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // skipDiscardWarning comes from onVisibilityChanged; while it is set, confirming only
            // shows the locked toast.
            if (skipDiscardWarning) {
                DialogUtil.showToast(context, "", context.getString(ResourceIds.StringIds.subtitle_locked), 0);
            } else {
                panelListener.onVisibilityChanged(true);
                suppressTextSync = false;
                // The text comes from the input, or from the sticker when the input is empty, and
                // is written to the segment label before the save. currentWord must be non-null
                // here.
                if (!TextUtils.isEmpty(textInput.getText())) {
                    currentWord.setText(textInput.getText().toString());
                } else if (wordView != null) {
                    currentWord.setText(wordView.getText().toString());
                }
                thumbNailLine.setSegmentLabel(currentWord.getId(), currentWord.getText());
                saveCurrentWord(false);
                hidePanel();
                // A confirmed new word keeps editingNew true. Its sticker is dropped, the player
                // gets setVolume(clipStart) and showPlayIcon, and the button reads done. Until
                // commitWord runs, stateListener.onProgress keeps moving the word's end.
                if (editingNew) {
                    if (wordView != null) {
                        overlayLayout.removeView(wordView);
                        wordView.release();
                        wordView = null;
                    }
                    playerControl.setVolume((int) currentWord.getClipStart());
                    showPlayIcon();
                    actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            ResourceIds.DrawableIds.ic_subtitle_done, 0, 0);
                    actionButton.setText(ResourceIds.StringIds.subtitle_done);
                }
            }
        }
    };
    /**
     * While true, TextChangeWatcher copies each edit of textInput into the sticker and into
     * currentWord. showEditor sets it and the confirm handler clears it.
     */
    boolean suppressTextSync = false;
    /**
     * Id of a sticker that updateWordViews and removeOffscreenViews keep even when it is out of
     * range; saves and deletes reset it to 0.
     */
    private int selectedWordId = 0;
    /**
     * Editor tabs: each branch shows one of the four panels, hides the other three and sends its
     * title string id to panelListener. The font, color and size tabs also hide the keyboard; the
     * font tab refreshes the font list, while the others pause its loading.
     */
    private RadioGroup.OnCheckedChangeListener radioCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup radiogroup, int i) {
            if (i == ResourceIds.Ids.rb_style) {
                panelListener.onWordChanged(ResourceIds.StringIds.subtitle_style);
                if (wordListAdapterHolder != null) {
                    wordListAdapterHolder.pauseLoading();
                }
                editPanel.setVisibility(View.VISIBLE);
                fontPanel.setVisibility(View.GONE);
                colorPanel.setVisibility(View.GONE);
                sizePanel.setVisibility(View.GONE);
                loadEffects();
            } else if (i == ResourceIds.Ids.rb_font) {
                hideKeyboard();
                panelListener.onWordChanged(ResourceIds.StringIds.subtitle_font);
                fontPanel.setVisibility(View.VISIBLE);
                wordListAdapterHolder.refresh(true);
                editPanel.setVisibility(View.GONE);
                colorPanel.setVisibility(View.GONE);
                sizePanel.setVisibility(View.GONE);
            } else if (i == ResourceIds.Ids.rb_color) {
                hideKeyboard();
                panelListener.onWordChanged(ResourceIds.StringIds.subtitle_color);
                wordListAdapterHolder.pauseLoading();
                editPanel.setVisibility(View.GONE);
                fontPanel.setVisibility(View.GONE);
                sizePanel.setVisibility(View.GONE);
                colorPanel.setVisibility(View.VISIBLE);
                colorPicker.invalidate();
            } else if (i == ResourceIds.Ids.rb_size) {
                hideKeyboard();
                panelListener.onWordChanged(ResourceIds.StringIds.subtitle_size);
                wordListAdapterHolder.pauseLoading();
                editPanel.setVisibility(View.GONE);
                fontPanel.setVisibility(View.GONE);
                colorPanel.setVisibility(View.GONE);
                sizePanel.setVisibility(View.VISIBLE);
                int width = SizePicker.getPickerWidth();
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(width, -1);
                // The picker is padded by the ruler's centre x on both sides, and the container
                // spans the picker width plus both paddings. SizeAdjustTask positions the ruler
                // 200 ms later.
                layoutparams.setMargins(timeRuler.getCenterX(), 0, timeRuler.getCenterX(), 0);
                sizePicker.setLayoutParams(layoutparams);
                FrameLayout.LayoutParams layoutparams1 = new FrameLayout.LayoutParams(layoutparams.width
                        + layoutparams.leftMargin + layoutparams.rightMargin, layoutparams.height);
                layoutparams1.setMargins(0, 0, 0, 0);
                timelineContainer.setLayoutParams(layoutparams1);
                sizePicker.postDelayed(new SizeAdjustTask(SubtitleEditPanel.this), 200L);
            }
        }
    };
    /**
     * Style grid adapter, created anew in each show and released in close. getCount() == 0 means
     * no styles are loaded yet, which is what loadEffects and the action button check.
     */
    private StyleAdapter effectAdapter = null;
    /**
     * These flags make sure the keyboard-icon layout listener and the text watcher are attached
     * once, even though show and showEditor run many times.
     */
    private boolean keyboardIconListenerAdded = false;
    private boolean textWatcherAdded = false;
    /**
     * Takes a font path from the ttf extra and applies it only while the font tab is visible and a
     * sticker exists; an empty path is ignored.
     */
    public BroadcastReceiver ttfReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context1, Intent intent) {
            String path = intent.getStringExtra("ttf");
            if (!TextUtils.isEmpty(path) && wordView != null
                    && fontPanel.getVisibility() == View.VISIBLE) {
                wordView.setFontPath(path);
            }
        }
    };
    /**
     * Takes a style adapter index from the position extra, which is -1 when absent. While the
     * editor is open, it reopens the sticker and applies that style.
     */
    public BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context1, Intent intent) {
            int i = intent.getIntExtra("position", -1);
            if (-1 != i && editorPanel.getVisibility() == View.VISIBLE) {
                showWordPanel();
                applyStyle(i, currentWord);
            }
        }
    };
    private boolean skipDiscardWarning = false;
    /**
     * Extra gap that KeyboardLayoutListener leaves between the input bar and the keyboard, or the
     * screen bottom.
     */
    int keyboardOffset = 0;
    // set when the editor opens so the next layout pass repositions the input bar
    boolean scrolling = false;
    PanelListener panelListener;
    private View rootView;
    private EditorController playerControl;
    private FrameLayout overlayLayout;

    /**
     * Only stores the collaborators. init must run before show or any listener, because they use
     * the views init finds.
     */
    public SubtitleEditPanel(View view, PanelListener panellistener,
            EditorController playercontrol, FrameLayout framelayout) {
        panelListener = panellistener;
        rootView = view;
        playerControl = playercontrol;
        overlayLayout = framelayout;
    }

    /**
     * Finds the panel's views, wires every listener and adds KeyboardLayoutListener to rootView's
     * tree observer for as long as that observer lives. previewLoader gets a disk cache under
     * StoragePaths.getCachePath() that writes PNG and holds 10% of memory as its memory cache.
     */
    public final void init(View panelView) {
        panelRoot = panelView;
        panelRoot.requestLayout();
        ImageCache.ImageCacheConfig builder = new ImageCache.ImageCacheConfig(panelView.getContext(),
                StoragePaths.getCachePath());
        builder.compressFormat = Bitmap.CompressFormat.PNG;
        builder.setMemCacheSizePercent(0.1F);
        previewLoader = new ImageLoader(panelView.getContext(), 252, 222);
        previewLoader.addImageCache(panelView.getContext(), builder);
        context = panelRoot.getContext();
        bottomBar = panelRoot.findViewById(ResourceIds.Ids.subtitle_bottom_bar);
        editorPanel = panelRoot.findViewById(ResourceIds.Ids.subtitle_editor_panel);
        actionButton = (Button) panelRoot.findViewById(ResourceIds.Ids.btn_add_subtitle);
        actionButton.setOnClickListener(actionClickListener);
        iconView = (ImageView) panelRoot.findViewById(ResourceIds.Ids.btn_play);
        editPanel = panelRoot.findViewById(ResourceIds.Ids.style_panel);
        fontPanel = panelRoot.findViewById(ResourceIds.Ids.font_panel);
        colorPanel = panelRoot.findViewById(ResourceIds.Ids.color_panel);
        sizePanel = panelRoot.findViewById(ResourceIds.Ids.size_panel);
        confirmView = panelRoot.findViewById(ResourceIds.Ids.btn_confirm);
        confirmView.setOnClickListener(confirmClickListener);
        keyboardButton = (ImageButton) panelRoot.findViewById(ResourceIds.Ids.btn_keyboard);
        keyboardButton.setOnClickListener(keyboardClickListener);
        textInput = (EditText) panelRoot.findViewById(ResourceIds.Ids.et_subtitle);
        fontRadioGroup = (RadioGroup) panelRoot.findViewById(ResourceIds.Ids.rg_subtitle_tabs);
        effectGrid = (GridView) panelRoot.findViewById(ResourceIds.Ids.gv_styles);
        fontRadioGroup.setOnCheckedChangeListener(radioCheckedListener);
        timeline = (TimelineHorizontalScrollView) panelRoot.findViewById(ResourceIds.Ids.timeline_scroll);
        timeline.enableScale();
        timelineLayout = (LinearLayout) panelRoot.findViewById(ResourceIds.Ids.timeline_content);
        thumbNailLine = (ThumbNailLine) panelRoot.findViewById(ResourceIds.Ids.thumbnail_line);
        wordList = (ListView) panelRoot.findViewById(ResourceIds.Ids.lv_fonts);
        colorPicker = (ColorPicker) panelRoot.findViewById(ResourceIds.Ids.color_picker);
        colorPicker.setOnColorChangedListener(colorChangedListener);
        colorSquare = (SquareView) panelRoot.findViewById(ResourceIds.Ids.stroke_color_none);
        colorSquare3 = (SquareView) panelRoot.findViewById(ResourceIds.Ids.stroke_color_first);
        colorSquare2 = (SquareView) panelRoot.findViewById(ResourceIds.Ids.stroke_color_second);
        colorSquare2.setOnClickListener(colorClickListener);
        colorSquare3.setOnClickListener(colorClickListener);
        colorSquare.setOnClickListener(colorClickListener);
        sizePicker = (SizePicker) panelRoot.findViewById(ResourceIds.Ids.size_picker);
        timeRuler = (TimeLine) panelRoot.findViewById(ResourceIds.Ids.size_ruler);
        timelineContainer = (LinearLayout) panelRoot.findViewById(ResourceIds.Ids.size_content);
        timeRuler.addScrollListener(rulerScrollListener);
        timeline.addScrollListener(timelineScrollListener);
        timeline.setTouchListener(timelineTouchListener);
        effectGrid.setOnItemClickListener(wordItemClickListener);
        thumbNailLine.setEditListener(thumbListener);
        contentView = panelRoot.findViewById(ResourceIds.Ids.loading_layout);
        deleteButton = (Button) panelRoot.findViewById(ResourceIds.Ids.btn_delete);
        deleteButton.setOnClickListener(deleteWordListener);
        View view = rootView;
        View anchorView = panelRoot.findViewById(ResourceIds.Ids.input_anchor);
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardLayoutListener(this, view, anchorView));
        timeText = (TextView) panelRoot.findViewById(ResourceIds.Ids.tv_time);
        screenMetrics = AppInfo.getDisplayMetrics();
    }

    public final void onCancel() {
        refreshEffect();
    }

    /**
     * Resumes the style adapter if show has created one; before that it does nothing.
     */
    private void refreshEffect() {
        if (effectAdapter != null) {
            effectAdapter.resume();
        }
    }

    public final void pause() {
        if (effectAdapter != null) {
            effectAdapter.pause();
        }
    }

    public final void releaseThumbnails() {
        thumbNailLine.clearAll();
    }

    /**
     * Removes the word with this id; an unknown id is ignored.
     */
    private void removeWord(int id) {
        int i = indexOfWordId(id);
        if (i >= 0 && i <= words.size() - 1) {
            words.remove(i);
        }
    }

    /**
     * Each stored entry is marked unchanged (clearDirty) and added in TimelineStore's order.
     */
    final void loadWords() {
        words.clear();
        ArrayList<WordInfo> arraylist = TimelineStore.getInstance().getWords();
        words.clear();
        int size = arraylist.size();
        for (int i = 0; i < size; i++) {
            WordInfo wordinfo = arraylist.get(i);
            wordinfo.clearDirty();
            words.add(wordinfo);
        }
    }

    /**
     * Opens the panel over the given overlay frame. It records the frame's size for word geometry,
     * reloads words from TimelineStore and shows the loading view until ThumbnailBuildTask hides
     * it. It also registers the playback listener and sets up a new style adapter and font list.
     */
    public final void show(FrameLayout framelayout) {
        overlayLayout = framelayout;
        editingNew = false;
        viewWidth = overlayLayout.getWidth();
        viewHeight = overlayLayout.getHeight();
        AppState.getInstance();
        AppState.initialize();
        loadWords();
        panelRoot.setVisibility(View.VISIBLE);
        panelRoot.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimIds.anim_in));
        panelShown = true;
        editorPanel.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        setIconResource(ResourceIds.DrawableIds.ic_play);
        actionButton.setText(ResourceIds.StringIds.subtitle_add);
        // Playback is disabled and setVolume(0) is called; stateListener.onReady later lays out
        // the timeline.
        if (playerControl != null) {
            playerControl.addListener(stateListener);
            playerControl.setPlaybackEnabled(false);
            playerControl.setVolume(0);
        }
        thumbNailLine.enable();
        thumbNailLine.setEditable(true);
        iconView.setOnClickListener(iconClickListener);
        if (!keyboardIconListenerAdded) {
        keyboardIconListenerAdded = true;
        editorPanel.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                Rect rect = new Rect();
                editorPanel.getWindowVisibleDisplayFrame(rect);
                // The icon shows hide while the editor is visible and the visible frame's bottom
                // differs from the screen height, and show otherwise.
                if (editorPanel.getVisibility() == View.VISIBLE
                        && rect.bottom != screenMetrics.heightPixels) {
                    keyboardButton.setImageResource(ResourceIds.DrawableIds.ic_keyboard_hide);
                } else {
                    keyboardButton.setImageResource(ResourceIds.DrawableIds.ic_keyboard_show);
                }
            }
        });
        }
        actionButton.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableIds.ic_subtitle_add, 0, 0);
        effectAdapter = new StyleAdapter(context, true);
        effectGrid.setAdapter(effectAdapter);
        loadEffects();
        wordListAdapterHolder = new MaterialListPanel(wordList, colorListener);
        refreshEffect();
    }

    private void showTime(int i) {
        timeText.setText(TimeFormat.format(i));
    }

    /**
     * Finds the word at time i through onWordChanged, updates the add/edit/delete buttons for it
     * and returns it, or null.
     */
    final WordInfo selectWordAt(int i) {
        WordInfo wordinfo = onWordChanged(i);
        updateButtons(wordinfo);
        return wordinfo;
    }

    private void updateButtons(WordInfo wordinfo) {
        // Does nothing while a new word is being timed, so the done label set by the add flow
        // stays. Otherwise a word shows edit and delete, and null shows add and hides delete.
        if (!editingNew) {
            if (wordinfo != null) {
                actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        ResourceIds.DrawableIds.ic_subtitle_edit, 0, 0);
                deleteButton.setVisibility(View.VISIBLE);
                actionButton.setText(ResourceIds.StringIds.subtitle_edit);
            } else {
                actionButton.setText(ResourceIds.StringIds.subtitle_add);
                actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        ResourceIds.DrawableIds.ic_subtitle_add, 0, 0);
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finishes timing a new word: its end becomes the player position, saveCurrentWord stores it
     * when a sticker exists, and the segment gets the range. The player then moves 100 past the
     * end, clamped to 20 before the duration; an end of 9950 in a 10000 duration gives 10050,
     * clamped to 9980. Nothing happens when currentWord is null.
     */
    private void commitWord() {
        if (currentWord != null) {
            editingNew = false;
            showPauseIcon();
            currentWord.setClipEnd((long) playerControl.getPosition());
            saveCurrentWord(false);
            int i = (int) currentWord.getClipEnd();
            thumbNailLine.setSegmentRange(currentWord.getId(), (int) currentWord.getClipStart(), i);
            if (wordView != null) {
                // When the sticker's id is in words, the segment is labelled with the word's text;
                // otherwise the segment is removed and the selection cleared.
                if (hasWordWithId(wordView.getId())) {
                    thumbNailLine.setSegmentLabel(currentWord.getId(), currentWord.getText());
                } else {
                    thumbNailLine.removeSegment(wordView.getId());
                    thumbNailLine.clearSelection();
                }
                wordView.release();
                wordView = null;
            }
            i += 100;
            if (i >= playerControl.getDuration()) {
                i = playerControl.getDuration() - 20;
            }
            playerControl.setVolume(i);
            currentWord = null;
            onTimeChanged(i);
        }
    }

    /**
     * showPlayIcon calls stop and shows the pause drawable, and showPauseIcon below calls prepare
     * and shows the play drawable. setIconResource ignores both while the panel is hidden.
     */
    private void showPlayIcon() {
        playerControl.stop();
        setIconResource(ResourceIds.DrawableIds.ic_pause);
    }

    private void showPauseIcon() {
        playerControl.prepare();
        setIconResource(ResourceIds.DrawableIds.ic_play);
    }

    private void hideKeyboard() {
        ((InputMethodManager) context.getSystemService("input_method"))
                .hideSoftInputFromWindow(textInput.getWindowToken(), 2);
    }

    private boolean hasWordWithId(int i) {
        boolean flag = false;
        for (int j = 0; j < words.size(); j++) {
            if (words.get(j).getId() == i) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Linear scan by id. It returns -1 when the id is absent, and callers check for that before
     * calling get.
     */
    private int indexOfWordId(int i) {
        for (int j = 0; j < words.size(); j++) {
            if (i == words.get(j).getId()) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Passes i, j and the callback to WordBitmapRenderer.renderWords, together with the live words
     * list and the overlay size recorded in show.
     */
    public final void exportWords(int i, int j, BitmapCallback bitmapcallback) {
        new WordBitmapRenderer(context, words, viewWidth, viewHeight).renderWords(i, j, bitmapcallback);
    }

    /**
     * Shows the sticker for currentWord, which must be non-null. An overlay view with the word's
     * id is reused; otherwise a new one is created and added 100 ms later, skipped if wordView was
     * cleared in the meantime. The matching grid style is selected, the corner button deletes the
     * word, and the word's font path is applied.
     */
    private void showWordPanel() {
        wordView = (TextStickerView) overlayLayout.findViewById(currentWord.getId());
        if (wordView == null) {
            wordView = createWordView(currentWord);
            overlayLayout.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (wordView != null) {
                        overlayLayout.addView(wordView);
                    }
                }
            }, 100L);
        } else {
            wordView.setVisibility(View.VISIBLE);
        }
        WordInfo wordinfo = currentWord;
        if (effectAdapter.getCount() > 0) {
            effectAdapter.selectStyle(effectAdapter.indexOfStyle(wordinfo.getStyleId()));
        }
        wordView.setOnCornerClickListener(new TextStickerView.OnCornerClickListener() {
            @Override
            public final void onCornerClick(TextStickerView textstickerview) {
                deleteWord(textstickerview, -1);
            }
        });
        wordView.select();
        if (!TextUtils.isEmpty(currentWord.getFontPath())) {
            wordView.setFontPath(currentWord.getFontPath());
        }
    }

    /**
     * Opens the editor. Setting scrolling lets KeyboardLayoutListener move the input bar on the
     * next layout, setting suppressTextSync turns on the text watcher's sync, and the bottom bar
     * gives way to the editor panel. With withStyle false, no sticker is shown. Checking rb_style
     * fires radioCheckedListener only when it was not already checked.
     */
    private void showEditor(boolean withStyle) {
        scrolling = true;
        panelListener.onWordChanged(ResourceIds.StringIds.subtitle_edit);
        panelListener.onVisibilityChanged(false);
        suppressTextSync = true;
        if (playerControl != null) {
            playerControl.prepare();
        }
        bottomBar.setVisibility(View.GONE);
        editorPanel.setVisibility(View.VISIBLE);
        editorPanel.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimIds.anim_in));
        if (withStyle) {
            showWordPanel();
            refreshEffect();
        }
        if (!textWatcherAdded) {
            textWatcherAdded = true;
            textInput.addTextChangedListener(new TextChangeWatcher(this));
        }
        ((RadioButton) panelRoot.findViewById(ResourceIds.Ids.rb_style)).setChecked(true);
    }

    /**
     * Applies the style at this grid position to the word and its sticker, or starts a download
     * when the style is not downloaded. A null style does nothing.
     */
    private void applyStyle(int position, WordInfo wordinfo) {
        StyleInfo styleinfo = effectAdapter.getStyle(position);
        if (styleinfo != null) {
            if (styleinfo.isDownloaded) {
                // Only a scale of exactly 1.0 is replaced by the style's displayFactor; any other
                // scale is kept.
                if (wordinfo.getScale() == 1.0F) {
                    wordinfo.setScale(styleinfo.displayFactor);
                }
                wordinfo.setStyleId(styleinfo.pid);
                effectAdapter.selectStyle(position);
                if (wordView != null) {
                    // A word already in words keeps its own rotation; a word not yet stored takes
                    // the style's angle.
                    if (indexOfWordId(wordinfo.getId()) >= 0) {
                        wordView.setRotationAngle(wordinfo.getRotation());
                    } else {
                        wordView.setRotationAngle(styleinfo.rotateAngle);
                    }
                    if (styleinfo.frames.size() > 0) {
                        // Frame styles get the word's duration, end minus start, for example 4000
                        // for a word spanning 1000–5000.
                        wordView.applyData(true, styleinfo,
                                (int) (wordinfo.getClipEnd() - wordinfo.getClipStart()), true,
                                styleinfo.displayFactor);
                    }
                    // The style's centre is a fraction of the overlay, so (0.5, 0.8) on a
                    // 1080×1920 overlay gives (540, 1536).
                    int x = (int) (viewWidth * styleinfo.center[0]);
                    float height = viewHeight;
                    int y = (int) (styleinfo.center[1] * height);
                    wordView.setCenter(new Point(x, y));
                    // Type 0 styles take editable text: the input gets the word's text, or, when
                    // the word has none and a filter exists, the input gets a hint and the sticker
                    // shows the filter's hint. Other types just show the word's text.
                    if (styleinfo.type == 0) {
                        if (!TextUtils.isEmpty(wordinfo.getText())) {
                            textInput.setText(wordinfo.getText());
                        } else if (styleinfo.getFilterInfo() != null) {
                            textInput.setHint(ResourceIds.StringIds.subtitle_hint);
                            wordView.setText(styleinfo.getFilterInfo().getHint());
                        }
                        wordView.setStickerData(styleinfo);
                    } else {
                        wordView.setText(wordinfo.getText());
                    }
                }
            } else {
                // For a style that is not downloaded, a download starts. The adapter position is
                // mapped onto its visible grid child, offset by the first visible position.
                int index = position - effectGrid.getFirstVisiblePosition();
                // getChildAt returns null for an index outside the visible children, and then no
                // download starts.
                View child = effectGrid.getChildAt(index);
                if (child != null) {
                    effectAdapter.download(position, (ImageView) child.findViewById(ResourceIds.Ids.style_icon),
                            (CircleProgressBarView) child.findViewById(ResourceIds.Ids.style_progress));
                }
            }
        }
    }

    /**
     * Removes a word from the overlay, the thumbnail line and words. With a sticker, its view id
     * decides which word goes and id is ignored (the corner button passes -1); without one, id is
     * used. Afterwards the editor closes, the bottom bar returns and the editing state is cleared.
     */
    private void deleteWord(TextStickerView textstickerview, int id) {
        if (textstickerview != null) {
            overlayLayout.removeView(textstickerview);
            thumbNailLine.removeSegment(textstickerview.getId());
            removeWord(textstickerview.getId());
            textstickerview.release();
            selectedWordId = 0;
        } else {
            thumbNailLine.removeSegment(id);
            removeWord(id);
        }
        thumbNailLine.clearSelection();
        if (editorPanel.getVisibility() == View.VISIBLE) {
            editorPanel.setVisibility(View.GONE);
        }
        if (bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        editingNew = false;
        selectWordAt(timeline.getTimelinePosition());
        currentWord = null;
        wordView = null;
    }

    private void refreshWordViews(WordInfo wordinfo) {
        if (wordinfo != null) {
            // Re-syncs the stickers at the word's midpoint: a word spanning 1000–3000 gives 2000.
            // A null word does nothing.
            int i = (int) ((wordinfo.getClipEnd() - wordinfo.getClipStart()) / 2L + wordinfo.getClipStart());
            updateWordViews(i);
            removeOffscreenViews(i);
        }
    }

    /**
     * For each word, a range that includes both ends decides the action. Inside the range with no
     * sticker of its id, a sticker is created and added; outside the range with a sticker, the
     * sticker is removed and released unless its id is selectedWordId.
     */
    private void updateWordViews(int i) {
        int size = words.size();
        for (int j = 0; j < size; j++) {
            WordInfo wordinfo = words.get(j);
            int id = wordinfo.getId();
            TextStickerView textstickerview = (TextStickerView) overlayLayout.findViewById(id);
            if (wordinfo.getClipStart() <= i && i <= wordinfo.getClipEnd()) {
                if (textstickerview == null) {
                    TextStickerView created = createWordView(wordinfo);
                    overlayLayout.addView(created);
                }
            } else if (textstickerview != null && id != selectedWordId) {
                overlayLayout.removeView(textstickerview);
                textstickerview.release();
            }
        }
    }

    /**
     * Walks the overlay children from last to first, so removing one does not shift the indices
     * still to visit. A child is removed when its id matches a word whose range excludes i, unless
     * it is selectedWordId. Setting view to null stops further matches for that child.
     */
    private void removeOffscreenViews(int i) {
        int childCount = overlayLayout.getChildCount();
        for (int j = childCount - 1; j >= 0; j--) {
            View view = overlayLayout.getChildAt(j);
            for (int k = 0; k < words.size(); k++) {
                WordInfo wordinfo = words.get(k);
                if (wordinfo != null && view != null && view.getId() == wordinfo.getId()
                        && (wordinfo.getClipStart() > i || i > wordinfo.getClipEnd())
                        && view.getId() != selectedWordId) {
                    overlayLayout.removeView(view);
                    ((TextStickerView) view).release();
                    view = null;
                }
            }
        }
    }

    /**
     * Returns the first word, in list order, whose range widened by 5 on each side holds i; a word
     * spanning 1000–2000 matches 995 through 2004. Returns null when none matches.
     */
    public final WordInfo onWordChanged(int i) {
        Iterator<WordInfo> iterator = words.iterator();
        while (iterator.hasNext()) {
            WordInfo wordinfo = iterator.next();
            if (wordinfo.getClipStart() - 5L <= i && i < wordinfo.getClipEnd() + 5L) {
                return wordinfo;
            }
        }
        return null;
    }

    /**
     * Builds a sticker from the word's stored fractions of the overlay size and its style from
     * AppState; a style must exist for the word's style id. A text color of -1 takes the filter's
     * default color, and empty text shows the filter's hint. It also sets textInput's hint or
     * text. The view id is set to the word id, which every lookup by id depends on.
     */
    private TextStickerView createWordView(WordInfo wordinfo) {
        int color = -1;
        int x = (int) (wordinfo.getCenter()[0] * viewWidth);
        int y = (int) (wordinfo.getCenter()[1] * viewHeight);
        AppState.getInstance();
        StyleInfo styleinfo = AppState.getStyle(wordinfo.getStyleId());
        FilterInfo filterinfo = styleinfo.getFilterInfo();
        String s = "";
        if (filterinfo != null) {
            s = TextUtils.isEmpty(wordinfo.getText()) ? filterinfo.getHint() : wordinfo.getText();
            color = wordinfo.getTextColor() == -1 ? filterinfo.getTextDefaultColor() : wordinfo.getTextColor();
        }
        if (TextUtils.isEmpty(wordinfo.getText())) {
            textInput.setHint(ResourceIds.StringIds.subtitle_hint);
        } else if (filterinfo != null) {
            textInput.setText(wordinfo.getText());
        }
        // The picture of the style's first frame, or null when the style has no frames.
        String s1 = styleinfo.frames.size() > 0 ? styleinfo.frames.valueAt(0).picture : null;
        TextStickerView textstickerview = new TextStickerView(overlayLayout.getContext(),
                wordinfo.getRotation(), s, color, wordinfo.getFontPath(), wordinfo.getScale(),
                new Point(viewWidth, viewHeight), new Point(x, y),
                wordinfo.getTextSize(), wordinfo.getStrokeColor(), styleinfo, s1);
        // Tapping a sticker while the editor is hidden selects its segment and opens the editor on
        // a WordInfo built from the stored word; taps while the editor is open do nothing.
        textstickerview.setOnStickerClickListener(new TextStickerView.OnStickerClickListener() {
            @Override
            public final void onClick(TextStickerView textstickerview1) {
                if (playerControl != null) {
                    playerControl.prepare();
                }
                if (editorPanel.getVisibility() != View.VISIBLE) {
                    thumbNailLine.setSelectedSegment(textstickerview1.getId());
                    int i = indexOfWordId(textstickerview1.getId());
                    WordInfo info = i != -1 ? words.get(i) : null;
                    if (info != null) {
                        currentWord = new WordInfo(info);
                        if (currentWord != null) {
                            showEditor(true);
                            textInput.setText(currentWord.getText());
                        }
                    }
                }
            }
        });
        // left and top are stored as fractions, so 0.25 of a 1080-wide overlay puts the sticker at
        // 270 px.
        Double left = viewWidth * wordinfo.getLeft();
        Double top = viewHeight * wordinfo.getTop();
        int leftPx = left.intValue();
        int topPx = top.intValue();
        textstickerview.setId(wordinfo.getId());
        textstickerview.layout(leftPx, topPx, textstickerview.getWidth() + leftPx,
                textstickerview.getHeight() + topPx);
        return textstickerview;
    }

    /**
     * Runs only while the adapter is empty, and does its work on a background thread. Local styles
     * are shown first. Then, unless AppInfo reports network type 0, the online list is fetched and
     * merged with the cached download state.
     */
    private void loadEffects() {
        if (effectAdapter.getCount() == 0) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    AppState.getInstance();
                    ArrayList<StyleInfo> localStyles = AppState.getLocalStyles();
                    if (localStyles != null && localStyles.size() > 0) {
                        effectAdapter.setStyles(localStyles);
                        effectGrid.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                effectAdapter.refreshVisible(effectGrid);
                            }
                        }, 500L);
                    }
                    AppState.getInstance();
                    AppState.loadCache();
                    String json;
                    if (AppInfo.getNetworkType(context) == 0) {
                        json = null;
                    } else {
                        AppState.getInstance();
                        json = AppState.fetchOnlineStyles();
                    }
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JsonResponse response = new JsonResponse(json);
                            // A non-zero code or an empty reply ends the work. A JSONException,
                            // for example from an item without timeunix since getLong throws,
                            // stops processing the remaining items.
                            if (response.getInt("code") == 0) {
                                ArrayList<StyleInfo> arraylist = SessionRegistry.getInstance().getStyles();
                                JSONArray jsonarray = response.getJSONArray("data");
                                int length = jsonarray.length();
                                for (int j = 0; j < length; j++) {
                                    JSONObject jsonobject = jsonarray.getJSONObject(j);
                                    StyleInfo styleinfo = new StyleInfo();
                                    styleinfo.code = jsonobject.optString("code");
                                    styleinfo.caption = jsonobject.optString("zimu");
                                    styleinfo.icon = jsonobject.optString("icon");
                                    // The pid is the hash of the code string, so the same code
                                    // always gives the same pid.
                                    styleinfo.pid = styleinfo.code.hashCode();
                                    styleinfo.index = j;
                                    styleinfo.time = jsonobject.getLong("timeunix");
                                    int size = arraylist.size();
                                    int k = 0;
                                    StyleInfo cached;
                                    // Finds the first cached style with the same caption; when
                                    // there is none, cached stays null and the new style keeps its
                                    // defaults.
                                    while (true) {
                                        if (k >= size) {
                                            cached = null;
                                            break;
                                        }
                                        cached = arraylist.get(k);
                                        if (cached.caption.equals(styleinfo.caption)) {
                                            break;
                                        }
                                        k++;
                                    }
                                    if (cached != null) {
                                        // A newer online version resets the download state.
                                        // Otherwise the download state, the local path and the
                                        // config read from that path carry over.
                                        if (SessionRegistry.getInstance().hasUpdate(styleinfo, cached)) {
                                            styleinfo.isDownloaded = false;
                                        } else {
                                            styleinfo.isDownloaded = cached.isDownloaded;
                                            if (styleinfo.isDownloaded) {
                                                styleinfo.localPath = cached.localPath;
                                                PreviewSizer.loadConfig(new File(styleinfo.localPath), styleinfo);
                                            }
                                        }
                                    }
                                    AppState.getInstance();
                                    AppState.addStyle(styleinfo);
                                }
                                // The list obtained from SessionRegistry is cleared, and the
                                // registry then gets AppState's full list. The grid is updated
                                // only while the editor is open.
                                if (arraylist != null) {
                                    arraylist.clear();
                                }
                                AppState.getInstance();
                                ArrayList<StyleInfo> allStyles = AppState.getStyles();
                                SessionRegistry.getInstance().setStyles(allStyles);
                                if (editorPanel.getVisibility() == View.VISIBLE) {
                                    effectAdapter.setStyles(allStyles);
                                    effectGrid.postDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            effectAdapter.refreshVisible(effectGrid);
                                        }
                                    }, 200L);
                                }
                            }
                        } catch (JSONException jsonexception) {
                            jsonexception.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public final void setIconResource(int i) {
        if (panelShown) {
            iconView.setImageResource(i);
        }
    }

    /**
     * Returns -1 after closing the editor and 1 after closing an unchanged panel. It returns 0
     * when the discard dialog opens or nothing is visible, and in the last case it also clears
     * panelShown.
     */
    public final int onBackPressed() {
        int result = 0;
        if (editorPanel.getVisibility() == View.VISIBLE) {
            // An unsaved new word is abandoned: the buttons go back to add, and its segment is
            // removed below unless its id is in words.
            if (editingNew) {
                actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        ResourceIds.DrawableIds.ic_subtitle_add, 0, 0);
                deleteButton.setVisibility(View.INVISIBLE);
                actionButton.setText(ResourceIds.StringIds.subtitle_add);
            }
            panelListener.onVisibilityChanged(true);
            if (wordView != null) {
                if (hasWordWithId(wordView.getId())) {
                    thumbNailLine.setSegmentLabel(currentWord.getId(), currentWord.getText());
                } else {
                    thumbNailLine.removeSegment(wordView.getId());
                    thumbNailLine.clearSelection();
                }
                wordView.release();
                wordView = null;
            }
            currentWord = null;
            overlayLayout.removeAllViews();
            hidePanel();
            if (effectAdapter != null) {
                effectAdapter.selectStyle(-1);
            }
            editingNew = false;
            result = -1;
        } else if (panelRoot.getVisibility() == View.VISIBLE) {
            // PreviewSizer.isSameList decides whether words differs from TimelineStore. If it
            // does, the dialog offers to discard (close, reload the words, cancel) or to save
            // (saveWords, cancel).
            if (!PreviewSizer.isSameList(words, TimelineStore.getInstance().getWords())) {
                DialogUtil.createDialog(context, "\u63d0\u793a",
                        "\u60a8\u5c1a\u672a\u4fdd\u5b58\u5b57\u5e55,\u786e\u5b9a\u8981\u653e\u5f03\u5417?",
                        "\u653e\u5f03", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialoginterface, int i) {
                                close(false);
                                dialoginterface.dismiss();
                                loadWords();
                                panelListener.onCancel();
                            }
                        }, "\u4fdd\u5b58", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialoginterface, int i) {
                                dialoginterface.dismiss();
                                saveWords();
                                panelListener.onCancel();
                            }
                        }, false).show();
            } else {
                close(false);
                result = 1;
            }
        } else {
            panelShown = false;
        }
        return result;
    }

    /**
     * Closes the editor and returns to the bottom bar: it clears the input, pauses font loading,
     * hides the keyboard with flag 0 and restores the subtitle title. currentWord is left as it
     * is.
     */
    private void hidePanel() {
        textInput.setText("");
        editorPanel.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimIds.anim_out));
        if (editorPanel.getVisibility() == View.VISIBLE) {
            editorPanel.setVisibility(View.GONE);
        }
        wordListAdapterHolder.pauseLoading();
        if (bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimIds.anim_in));
        }
        ((InputMethodManager) context.getSystemService("input_method"))
                .hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        panelListener.onWordChanged(ResourceIds.StringIds.subtitle_title);
    }

    /**
     * A word still being timed is committed first, and flag true also saves currentWord and stops
     * playback. wordListAdapterHolder becomes null here, and the next show creates a new one.
     */
    private void close(boolean flag) {
        if (editingNew) {
            commitWord();
        }
        if (flag) {
            saveCurrentWord(true);
        }
        overlayLayout.removeAllViews();
        bottomBar.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimIds.anim_out));
        panelRoot.setVisibility(View.GONE);
        if (thumbNailLine != null) {
            thumbNailLine.clearAll();
        }
        scrollTimelineTo(0);
        showTime(0);
        panelShown = false;
        if (effectAdapter != null) {
            effectAdapter.release();
        }
        wordListAdapterHolder.release();
        wordListAdapterHolder = null;
        playerControl.removeListener(stateListener);
        thumbNailLine.clearSegments();
    }

    /**
     * Writes the sticker's state into currentWord and stores it in words, replacing the entry with
     * the same id or appending it. Nothing is written without both a sticker and currentWord, but
     * the title is always reset to add.
     */
    private void saveCurrentWord(boolean flag) {
        if (wordView != null) {
            if (currentWord != null) {
                // The segment's current range on the thumbnail line overrides the word's own start
                // and end.
                int[] range = thumbNailLine.getTimeRange(currentWord.getId());
                if (range != null) {
                    currentWord.setClipStart((long) range[0]);
                    currentWord.setClipEnd((long) range[1]);
                }
                if (wordView != null) {
                    // Geometry is stored as fractions of the overlay: a sticker at left 270 in a
                    // 1080-wide overlay stores 0.25. posX and posY hold the sticker's width and
                    // height fractions.
                    double d = viewWidth + 0.0;
                    double d1 = viewHeight + 0.0;
                    Double left = wordView.getLeft() / d;
                    Double top = wordView.getTop() / d1;
                    float[] center = {(float) (wordView.getCenter().x / d), (float) (wordView.getCenter().y / d1)};
                    currentWord.setLeft(left);
                    currentWord.setTop(top);
                    currentWord.setTextSize((int) wordView.getTextSize());
                    currentWord.setRotation(wordView.getRotationAngle());
                    currentWord.setFontPath(wordView.getFontPath());
                    currentWord.setTextColor(wordView.getTextColor());
                    currentWord.setPosX(wordView.getWidth() / d);
                    currentWord.setPosY(wordView.getHeight() / d1);
                    currentWord.setCenter(center);
                    currentWord.setScale(wordView.getScale());
                    currentWord.setStrokeColor(wordView.getStrokeColor());
                    currentWord.setText(wordView.getText());
                    thumbNailLine.setSegmentLabel(currentWord.getId(), currentWord.getText());
                }
                // flag true, as passed from close, also disables playback and stops the player.
                if (flag && playerControl != null) {
                    playerControl.setPlaybackEnabled(false);
                    playerControl.stop();
                }
                int i = indexOfWordId(currentWord.getId());
                if (i >= 0) {
                    words.set(i, currentWord);
                } else {
                    words.add(currentWord);
                }
                selectedWordId = 0;
                updateButtons(currentWord);
            }
            if (colorPicker != null) {
                colorPicker.resetSelection();
            }
            if (wordListAdapterHolder != null) {
                wordListAdapterHolder.cancelLoading();
            }
        }
        if (flag) {
            thumbNailLine.clearSelection();
        }
        panelListener.onWordChanged(ResourceIds.StringIds.subtitle_add);
    }

    /**
     * Closes the panel with a save, then compares words with TimelineStore's list. Only when both
     * lists have the same non-zero size and every current word equals some saved word is the write
     * skipped; two empty lists still count as changed because the loop never runs. Always returns
     * 1.
     */
    public final int saveWords() {
        close(true);
        ArrayList<WordInfo> saved = TimelineStore.getInstance().getWords();
        // store the words unless every current word is already among the saved ones
        boolean changed = true;
        if (saved != null && words.size() == saved.size()) {
            int size = words.size();
            for (int j = 0; j < size; j++) {
                WordInfo wordinfo = words.get(j);
                boolean found = false;
                int savedSize = saved.size();
                for (int k = 0; k < savedSize; k++) {
                    if (saved.get(k).equals(wordinfo)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    changed = true;
                    break;
                }
                changed = false;
            }
        }
        if (changed) {
            TimelineStore.getInstance().setWords(words);
        }
        return 1;
    }

    public final boolean isShown() {
        return panelShown;
    }

    /**
     * While a new word is being timed, its end follows i and its segment stretches to match.
     * Stickers for i are added, the timeline scrolls to i scaled by trackWidth/totalDuration, and
     * the clock updates. totalDuration must be set by onReady first.
     */
    final void onTimeChanged(int i) {
        if (currentWord != null && editingNew) {
            currentWord.setClipEnd((long) i);
            thumbNailLine.setSegmentRangeTimes(currentWord.getId(), (int) currentWord.getClipStart(), i);
        }
        updateWordViews(i);
        scrollTimelineTo((int) ((long) i * (thumbNailLine.getTrackWidth() / totalDuration)));
        showTime(i);
    }

    private void scrollTimelineTo(int i) {
        timeline.scrollToX(i);
    }

    /**
     * Ignored while the panel is hidden; otherwise stores the flag in skipDiscardWarning.
     */
    public final void onVisibilityChanged(boolean flag) {
        if (panelShown) {
            skipDiscardWarning = flag;
        }
    }

    /**
     * Host callbacks. onWordChanged receives a title string resource id, onVisibilityChanged gets
     * false when the editor opens and true when it closes, and onCancel follows the back dialog.
     */
    public interface PanelListener {
        void onCancel();

        void onWordChanged(int i);

        void onVisibilityChanged(boolean flag);
    }
}
