/*
 * Edits background music segments over a video timeline. Music entries are copied from
 * TimelineStore into musicInfos and drawn as id-keyed segments on thumbNailLine, beneath a
 * scrollable timeline whose position is read back as playback time. Adding starts
 * MoreMusicActivity with request code 119; the result becomes a segment that grows with playback
 * until applyEdit fixes its end. The selection, adding and editing flags are shared by the click,
 * touch, scroll and playback callbacks. onAttach must run first, because it supplies the
 * EditorController that onCreateView registers playbackListener with; the first onReady then lays
 * out the timeline.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.storage.AppInfo;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.EditorController;
import com.rd.xpkuisdk.MoreMusicActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.TimelineStore;
import com.rd.xpkuisdk.model.AudioInfo;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.MoreMusicInfo;
import com.rd.xpkuisdk.ui.ProgressListener;
import com.rd.xpkuisdk.ui.SubInfo;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollChangeListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;
import com.rd.xpkuisdk.videoeditor.widgets.TouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * <br> 功能简述:音乐功能
 */
public class MoreAudioFragment extends BaseFragment {

    private View rootView;
    /**
     * 当前位置时间字符文本*
     */
    private TextView timeText;
    /**
     * 播放/暂停按钮*
     */
    private ImageView playIcon;
    /**
     * Scrollable ruler; getTimelinePosition turns its scroll offset into a playback time in the
     * same units as totalDuration.
     */
    private TimelineHorizontalScrollView timeline;
    private LinearLayout timelineContainer;
    /**
     * Draws one segment per music entry, matched by MoreMusicInfo id; applyEdit reads a segment's
     * final end from it with getTimeRange.
     */
    ThumbNailLine thumbNailLine;

    /**
     * 添加/编辑音乐按钮*
     */
    private Button musicButton;
    private Button deleteButton;

    /**
     * 已加载的音乐信息*
     */
    ArrayList<MoreMusicInfo> musicInfos = new ArrayList<MoreMusicInfo>();
    /**
     * Segment being added or edited, or null while only browsing. It is a copy of a list entry, so
     * changes reach musicInfos only when saveInfo replaces the entry with the same id.
     */
    private MoreMusicInfo selectedInfo;
    View loadingView;
    /**
     * Thumbnail size from bindVideoEditor: index 0 is the track width, also used as the timeline
     * scale, and index 1 is the height.
     */
    private int[] thumbSize;
    /**
     * Set in the layout pass of onReady; it is the divisor in timeToPixel and the default end for
     * a new segment.
     */
    private int totalDuration;
    /**
     * Set when a picked music arrives, so the next onReady takes the adding branch instead of
     * laying out the timeline again.
     */
    private boolean isAdding = false;
    /**
     * Once true, onProgress stretches the selected segment's end to the current position unless
     * isEditing is set.
     */
    private boolean isPrepared = false;
    /**
     * Position captured when adding starts. It is the new segment's timeline start and the first
     * seek target after layout; it is then reset to 0.
     */
    int startPosition = 0;
    /**
     * True from onCreateView to onDestroyView; playback callbacks do nothing with views while it
     * is false.
     */
    private boolean isActive = false;

    /**
     * True when a result replaces the music of an existing segment, so no duplicate segment is
     * added and the segment is not stretched.
     */
    private boolean isEditing = false;
    /**
     * The host activity, cast in onAttach; many methods dereference it without a null check.
     */
    private EditorController editorCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = getString(R.string.more_audio);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The field survives onDestroyView, so clearing it stops a recreated view from loading the
        // store entries twice.
        musicInfos.clear();
        isActive = true;
        rootView = inflater.inflate(R.layout.fragment_more_audio, null);
        timeText = (TextView) rootView.findViewById(R.id.tv_time);
        playIcon = (ImageView) rootView.findViewById(R.id.iv_play);
        timeline = (TimelineHorizontalScrollView) rootView.findViewById(R.id.timeline);
        timelineContainer = (LinearLayout) rootView.findViewById(R.id.timeline_container);
        thumbNailLine = (ThumbNailLine) rootView.findViewById(R.id.thumbnail_line);
        musicButton = (Button) rootView.findViewById(R.id.btn_music);
        musicButton.setOnClickListener(musicButtonClick);
        deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
        // Both buttons share one listener, which dispatches on the view id.
        deleteButton.setOnClickListener(musicButtonClick);

        loadingView = rootView.findViewById(R.id.loading);
         /* 启用自动缩放 */
        timeline.enableScale();
        timeline.addScrollListener(scrollListener);
        timeline.setTouchListener(timelineListener);
        thumbNailLine.setEditListener(thumbListener);

        // The entries are copies, so an edit reaches the store only through updateMusicList(true).
        ArrayList<MoreMusicInfo> musicList = TimelineStore.getInstance().getFilteredMusicList();
        for (int i = 0; i < musicList.size(); i++) {
            MoreMusicInfo info = musicList.get(i);
            musicInfos.add(new MoreMusicInfo(info));
        }

        setPlayIcon(R.drawable.btn_play);
        musicButton.setText(R.string.music_label);
        // playbackListener must be registered here, because its first onReady performs the
        // timeline layout.
        if (editorCallback != null) {
            editorCallback.addListener(playbackListener);
            editorCallback.setPlaybackEnabled(false);
            editorCallback.setVolume(0);
        }
        thumbNailLine.enable();
        thumbNailLine.setEditable(true);
        playIcon.setOnClickListener(playButtonClick);
        // Starts in add mode; selectAt later switches the button to edit when the playhead is over
        // a segment.
        musicButton.setText(R.string.add_music);
        musicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_add, 0, 0);
        return rootView;
    }

    @Override
    public void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        // 119 is the request code used when musicButtonClick launches MoreMusicActivity.
        if (request == 119) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                if (isActive)
                    DialogUtil.createProgressDialog(getActivity(), "加载中...", false, null).show();
                musicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_done, 0, 0);
                musicButton.setText(R.string.music_done);
                // If startPosition lies inside an existing segment (with findInfoAt's 5-unit
                // margin), the picked music replaces that segment's music instead of creating a
                // new one.
                MoreMusicInfo organSameInfo = findInfoAt(startPosition);
                if (organSameInfo != null) {
                    selectedInfo = new MoreMusicInfo(organSameInfo);
                } else {
                    selectedInfo = null;
                }
                isAdding = true;
                AudioMusicInfo musicInfo = data.getParcelableExtra("musicinfo.....");
                Log.e("mix.fac....", factor + "...");
                if (selectedInfo == null) {
                    // The new segment runs from startPosition to the end of the video at the
                    // current factor as volume. For example, with startPosition 3000 and
                    // totalDuration 20000 it spans 3000–20000 until applyEdit shortens it.
                    AudioObject mediaObject = (AudioObject) EnhanceVideoEditor.createMediaObject(musicInfo.getPath());
                    mediaObject.setVolume(factor);
                    mediaObject.setTimeline(startPosition, totalDuration);
                    mediaObject.setClipRange(musicInfo.getTrimStart(), musicInfo.getTrimEnd());
                    selectedInfo = new MoreMusicInfo(mediaObject);
                    // The AudioInfo mirrors the timeline bounds; segments, findInfoAt and
                    // isMusicListChanged all read these values.
                    AudioInfo audioInfo = new AudioInfo(mediaObject.getTimelineStart());
                    audioInfo.setEnd(mediaObject.getTimelineEnd());
                    audioInfo.setMusicInfo(musicInfo);
                    selectedInfo.setAudioInfo(audioInfo);
                    // The id is new to the list, so saveInfo appends it.
                    saveInfo(selectedInfo);
                } else {
                    // Stops the next onReady from adding a second segment and stops onProgress
                    // from moving this segment's end.
                    isEditing = true;
                    AudioInfo audioInfo = selectedInfo.getAudioInfo();
                    // If the selected entry has no AudioInfo, the picked music is not applied;
                    // only the flags above change.
                    if (audioInfo != null) {
                        audioInfo.getMusicInfo().copyFrom(musicInfo);
                        selectedInfo.getMediaObject().setPath(musicInfo.getPath());
                        selectedInfo.getMediaObject().setClipRange(musicInfo.getTrimStart(), musicInfo.getTrimEnd());
                        saveInfo(selectedInfo);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling the picker drops the pending selection and leaves edit mode.
                selectedInfo = null;
                thumbNailLine.clearSelection();
                isEditing = false;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onresume.....", toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("onPause.....", toString());

    }

    @Override
    public void onDestroyView() {
        // Hides the volume factor view and clears the selection before isActive turns false and
        // the listener is removed, so later callbacks leave the views alone.
        sendFactorBroadcast(false, 0);
        resetState();
        Log.e("ondestoryview....", "..." + toString());
        isActive = false;
        editorCallback.removeListener(playbackListener);
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("ondestory fragment.......", "... ..." + toString() + "...medialist." + musicInfos.hashCode());
        getActivity();
    }

    /**
     * 保存或还原列表中的值
     *
     * @param save 是否保存, {@code true} 保存，{@code false} 还原
     */
    public final void updateMusicList(boolean save) {
        // Saving pushes the working list into the store. Restoring discards the local edits by
        // copying the store entries again. Either way, playback is enabled afterwards.
        if (save) {
            TimelineStore store = TimelineStore.getInstance();
            thumbNailLine.getSegments();
            store.setMusicList(this.musicInfos);
        } else {
            this.musicInfos.clear();
            ArrayList<MoreMusicInfo> musicList = TimelineStore.getInstance().getFilteredMusicList();
            int size = musicList.size();
            for (int i = 0; i < size; i++) {
                MoreMusicInfo info = musicList.get(i);
                this.musicInfos.add(new MoreMusicInfo(info));
            }

        }
        editorCallback.setPlaybackEnabled(true);
    }

    /**
     * 是否修改
     */

    public final boolean isMusicListChanged() {
        ArrayList<MoreMusicInfo> musicList = TimelineStore.getInstance().getFilteredMusicList();
        int size = musicList.size();
        // A different count, or any AudioInfo that differs at the same index, counts as a change.
        // For example, 2 entries in the store against 3 local entries returns true without
        // comparing them, and the same segments in another order also count as changed.
        if (size == this.musicInfos.size()) {
            for (int i = 0; i < size; i++) {
                if (!this.musicInfos.get(i).getAudioInfo().equals(musicList.get(i).getAudioInfo())) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * onReady has two roles: after a music result it starts playing the new segment, and otherwise
     * it lays out the timeline and restores the segments.
     */
    private EditorController.StateListener playbackListener = new EditorController.StateListener() {
        @Override
        public final void onReady() {
            Log.e("prepaed....", "...." + isActive + "...." + isAdding);
            if (isActive) {
                if (isAdding) {
                    editorCallback.setPlaybackEnabled(true);
                    isAdding = false;
                    if (selectedInfo != null) {
                        // The start time is passed to editorCallback.setVolume before playback
                        // begins. The local play() then calls editorCallback.stop() and shows the
                        // pause icon.
                        editorCallback.setVolume(startPosition);
                        editorCallback.play();
                        play();
                        // Smooth scrolling stays off while the segment is playing; resetState
                        // turns it back on.
                        timeline.setSmoothScrollingEnabled(false);
                        if (!isEditing) {
                            // The segment uses the entry's id so that thumbListener, getTimeRange
                            // and removeSegment can find the entry later.
                            thumbNailLine.addSegment(selectedInfo.getAudioInfo().getStart(),
                                    selectedInfo.getAudioInfo().getEnd(), "", selectedInfo.getId());
                        }

                        isPrepared = true;
                    }
                } else {
                    // Layout branch: sizes the thumbnail line and its container from the editor
                    // and the screen width.
                    EnhanceVideoEditor ve = editorCallback.getEditor();

                    totalDuration = editorCallback.getDuration();
                    int width = AppInfo.getDisplayMetrics().widthPixels / 2;
                    // The marker sits at half the screen width minus the play icon width; time 0
                    // is aligned under it.
                    timeline.setMarkerPosition(width - playIcon.getWidth());
                    thumbSize = thumbNailLine.bindVideoEditor(ve, timeline.getMarkerPosition());
                    /****设置最小刻度宽度*********/
                    timeline.setScale(thumbSize[0]);
                    /*** 设置时间轴的宽度 */
                    timeline.setContentWidth(ve.getDuration());
                    // The track is widened by the touch slop on each side so the edge handles can
                    // be grabbed. For example, with track width 2000, slop 10, marker 500 and
                    // half-width 540, the width is 2020, the left margin 490 and the right margin
                    // 530.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            thumbSize[0] + thumbNailLine.getTouchSlop() * 2, thumbSize[1]);
                    lp.setMargins(timeline.getMarkerPosition() - thumbNailLine.getTouchSlop(), 0,
                            width - thumbNailLine.getTouchSlop(), 0);

                    thumbNailLine.setLayoutParams(lp);
                    // 重新设置容器参数
                    FrameLayout.LayoutParams contailerParam = new FrameLayout.LayoutParams(
                            lp.width + lp.leftMargin + lp.rightMargin, lp.height);
                    contailerParam.setMargins(0, 0, 0, 0);
                    timelineContainer.setLayoutParams(contailerParam);
                    thumbNailLine.setViewportWidth(width + timeline.getMarkerPosition());
                    thumbNailLine.hideText();
                    // Runs 200 ms later on loadingView's handler, after the new layout has been
                    // applied, to draw the segments and restore the playhead.
                    loadingView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<SubInfo> infos = new ArrayList<SubInfo>();
                            // Each entry becomes a SubInfo built from its start, end and id.
                            for (int i = 0, musicSize = musicInfos.size(); i < musicSize; i++) {
                                MoreMusicInfo info = musicInfos.get(i);
                                infos.add(new SubInfo(info.getAudioInfo().getStart(), info.getAudioInfo().getEnd(),
                                        info.getId()));
                            }
                            thumbNailLine.setSegments(infos);
                            loadingView.setVisibility(View.GONE);
                            // Restores the playhead to the position saved before the music picker
                            // was opened, then resets startPosition to 0.
                            seekTo(startPosition);
                            selectAt(startPosition);
                            thumbNailLine.updateViewport(timeToPixel(startPosition));
                            startPosition = 0;
                        }
                    }, 200);
                    editorCallback.play();
                }
            }
        }

        @Override
        public final void onProgress(int currentPosition) {
            if (isActive) {

                // The timeline follows playback; when a segment is selected, seekTo may instead
                // apply the edit as a following segment gets near.
                seekTo(currentPosition);
                setTimeText(currentPosition);
                if (isPrepared && !isEditing) {
                    // The newly added segment grows with playback, so its end is the position
                    // where playback stopped.
                    thumbNailLine.setSegmentEnd(selectedInfo.getId(), currentPosition);
                }
            }
        }

        @Override
        public final void onComplete() {
            if (isActive) {
                // Moves the timeline to the end of the track and shows the full duration.
                refreshProgress();
            }
            if (selectedInfo != null) {
                // A segment still growing when playback ends is given its final end here.
                applyEdit(false);
            }
            startPosition = 0;
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement EditorController.
        editorCallback = (EditorController) activity;
        Log.e("onAttach.....", (editorCallback != null) + ".....");
    }

    public final void seekTo(int position) {
        // While a segment is selected, the loop finds the earliest start among the other segments
        // that begin at or after position. Within 500 of that start the edit is applied, so the
        // segment does not run into the next one. For example, with the next start at 8000,
        // position 7600 applies the edit and 7400 only scrolls.
        if (selectedInfo != null) {
            int endTime = totalDuration;
            if (selectedInfo != null) {
                for (MoreMusicInfo info : musicInfos) {
                    AudioInfo audioInfo = info.getAudioInfo();
                    int id = selectedInfo.getId();
                    if (id != info.getId() && position <= audioInfo.getStart()) {
                        endTime = Math.min(info.getAudioInfo().getStart(), endTime);
                    }
                }
            }
            // If no later segment exists, endTime stays totalDuration and the view only scrolls.
            if (endTime != totalDuration && endTime - 500 <= position) {
                applyEdit(false);
            } else {
                scrollTo(timeToPixel(position));
            }
        } else {
            scrollTo(timeToPixel(position));
        }
    }

    private int timeToPixel(long read) {
        // Scales a time by the track width per time unit. For example, with track width 1000.0 and
        // totalDuration 20000, time 4000 maps to 200 px.
        return (int) (read * (thumbNailLine.getTrackWidth() / totalDuration));
    }

    public final void refreshProgress() {
        scrollTo((int) thumbNailLine.getTrackWidth());
        setTimeText(totalDuration);
        playIcon.setImageResource(R.drawable.btn_play);
    }

    private void scrollTo(int pos) {
        timeline.scrollToX(pos);
    }

    private void setTimeText(int time) {
        timeText.setText(TimeFormat.format(time));
    }

    /**
     * 音乐按钮与删除按钮的点击处理
     */
    private View.OnClickListener musicButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The action depends on the button's current text: edit_music selects a segment,
            // add_music opens the picker, and any other text means done.
            int id = view.getId();
            if (id == R.id.btn_music) {
                String btnText = musicButton.getText().toString();
                if (btnText.equals(getString(R.string.edit_music))) {
                    pause();
                    // Selects the segment under the playhead, highlights it and shows the factor
                    // view with that segment's volume.
                    MoreMusicInfo info = selectAt(editorCallback.getPosition());
                    if (info != null) {
                        thumbNailLine.selectSegment(info.getId());
                        sendFactorBroadcast(true, info.getMediaObject().getVolume());
                        musicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_done, 0, 0);
                        musicButton.setText(R.string.music_done);
                    }
                    return;
                } else if (btnText.equals(getString(R.string.add_music))) {
                    // Adding is ignored when less than 500 remains. For example, with duration
                    // 20000, position 19600 does nothing.
                    if (editorCallback.getPosition() <= editorCallback.getDuration() - 500) {
                        pause();
                        // Must be saved before launching, because onActivityResult and onReady
                        // read it as the new segment's start.
                        startPosition = editorCallback.getPosition();
                        getActivity().startActivityForResult(new Intent(getActivity(), MoreMusicActivity.class), 119);
                        getActivity().overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    }
                    return;
                } else {
                    // Done with a selection applies the edit without reloading; done without one
                    // only clears the highlight and refreshes the buttons.
                    if (selectedInfo != null) {
                        applyEdit(true);
                    } else {
                        sendFactorBroadcast(false, 0);
                        thumbNailLine.clearSelection();
                        selectAt(editorCallback.getPosition());
                    }
                    return;
                }

            } else if (id == R.id.btn_delete) {
                int position = timeline.getTimelinePosition();
                // Without a selection, the segment under the playhead is removed. With one,
                // removing the copy held in selectedInfo depends on MoreMusicInfo.equals matching
                // the list entry.
                if (selectedInfo == null) {
                    MoreMusicInfo info = findInfoAt(position);
                    if (info != null) {
                        musicInfos.remove(info);
                        thumbNailLine.removeSegment(info.getId());
                    }
                } else {
                    musicInfos.remove(selectedInfo);
                    thumbNailLine.removeSegment(selectedInfo.getId());
                    resetState();
                }
                selectAt(position);
                editorCallback.setPlaybackEnabled(true);
            }

        }
    };
    private View.OnClickListener playButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a segment is selected the button applies the edit instead of toggling
            // playback; either way the highlight is cleared and the factor view is hidden.
            if (selectedInfo != null) {
                applyEdit(false);
            } else if (editorCallback != null) {
                if (editorCallback.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
            thumbNailLine.clearSelection();
            sendFactorBroadcast(false, 50);
        }
    };

    private ProgressListener thumbListener = new ProgressListener() {
        @Override
        public void onProgress(int id, int startTime, int endTime) {
            // Dragging a segment's bounds pauses playback and writes the new start and end into
            // both the selected copy and the list entry with that id.
            pause();
            if (selectedInfo != null) {
                selectedInfo.getAudioInfo().setStart(startTime);
                selectedInfo.getAudioInfo().setEnd(endTime);
            }

            int index = indexOfInfo(id);
            if (index >= 0) {
                MoreMusicInfo info = musicInfos.get(index);
                if (info != null) {
                    if (id == info.getId()) {
                        AudioInfo audioInfo = info.getAudioInfo();
                        audioInfo.setStart(startTime);
                        audioInfo.setEnd(endTime);
                    }
                }
            }
        }

        @Override
        public void onSecondaryProgress(int id, int start, int trimEnd) {
            Log.e("ontouch..", id + "....." + start + "....." + trimEnd);
            // Same update as onProgress, for the other drag callback of the thumbnail line.
            pause();
            if (selectedInfo != null) {
                selectedInfo.getAudioInfo().setStart(start);
                selectedInfo.getAudioInfo().setEnd(trimEnd);
            }

            int index = indexOfInfo(id);
            if (index >= 0) {
                MoreMusicInfo info = musicInfos.get(index);
                if (info != null) {
                    if (id == info.getId()) {
                        AudioInfo audioInfo = info.getAudioInfo();
                        audioInfo.setStart(start);
                        audioInfo.setEnd(trimEnd);
                    }
                }
            }
        }

        //选中某一段
        @Override
        public void onStateChange(boolean isChecked, int id) {
            Log.e("onCheckItem..", id + "....." + isChecked);
            // Choosing another segment first applies any pending edit; otherwise playback is only
            // paused.
            if (selectedInfo != null) {
                applyEdit(false);
            } else {
                pause();
            }

            int index = indexOfInfo(id);
            if (index >= 0) {
                // Works on a copy; saveInfo in applyEdit later replaces the list entry that has
                // the same id.
                selectedInfo = new MoreMusicInfo(musicInfos.get(index));
                thumbNailLine.selectSegment(selectedInfo.getId());
                sendFactorBroadcast(true, selectedInfo.getMediaObject().getVolume());
                Log.e("onCheckItem.....", selectedInfo.getId() + ".........." + id);
            }

        }

        @Override
        public void onFinish() {

        }
    };

    private TouchListener timelineListener = new TouchListener() {
        @Override
        public void onUp() {
            timeline.clearTouching();
        }

        @Override
        public void onMove() {
            // Each move passes the timeline time to editorCallback.setVolume, updates the time
            // label and refreshes the buttons for that time.
            int time = timeline.getTimelinePosition();
            // 修改当前的播放进度
            if (editorCallback != null) {
                editorCallback.setVolume(time);
            }
            setTimeText(time);
            //显示选中的音乐信息
            selectAt(time);
        }

        @Override
        public void onDown() {
            // Touching the timeline pauses playback before the current time is applied.
            pause();
            int time = timeline.getTimelinePosition();
            // 修改当前的播放进度
            if (editorCallback != null) {
                editorCallback.setVolume(time);
            }
            setTimeText(time);
            selectAt(time);
        }

    };

    private ScrollChangeListener scrollListener = new ScrollChangeListener() {

        @Override
        public void onScrolled(int scrollX, boolean byUser) {
            int currentTime = timeline.getTimelinePosition();
            thumbNailLine.updateViewport(timeline.getScrollX());
            // 修改当前的播放进度
            if (!byUser && editorCallback != null) {
                editorCallback.setVolume(currentTime);
            }
            setTimeText(currentTime);
            //显示选中的音乐信息
            selectAt(currentTime);
        }

        @Override
        public void onScrollSettled(int scrollX, boolean byUser) {
            thumbNailLine.updateViewport(timeline.getScrollX());
            int time = timeline.getTimelinePosition();
            if (editorCallback != null) {
                editorCallback.setVolume(time);
            }
            setTimeText(time);
            selectAt(time);
        }

        @Override
        public void onTouchDown(int scrollX, boolean byUser) {
            int currentTime = timeline.getTimelinePosition();
            thumbNailLine.updateViewport(timeline.getScrollX());
            // Playback is paused only when the scroll was not started by the user.
            if (!byUser) {
                pause();
                if (editorCallback != null) {
                    editorCallback.setVolume(currentTime);
                }
            }
            setTimeText(currentTime);
            selectAt(currentTime);
        }
    };

    /**
     * Leaves edit mode: drops the selection, turns smooth scrolling back on, clears both flags and
     * re-enables playback.
     */
    private void resetState() {
        selectedInfo = null;
        timeline.setSmoothScrollingEnabled(true);
        isPrepared = false;
        isEditing = false;
        editorCallback.setPlaybackEnabled(true);
    }

    private void sendFactorBroadcast(boolean isShow, int num) {
        // Only showing the view stores num as factor; hiding keeps the last factor. getActivity()
        // must be non-null at this point.
        if (isShow) {
            this.factor = num;
        }
        Intent intent = new Intent("actionfactorview_Action");
        intent.putExtra("canshow", isShow);
        intent.putExtra("factor_progress", num);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Volume for newly added segments and the last value shown in the factor view.
     */
    private int factor = 50;

    public final void setFactor(int seekBar) {
        Log.e("onSeekbarChangeListener...", "..progress" + seekBar);
        factor = seekBar;
        // Sets the volume on the selected copy only; it reaches musicInfos when saveInfo stores
        // that copy.
        if (selectedInfo != null) {
            selectedInfo.getMediaObject().setVolume(factor);
        }
    }

    /**
     * 应用一个修改到视频
     * 当基本数据信息有变化时，调用
     *
     * @param isReload 是否需要重新加载
     */
    private void applyEdit(boolean isReload) {
        // Requires selectedInfo to be non-null; every caller in this class checks that first. The
        // segment's end becomes the thumbnail line's end for its id, and its start is kept. For
        // example, a range of {3000, 7600} gives a media timeline of 3000–7600.
        pause();
        // Used only for the elapsed-time log below.
        long time = System.currentTimeMillis();
        if (isReload)
            DialogUtil.createProgressDialog(getActivity(), "加载中...", false, null).show();
        musicButton.setText(R.string.add_music);

        int[] timeRange = thumbNailLine.getTimeRange(selectedInfo.getId());
        selectedInfo.getAudioInfo().setEnd(timeRange[1]);
        selectedInfo.getMediaObject().setTimeline(selectedInfo.getMediaObject().getTimelineStart(), timeRange[1]);

        saveInfo(selectedInfo);
        // 恢复总控制器的播放状态
        resetState();
        int time1 = editorCallback.getPosition();
        selectAt(time1);
        thumbNailLine.clearSelection();
        selectAt(editorCallback.getPosition());
        sendFactorBroadcast(false, 0);
        if (isReload) {
            // When reloading, the segment's end time is passed to setVolume before playback
            // restarts.
            editorCallback.setVolume(timeRange[1]);
            Log.e("shichag.", "" + (System.currentTimeMillis() - time));
            editorCallback.play();
            play();
        }
    }

    private void saveInfo(MoreMusicInfo info) {
        if (info != null) {
            // Replaces the entry with the same id, or appends it; null is ignored.
            int index = indexOfInfo(info.getId());
            if (index < 0 || index > musicInfos.size() - 1) {
                musicInfos.add(info);
            } else {
                musicInfos.set(index, info);
            }
        }
    }

    /***
     * 查找某个id 存在的位置
     *
     * @return 如果没有找到，返回-1
     */
    private int indexOfInfo(int id) {
        // Linear search that returns the first entry with a matching id.
        for (int i = 0, size = musicInfos.size(); i < size; i++) {
            if (id == musicInfos.get(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    private void play() {
        // Calls editorCallback.stop() and switches the icon to pause.
        editorCallback.stop();
        setPlayIcon(R.drawable.btn_pause);
    }

    private void pause() {
        // Calls editorCallback.prepare() and switches the icon to play.
        editorCallback.prepare();
        setPlayIcon(R.drawable.btn_play);
    }

    /**
     * 在指定位置查找信息
     */
    public final MoreMusicInfo findInfoAt(int time) {
        for (MoreMusicInfo info : musicInfos) {
            AudioInfo audioInfo = info.getAudioInfo();
            // Uses a margin of 5 on each side, and the first match in list order wins. For
            // example, a segment from 3000 to 7600 matches times 2995 through 7604.
            if (audioInfo.getStart() - 5 <= time && time < audioInfo.getEnd() + 5) {
                return info;
            }
        }
        return null;
    }

    /**
     * 显示在time时间的音乐按钮信息
     */
    final MoreMusicInfo selectAt(int time) {
        MoreMusicInfo info = findInfoAt(time);
        updateButtons(info != null ? info.getAudioInfo() : null);
        return info;
    }

    private void updateButtons(AudioInfo info) {
        // With no selection, the buttons offer edit when a segment is under the playhead and add
        // otherwise; with a selection they always show done and delete.
        if (selectedInfo == null) {
            if (info != null) {
                musicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_edit, 0, 0);
                deleteButton.setVisibility(View.VISIBLE);
                musicButton.setText(R.string.edit_music);
            } else {
                musicButton.setText(R.string.add_music);
                musicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_add, 0, 0);
                deleteButton.setVisibility(View.GONE);
            }
        } else {// 编辑
            musicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_done, 0, 0);
            deleteButton.setVisibility(View.VISIBLE);
            musicButton.setText(R.string.music_done);
        }
    }

    /**
     * 设置播放按钮图标
     */
    private void setPlayIcon(int resId) {
        playIcon.setImageResource(resId);
    }

    public final List<MediaObject> getMediaObjects() {
        List<MediaObject> mediaList = new ArrayList<MediaObject>();
        // Collects each non-null entry's MediaObject as returned by getMediaObject, in list order.
        for (int i = 0, size = musicInfos.size(); i < size; i++) {
            MoreMusicInfo info = musicInfos.get(i);
            if (info != null) {
                MediaObject mediaObject = info.getMediaObject();
                mediaList.add(mediaObject);
            }
        }

        return mediaList;
    }


}
