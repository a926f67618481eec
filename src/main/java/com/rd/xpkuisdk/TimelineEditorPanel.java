/*
 * Drives a horizontal thumbnail timeline for splitting one video into clips and reordering them,
 * and reports seeks, splits and the final clip list through TimelineCallback. showVideo prepares
 * an editor on a background thread, and the handler then builds the thumbnail strip, sizes the
 * scroll view and container around a marker, and may show a guide. Scroll and touch events turn
 * the scroll offset into a timeline time, using the clip under the marker or, with no clips, the
 * scroll view itself, then update the offset label and forward the time. The split button cuts at
 * the marker and a long press lifts a clip as a bitmap for dragging. Confirm turns the clips into
 * VideoObjects, and confirm, cancel and back all end in resetPanel; the loading and scrollEnabled
 * flags decide which events reach the callback.
 */
package com.rd.xpkuisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.storage.AppInfo;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.ClipFrame;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.DraggedView;
import com.rd.xpkuisdk.ui.PopupHelper;
import com.rd.xpkuisdk.ui.PriviewLayout;
import com.rd.xpkuisdk.ui.PriviewLinearLayout;
import com.rd.xpkuisdk.ui.VideoThumbNailView;
import com.rd.xpkuisdk.ui.VideoThumbNailView.TimelineClip;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.EditorState;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.SizeConfig;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollChangeListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;
import com.rd.xpkuisdk.videoeditor.widgets.TouchListener;

import java.util.ArrayList;
import java.util.List;

public final class TimelineEditorPanel {
    private Context mContext;
    private VideoObject mVideo;
    private View mContentView;
    private FrameLayout mTipFrameLayout;
    /**
     * Total duration from the prepared editor; when there are no clips it is used to keep a split
     * away from the end.
     */
    private int mDuration;
    private TimelineCallback mEditorCallback;
    private LinearLayout mThumbContainer;
    private TimelineHorizontalScrollView mScrollView;
    private VideoThumbNailView mThumbnailView;
    private DraggedView mDragView;
    private PriviewLinearLayout mPriviewLayout;
    private PriviewLayout mVideoPreviewLayout;
    private TextView mDurationTextView;
    private DraggedView.DragStateListener mDragListener = new DraggedView.DragStateListener() {
        // On drop, the selected clip is committed at its dragged position through updateClip
        // before the strip is re-laid out.
        @Override
        public void onDrop() {
            TimelineClip mSelectedClip = mThumbnailView.getSelectedClip();
            if (mSelectedClip != null) {
                mThumbnailView.updateClip(mSelectedClip);
            }
            if (mTipFrameLayout.getVisibility() == View.VISIBLE) {
                mTipFrameLayout.setVisibility(View.GONE);
            }
            mVideoPreviewLayout.setDragMode(false);
            mPriviewLayout.setScrollEnabled(true);
            if(mThumbnailView.getClips().size()<0) {
                handleBackPressed();
            }else{
                // Same sizing as refreshLayout: the strip width is the right edge of the clips'
                // total bounds, the left margin is the marker position and the right margin is
                // half the screen width, and the container is widened by both margins.
                Rect tb=	mThumbnailView.getTotalBounds();
                mScrollView.setScale(tb.right);
                mScrollView.setContentWidth( (int)mThumbnailView.getScale());
                DisplayMetrics displayMetrics = AppInfo.getDisplayMetrics();
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(tb.right, SizeConfig.thumbHeight);
                p.setMargins(mScrollView.getMarkerPosition(), 0,displayMetrics.widthPixels / 2, 0);
                mThumbnailView.setLayoutParams(p);
                FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(p.width+p.leftMargin+p.rightMargin,p.height);
                p1.setMargins(0, 3,0,0);
                mThumbContainer.setLayoutParams(p1);
                // After 200 ms the current scroll offset is turned back into a timeline time, and
                // the rebuilt clip list is sent with it through onSeekWithClips.
                mScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int scrollX = mScrollView.getScrollX();
                        int timelinePosition;
                        if (hasClips()) {
                            TimelineClip clip = mThumbnailView.clipAtScroll(scrollX);
                            if (clip != null) {
                                // Timeline time is the clip's timeline start plus the offset
                                // inside the clip; for example, a start of 2000 and an offset of
                                // 1500 give 3000.
                                int timelineTime = clip.getTimelineStart()
                                        + clipOffsetAt(clip, scrollX);
                                timelineTime = (int) Math.max(
                                        timelineTime, Math.min(timelineTime, clip.getTimelineEnd()));
                                timelinePosition = timelineTime;
                            } else {
                                // A scroll point that lies in no clip maps to time 0.
                                timelinePosition = 0;
                            }
                        } else {
                            // With no clips, the scroll view's own scaled position is used
                            // directly.
                            timelinePosition = mScrollView.getTimelinePosition();
                        }
                        mEditorCallback.onSeekWithClips(buildVideoObjects(), timelinePosition);
                        int value;
                        if (hasClips()) {
                            TimelineClip c = mThumbnailView.clipAtScroll(scrollX);
                            if (c != null) {
                                value = clipOffsetAt(c, scrollX);
                            } else {
                                value = 0;
                            }
                        } else {
                            value = mScrollView.getTimelinePosition();
                        }
                        // The label shows the offset within the clip under the marker, not the
                        // absolute timeline time.
                        updateOffsetLabel(value);
                    }
                }, 200);
            }
        }

        // Cancel clears the selection without calling updateClip, so the strip keeps its previous
        // order.
        @Override
        public void onDragCancel() {
            if (mTipFrameLayout.getVisibility() == View.VISIBLE) {
                mTipFrameLayout.setVisibility(View.GONE);
            }
            mThumbnailView.setSelectedClip(null);
            mVideoPreviewLayout.setDragMode(false);
            mPriviewLayout.setScrollEnabled(true);
        }
    };
    /**
     * Captured once when the panel is created; the long press uses it to cap the drag preview at
     * two thirds of the screen width.
     */
    private DisplayMetrics screenMetrics = AppInfo.getDisplayMetrics();
    /**
     * All three handlers act only when the event is not flagged fromUser and a video is loading.
     * Each computes the timeline time and the in-clip offset, updates the label and, if
     * scrollEnabled, forwards the time; they differ only in which callback they use.
     */
    private ScrollChangeListener scrollListener = new ScrollChangeListener() {

        @Override
        public void onScrolled(int scrollX, boolean fromUser) {
            if(!fromUser  && loading){
            int timelinePosition;
            if (hasClips()) {
                TimelineClip clip = mThumbnailView.clipAtScroll(scrollX);
                if (clip != null) {
                    int timelineTime = clip
                            .getTimelineStart()
                            + clipOffsetAt(clip, scrollX);
                    timelineTime = (int) Math.max(
                            timelineTime, Math.min(timelineTime, clip.getTimelineEnd()));
                    timelinePosition = timelineTime;
                } else {
                    timelinePosition = 0;
                }
            } else {
                timelinePosition = mScrollView.getTimelinePosition();
            }
           int seekPosition;
                seekPosition = timelinePosition;
                int value;
                if (hasClips()) {
                    TimelineClip c = mThumbnailView.clipAtScroll(scrollX);
                    if (c != null) {
                        value = clipOffsetAt(c, scrollX);
                    } else {
                        value = 0;
                    }
                } else {
                    value = mScrollView.getTimelinePosition();
                }
                updateOffsetLabel(value);

            // onScrolled reports through onScrollPosition.
            if(scrollEnabled)
            mEditorCallback.onScrollPosition(seekPosition);
        }
        }

        @Override
        public void onScrollSettled(int scrollX, boolean fromUser) {
            if(!fromUser && loading){
            int timelinePosition;
            if (hasClips()) {
                TimelineClip clip = mThumbnailView.clipAtScroll(scrollX);
                if (clip != null) {
                    int timelineTime =  clip
                            .getTimelineStart()
                            + clipOffsetAt(clip, scrollX);
                    timelineTime = (int) Math.max(
                            timelineTime, Math.min(timelineTime, clip.getTimelineEnd()));
                    timelinePosition = timelineTime;
                } else {
                    timelinePosition = 0;
                }
            } else {
                timelinePosition = mScrollView.getTimelinePosition();
            }

            int seekPosition;
                seekPosition = timelinePosition;
            int value;
            if (hasClips()) {
                TimelineClip c = mThumbnailView.clipAtScroll(scrollX);
                if (c != null) {
                    value = clipOffsetAt(c, scrollX);
                } else {
                    value = 0;
                }
            } else {
                value = mScrollView.getTimelinePosition();
            }
            updateOffsetLabel(value);
                // A settled scroll is forwarded through onPreviewSeek.
                if(scrollEnabled)
            mEditorCallback.onPreviewSeek(seekPosition);
        }
        }

        @Override
        public void onTouchDown(int scrollX, boolean fromUser) {
            if(!fromUser && loading){

            int timelinePosition;
            if (hasClips()) {
                TimelineClip clip = mThumbnailView.clipAtScroll(scrollX);
                if (clip != null) {
                    int timelineTime =  clip
                            .getTimelineStart()
                            + clipOffsetAt(clip, scrollX);
                    timelineTime = (int) Math.max(
                            timelineTime, Math.min(timelineTime, clip.getTimelineEnd()));
                    timelinePosition = timelineTime;
                } else {
                    timelinePosition = 0;
                }
            } else {
                timelinePosition = mScrollView.getTimelinePosition();
            }

            int seekPosition;
                seekPosition = timelinePosition;
            int value;
            if (hasClips()) {
                TimelineClip c = mThumbnailView.clipAtScroll(scrollX);
                if (c != null) {
                    value = clipOffsetAt(c, scrollX);
                } else {
                    value = 0;
                }
            } else {
                value = mScrollView.getTimelinePosition();
            }
            updateOffsetLabel(value);
            // A touch-down is forwarded through onSeek.
            if(scrollEnabled)
                mEditorCallback.onSeek(seekPosition);
        }
        }
    };
    /**
     * False until showVideo; while false, the scroll listener updates the label but makes no seek
     * callbacks, and a touch-down does not pause.
     */
    private boolean scrollEnabled=false;
    private final View.OnClickListener seekClickListener = new View.OnClickListener() {

        // A cut must leave more than this amount of clip time on each side.
        final int minGap = 50;

        @Override
        public void onClick(View v) {
            // onSeek(-1) is sent before any split check, even when the split is then refused.
            mEditorCallback.onSeek(-1);
            if (hasClips()) {
                TimelineClip c = mThumbnailView.clipAtScroll(mScrollView.getScrollX());
                if (c != null) {
                    // Same time mapping as the scroll handlers, using a fresh read of the scroll
                    // offset.
                    int cur = 0;
                    {
                        int scrollX = mScrollView.getScrollX();
                        TimelineClip clip = mThumbnailView.clipAtScroll(scrollX);
                        if (clip != null) {
                            int timelineTime =  clip
                                    .getTimelineStart()
                                    + clipOffsetAt(clip, scrollX);
                            timelineTime = (int) Math.max(
                                    timelineTime, Math.min(timelineTime, clip.getTimelineEnd()));
                            cur = timelineTime;
                        } else {
                            cur = 0;
                        }
                    }

                    // position becomes the offset within clip c, and negative values are raised to
                    // 0.
                    int position = cur;
                    position -= c.getTimelineStart();
                    if (position < 0) {
                        position = 0;
                    }
                    boolean canSeek = true;
                    // Both sides of the cut must exceed minGap. With a clip from 1000 to 5000, a
                    // marker time of 1030 gives a position of 30 and the split is refused; a time
                    // of 3000 leaves 2000 on each side and the split proceeds.
                    if (!(position > minGap && c.getTimelineEnd()
                            - c.getTimelineStart() - position > minGap)) {
                        canSeek = false;
                    }
                    if (canSeek) {

                        // The cut time is recomputed from the pixel fraction: scrollX 300, clip
                        // left 100 and width 400 give 0.5, and with duration 4000 and start 1000
                        // that makes ts 3000.
                        double percent = ((double)(mScrollView.getScrollX() - c.getScreenBounds().left) + (0))
                                / c.getScreenBounds().width();
                        int ts = (int) (((c.getDuration()) * percent) + c
                                .getTimelineStart());
                        // After the split, the new clip list is sent with the cut time, and then
                        // the strip is resized.
                        mThumbnailView.splitAt(ts);
                        mEditorCallback.onSeekWithClips(buildVideoObjects(), ts);
                        refreshLayout();
                    } else {
                        ExitHelper.showToast(mContext,R.string.split_too_close);
                    }
                }else{
                    // Shown when the marker is over no clip.
                    ExitHelper.showToast(mContext,R.string.split_no_clip);
                }

            }else{
                // Without clips, the cut time is the scroll view's position, refused when it is
                // within 50 of the start or of mDuration.
                long position =mScrollView.getTimelinePosition();
                if(!(position<50)&&!(mDuration - position <50)){
                    mThumbnailView.splitAt((int)position);
                    mEditorCallback.onSeekWithClips(buildVideoObjects(), (int)position);
                    refreshLayout();
                }else {
                    ExitHelper.showToast(mContext, R.string.split_too_close);
                }
            }
        }
    };
    /**
     * True from showVideo until resetPanel; the scroll listener ignores events while it is false,
     * and isLoading exposes it.
     */
    private boolean loading=false;
    /**
     * Message code that showVideo's background task uses to hand the prepared editor to the
     * handler.
     */
    private final int downloadMessageWhat=6;

    /**
     * Default-constructed, so it runs on the thread that created the panel; it completes showVideo
     * once the editor is prepared.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case downloadMessageWhat:
                    int halfDisplayW = AppInfo.getDisplayMetrics().widthPixels / 2;
                    View timelineContentView=rootView.findViewById(R.id.timeline_content);
                    // The marker position is half the screen width minus the right edge of
                    // timeline_content, and it becomes the strip's left margin, so at scroll 0 the
                    // strip starts at the marker.
                    int markerPosition =halfDisplayW-timelineContentView.getRight();
                    mScrollView.setMarkerPosition(markerPosition);
                    // The message object is the EnhanceVideoEditor built in showVideo, and its
                    // duration becomes mDuration.
                    EnhanceVideoEditor editor=(EnhanceVideoEditor)msg.obj;
                    mDuration=editor.getDuration();
                    mScrollView.getMarkerPosition();
                    // buildThumbnails returns the strip size as {width, height}; the width sets
                    // the scroll scale and the editor duration sets the content width.
                    int wll[]=mThumbnailView.buildThumbnails(editor, mVideo);
                    mScrollView.setScale(wll[0]);
                    mScrollView.setContentWidth(editor.getDuration());
                    LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(wll[0], wll[1]);
                    p.setMargins(mScrollView.getMarkerPosition(), 0,halfDisplayW, 0);
                    mThumbnailView.setLayoutParams(p);
                    FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(p.width+p.leftMargin+p.rightMargin,p.height);
                    // The first layout uses a top margin of 10, whereas refreshLayout and the drop
                    // handler use 3.
                    p1.setMargins(0, 10,0,0);
                    mThumbContainer.setLayoutParams(p1);
                    mThumbnailView.showFrames();
                    // The guide dialog appears only while EditorState reports it pending. Pressing
                    // it marks the guide shown and opens a popup below the strip, and clicking
                    // that popup marks the guide dismissed.
                    if (EditorState.isGuidePending()) {
                        DialogUtil.showDialog(mContext, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                EditorState.setGuideShown();
                                new PopupHelper();
                                PopupHelper.show(mThumbnailView, false, true, Gravity.BOTTOM, true, -80.0, new PopupHelper.OnPopupClickListener() {
                                    @Override
                                    public void onClick() {

                                        EditorState.setGuideDismissed();
                                    }
                                }, R.string.split_guide_tip, 0.5);
                            }
                        });
                    }
                    break;
                default:break;
            }
        }
    };
    private View rootView;

    /**
     * Every view is looked up by id in rootView, so each id must exist there or later calls fail
     * on null. The panel starts with no video and with loading false.
     */
    public TimelineEditorPanel(Context context, View rootView,
                               final TimelineCallback editorCallback) {
        loading=false;
        this.rootView = rootView;
        this.mContext = context;
        this.mEditorCallback = editorCallback;
        mThumbContainer = (LinearLayout) this.rootView
                .findViewById(R.id.thumb_container);
        mScrollView = (TimelineHorizontalScrollView) this.rootView
                .findViewById(R.id.timeline_scroll);
        mScrollView.enableScale();
        mScrollView.setFadingEdgeLength(0);
        mScrollView.setHorizontalFadingEdgeEnabled(false);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mThumbnailView = (VideoThumbNailView) this.rootView
                .findViewById(R.id.thumbnail_view);
        mTipFrameLayout = (FrameLayout) this.rootView.findViewById(R.id.drag_tip_layout);
        mDragView = (DraggedView) this.rootView
                .findViewById(R.id.dragged_view);
        mPriviewLayout = (PriviewLinearLayout) this.rootView
                .findViewById(R.id.preview_linear_layout);
        mVideoPreviewLayout = (PriviewLayout) this.rootView
                .findViewById(R.id.preview_layout);
        mContentView = this.rootView.findViewById(R.id.split_content);

        mDurationTextView = (TextView) this.rootView
                .findViewById(R.id.offset_text);
        // Cancel reports onCancel and then resets the panel.
        View.OnClickListener cancelClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editorCallback.onCancel();
                resetPanel();
            }
        };
        View splitBtn=	this.rootView.findViewById(R.id.btn_split);

        splitBtn.setOnClickListener(seekClickListener);
        // Confirm sends the clip list when it is non-empty and falls back to onCancel otherwise;
        // both paths reset the panel.
        View.OnClickListener completeClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<VideoObject> selectedVideos =buildVideoObjects();
                if (selectedVideos != null && selectedVideos.size() > 0) {
                    editorCallback.onConfirm(selectedVideos);
                } else {
                    editorCallback.onCancel();
                }
                resetPanel();
            }
        };
        this.rootView.findViewById(R.id.btn_confirm)
                .setOnClickListener(completeClickListener);
        this.rootView.findViewById(R.id.btn_cancel)
                .setOnClickListener(cancelClickListener);
        mScrollView.addScrollListener(scrollListener);
        // For finger events on the strip, up and move refresh the label, move also reports the
        // timeline time, and down pauses playback only when scrollEnabled.
        mScrollView.setTouchListener(new TouchListener() {

            @Override
            public void onUp() {
                int value;
                if (hasClips()) {
                    TimelineClip c = mThumbnailView.clipAtScroll(mScrollView
                            .getScrollX());
                    if (c != null) {
                        value = clipOffsetAt(c, mScrollView.getScrollX());
                    } else {
                        value = 0;
                    }
                } else {
                    value = mScrollView.getTimelinePosition();
                }
                updateOffsetLabel(value);
                // clearTouching runs last, after the label shows the final offset.
                mScrollView.clearTouching();
            }

            @Override
            public void onMove() {
                int scrollX = mScrollView.getScrollX();
                int value;
                if (hasClips()) {
                    TimelineClip c = mThumbnailView.clipAtScroll(scrollX);
                    if (c != null) {
                        value = clipOffsetAt(c, scrollX);
                    } else {
                        value = 0;
                    }
                } else {
                    value = mScrollView.getTimelinePosition();
                }
                updateOffsetLabel(value);
                int timelinePosition;
                if (hasClips()) {
                    TimelineClip c = mThumbnailView.clipAtScroll(scrollX);
                    if (c != null) {
                        value = c.getTimelineStart()
                                + clipOffsetAt(c, scrollX);
                        value = (int) Math.max(value, Math.min(value, c.getTimelineEnd()));
                        timelinePosition = value;
                    } else {
                        value = 0;
                        timelinePosition = 0;
                    }
                } else {
                    timelinePosition = mScrollView
                            .getTimelinePosition();
                }
                // onMove reports through onScrollPosition whatever loading and scrollEnabled are,
                // unlike the scroll listener.
                editorCallback.onScrollPosition(timelinePosition);
            }

            @Override
            public void onDown() {
                if (scrollEnabled) {
                    editorCallback.onPause();
                    int value;
                    if (hasClips()) {
                        TimelineClip c = mThumbnailView
                                .clipAtScroll(mScrollView.getScrollX());
                        if (c != null) {
                            value = clipOffsetAt(c, mScrollView.getScrollX());
                        } else {
                            value = 0;
                        }
                    } else {
                        value = mScrollView.getTimelinePosition();
                    }
                    updateOffsetLabel(value);
                }
            }
        });
        // A long press lifts a clip for reordering. It needs at least two clips, shows a toast for
        // exactly one, and does nothing when there are none.
        mScrollView
                .setLongPressListener(new TimelineHorizontalScrollView.LongPressListener() {

                    @Override
                    public void onLongPress(int x) {
                        int dragX = 0;
                        if (hasClips()) {
                            mDragView.setDragStateListener(mDragListener);
                            // The dragged clip goes where the finger points on the strip.
                            mDragView.setDragMoveListener(new DraggedView.DragMoveListener() {
                                @Override
                                public void onDragMove(int x, int y) {
                                    // The drag x is turned into strip coordinates by removing the
                                    // marker offset and adding the scroll offset.
                                    mThumbnailView.dragSelectedClipTo(x - mScrollView.getMarkerPosition()
                                            + mScrollView.getScrollX());
                                }
                            });
                            List<TimelineClip> clips = mThumbnailView
                                    .getClips();
                            int size = clips.size();
                            if (size > 1) {
                                // Before the lift, playback is seeked to the marker position and
                                // the preview layout enters drag mode with its own scrolling off.
                                mEditorCallback.onSeek(mScrollView.getTimelinePosition());
                                mPriviewLayout.setScrollEnabled(false);
                                mVideoPreviewLayout.setDragMode(true);
                                // nx is the press point relative to the marker. Each clip's bounds
                                // are shifted by the scroll offset, and the first clip that
                                // strictly contains nx is taken, so a press exactly on a border
                                // selects nothing.
                                int nx = x - mScrollView.getMarkerPosition();
                                TimelineClip selectedClip = null;
                                // find the clip under the pressed point
                                for (int i = 0; i < size; i++) {
                                    TimelineClip c = clips.get(i);
                                    Rect bounds = c.getScreenBounds();
                                    int left = bounds.left
                                            - mScrollView.getScrollX();
                                    int right = bounds.right
                                            - mScrollView.getScrollX();
                                    if (left < nx && nx < right) {
                                        selectedClip = c;
                                        break;
                                    }
                                }
                                if (selectedClip != null) {
                                    mTipFrameLayout.setVisibility(View.VISIBLE);
                                    int scrollPosition = -mScrollView
                                            .getMarkerPosition()
                                            + mScrollView.getScrollX();
                                    Rect bounds = selectedClip.getScreenBounds();
                                    // The visible window in strip coordinates, widened by 2 px
                                    // horizontally and 5 px vertically around the clip.
                                    int clipLeft = scrollPosition - 2, clipRight = scrollPosition
                                            + AppInfo.getDisplayMetrics().widthPixels
                                            + 2, clipTop = bounds.top - 5, clipBottom = bounds.bottom + 5;
                                    Rect containerBounds = new Rect(clipLeft,
                                            clipTop, clipRight, clipBottom);
                                    // startX is the strip x where the drag preview begins; for
                                    // clips wider than two thirds of the screen it is moved near
                                    // the touch.
                                    int startX = VideoThumbNailView.computeFrameX(
                                            selectedClip.getTimelineStart(),
                                            selectedClip);
                                    int preW = screenMetrics.widthPixels / 3 * 2;
                                    if (selectedClip.getScreenBounds().width() > preW) {
                                        int halfW = screenMetrics.widthPixels / 2;
                                        int touchedX = mScrollView.getScrollX()
                                                + x;
                                        // On a 1080 px screen, preW is 720 and halfW is 540. A
                                        // press at x 800, with scroll 1000, on a clip ending at
                                        // 3000 gives touchedX 1800 and startX 1080. In the left
                                        // half, the preview is centred on the touch but kept
                                        // within the clip.
                                        if (x > halfW) {
                                            startX = Math.min(touchedX,
                                                    selectedClip
                                                            .getScreenBounds().right)
                                                    - preW;
                                        } else {
                                            startX = Math
                                                    .min(Math.max(
                                                            selectedClip
                                                                    .getScreenBounds().left,
                                                            touchedX - preW / 2),
                                                            selectedClip
                                                                    .getScreenBounds().right
                                                                    - preW);
                                        }
                                    }
                                    // A clip fully inside the visible window is lifted at its
                                    // on-screen left edge; otherwise the lift x is the press x
                                    // minus startX, and it stays 0 when that difference is
                                    // negative.
                                    if (containerBounds.left < bounds.left
                                            && bounds.right < containerBounds.right) {
                                        dragX = bounds.left
                                                - mScrollView.getScrollX()
                                                + mScrollView.getMarkerPosition();
                                    } else {
                                        int offsetX = x - startX;
                                        if (offsetX >= 0) {
                                            dragX = offsetX;
                                        }
                                    }

                                    // The drag bitmap is thumbHeight tall and as wide as the
                                    // clip's frames, capped at two thirds of the screen width.
                                    Bitmap dragBitmap = null;
                                    {
                                        SizeConfig.init(mContext);
                                        int h = SizeConfig.thumbHeight;
                                        ArrayList<ClipFrame> frames = selectedClip
                                                .getFrames();
                                        int totalW = 0;
                                        for (int i = 0; i < frames.size(); i++) {
                                            totalW += frames.get(i).srcRect.width();
                                        }
                                        int w = Math.min(screenMetrics.widthPixels
                                                / 3 * 2, totalW);
                                        Bitmap bitmap = Bitmap.createBitmap(w,
                                                h, Bitmap.Config.ARGB_8888);
                                        Canvas c = new Canvas(bitmap);
                                        Rect rct = new Rect();
                                        int size2 = frames.size();
                                        for (int i = 0; i < size2; i++) {
                                            ClipFrame f = frames.get(i);
                                            Bitmap b = mThumbnailView
                                                    .getFrameBitmap(f.frameIndex);
                                            // A frame whose bitmap is missing or recycled leaves
                                            // its area empty.
                                            if (b != null && !b.isRecycled()) {
                                                // Each frame's destination is shifted left by
                                                // startX. Frames that start at or past w are
                                                // skipped, and a frame crossing w is trimmed by the
                                                // overflow on both its destination and source right
                                                // edges; for example, a frame at 650..770 with w 720
                                                // loses 50 px.
                                                rct.set(f.dstRect.left
                                                                - startX,
                                                        f.dstRect.top, f.dstRect.right
                                                                - startX,
                                                        f.dstRect.bottom);
                                                if (rct.left < w) {
                                                    if (rct.right > w) {
                                                        int offset = rct.right
                                                                - w;
                                                        rct.set(rct.left,
                                                                rct.top,
                                                                rct.right
                                                                        - offset,
                                                                rct.bottom);
                                                        c.drawBitmap(
                                                                b,
                                                                new Rect(
                                                                        f.srcRect.left,
                                                                        f.srcRect.top,
                                                                        f.srcRect.right
                                                                                - offset,
                                                                        f.srcRect.bottom),
                                                                rct, null);
                                                    } else {
                                                        c.drawBitmap(b, f.srcRect,
                                                                rct, null);
                                                    }
                                                }
                                            }
                                        }
                                        c.save();
                                        dragBitmap = bitmap;
                                    }
                                    final int dragHeight = dragBitmap
                                            .getHeight();
                                    final int dragWidth = dragBitmap
                                            .getWidth();
                                    int[] location1 = new int[2];
                                    mScrollView
                                            .getLocationOnScreen(location1);
                                    int[] location2 = new int[2];
                                    View panel = rootView
                                            .findViewById(R.id.drag_panel);
                                    panel.getLocationOnScreen(location2);
                                    // y is the strip's vertical offset inside drag_panel, found by
                                    // comparing the two screen locations.
                                    int y = location1[1] - location2[1];
                                    mThumbnailView
                                            .setSelectedClip(selectedClip);
                                    final int mOffsetY = panel.getHeight() / 2;
                                    final int mdX = dragX;
                                    final int mdY = y;
                                    final Bitmap bmp = dragBitmap;
                                    // The bitmap is shown 200 ms later at the lift point, with
                                    // half the panel height as the vertical offset.
                                    mDragView.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {

                                            mDragView.setOffsetY(mOffsetY);
                                            mDragView.showBitmap(bmp, mdX, mdY, mdX
                                                            + dragWidth, mdY
                                                            + dragHeight
                                            );
                                        }
                                    }, 200);
                                }
                            } else {
                                ExitHelper.showToast(mScrollView.getContext(),R.string.drag_needs_multiple_clips);
                            }
                        }
                    }
                });
    }

    /**
     * Offsets are shown with a leading plus sign in TimeFormat's format.
     */
    private void updateOffsetLabel(int duration) {
        mDurationTextView.setText("+" + TimeFormat.format(duration));
    }

    /**
     * Maps a scroll x to a time inside the clip as the pixel fraction times the duration: scrollX
     * 300, left 100, width 400 and duration 8000 give 4000.
     */
    private static int clipOffsetAt(TimelineClip c, int scrollX) {
        int i = (int) (((double) ((scrollX - c.getScreenBounds().left)) + (0))
                / c.getScreenBounds().width() * c.getDuration());
        i = (int) Math.max(i, Math.min(i, c.getDuration()));
        return i;
    }

    /**
     * Each clip becomes a new VideoObject built from mVideo with the clip's source range. The list
     * is rebuilt on every call and is empty when there are no clips.
     */
    public final ArrayList<VideoObject> buildVideoObjects() {
        ArrayList<VideoObject> list = new ArrayList<VideoObject>();
        int size = mThumbnailView.getClips().size();
        for (int i = 0; i < size; i++) {
            TimelineClip c = (TimelineClip) mThumbnailView.getClips().get(i);
            VideoObject video = new VideoObject(mVideo);
            video.setClipRange(c.getClipStart(), c.getClipEnd());
            list.add(video);
        }
        return list;
    }
    public final void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    /**
     * Returns false when a drag is in progress (tip visible) and only cancels that drag; otherwise
     * resets the panel and returns true.
     */
    public final boolean handleBackPressed() {
        boolean handled = true;
        mPriviewLayout.setScrollEnabled(true);
        if (mTipFrameLayout.getVisibility() == View.VISIBLE) {
            mDragListener.onDragCancel();
            handled = false;
        } else {
            resetPanel();
        }
        return handled;
    }

    /**
     * Clears the clips, hides the panel, scrolls back to 0 and clears loading so the scroll
     * listener stops; scrollEnabled is left unchanged.
     */
    private void resetPanel() {
        mThumbnailView.reset();
        mContentView.setVisibility(View.GONE);
        mPriviewLayout.setScrollEnabled(true);
        mScrollView.scrollToX(0);
        loading=false;
    }

    private boolean hasClips() {
        return mThumbnailView.getClips().size() > 0;
    }
    public final boolean isLoading() {
        return loading;
    }
    /**
     * Shows the panel and enables events at once, before any thumbnails exist; the editor is
     * prepared on a background thread and handed to the handler.
     */
    public final void showVideo(VideoOb m) {
        mContentView.setVisibility(View.VISIBLE);
        mVideo=(VideoObject)m.media;
        scrollEnabled=true;
        loading=true;
        mScrollView.highlight();
        updateOffsetLabel(0);
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                EnhanceVideoEditor editor = new EnhanceVideoEditor(mContentView.getContext());
                editor.addMediaObject(mVideo);
                editor.prepare();
                handler.sendMessage(handler.obtainMessage(downloadMessageWhat,editor));
            }
        });

    }
    /**
     * Inverse of clipOffsetAt: position 3000, in a clip starting at 1000 with duration 4000, left
     * 100 and width 400, scrolls to x 300. A position in no clip leaves the scroll where it is.
     */
    public final void seekTo(int position) {
        if (mThumbnailView.getClips().size() > 0) {
            TimelineClip c = mThumbnailView.clipAtPosition(position);
            if (c != null) {
                updateOffsetLabel(Math.max(position - c.getTimelineStart(), 0));
                int x = (int) (((double) (position - c.getTimelineStart())) / c.getDuration()
                        * c.getScreenBounds().width());
                x += c.getScreenBounds().left;
                mScrollView.scrollToX(x);
            }
        } else {
            mScrollView.scrollToScaledPosition(position);
            updateOffsetLabel(position);
        }
    }

    /**
     * Scrolls to the thumbnail view's width.
     */
    public final void scrollToEnd() {
        mScrollView.scrollToX(mThumbnailView.getWidth());
    }
    /**
     * Recomputes the strip width from the clips' total bounds and reapplies the marker and
     * half-screen margins; it is called after each split.
     */
    private void refreshLayout() {

        Rect tb=	mThumbnailView.getTotalBounds();
        mScrollView.setScale(tb.right);
        mScrollView.setContentWidth( (int)mThumbnailView.getScale());
        DisplayMetrics displayMetrics = AppInfo.getDisplayMetrics();
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(tb.right, SizeConfig.thumbHeight);
        p.setMargins(mScrollView.getMarkerPosition(), 0,displayMetrics.widthPixels / 2, 0);
        mThumbnailView.setLayoutParams(p);
        FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(p.width+p.leftMargin+p.rightMargin,p.height);
        p1.setMargins(0, 3,0,0);
        mThumbContainer.setLayoutParams(p1);
    }

    /**
     * 结果CALLBACK
     */
    interface TimelineCallback {

        /**
         * 取消
         */
        void onCancel();

        /**
         * SEEK
         * @param pts pts
         */
        void onSeek(int pts);

        /**
         * 选择好后
         * @param clips clips
         */
        void onConfirm(ArrayList<VideoObject> clips);

        /**
         * 片段变化后回调
         * @param ve videos
         * @param pts 播放时间
         */
        void onSeekWithClips(ArrayList<VideoObject> ve, int pts);

        /**
         * 暂停CALLBACK
         */
        void onPause();

        /**
         * SEEK
         * @param pts pts
         */
        void onPreviewSeek(int pts);

        /**
         * 进度CALLBACK
         * @param pst pst
         */
        void onScrollPosition(int pst);
    }
}
