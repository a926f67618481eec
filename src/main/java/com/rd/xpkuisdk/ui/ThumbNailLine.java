/*
 * Draws a horizontal strip of video thumbnails and lays labelled, selectable time segments over
 * it. The user can resize the selected segment by dragging its edges. bindVideoEditor must run
 * first: it sets the thumbnail count, the track width and the total duration that every pixel/time
 * conversion divides by. updateViewport, driven by the host's scroll position, works out the
 * visible time window and queues missing frames on a small thread pool; each worker stores a
 * bitmap in the LRU cache and posts a refresh to the main thread, where onDraw paints what the
 * cache holds. Segments are kept in pixel coordinates, with a separate copy for the selection that
 * touch handling and the setters keep in step, and edits are reported through the
 * ProgressListener.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.TimelineStore;
import com.rd.xpkuisdk.ui.extrangseekbar.RangSeekBarBase;
import com.rd.xpkuisdk.util.SizeConfig;
import com.rd.xpkuisdk.util.StoragePaths;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbNailLine extends RangSeekBarBase {
    public final String TAG = "ThumbNailLine";
    /**
     * Outline stroke width in pixels for the selected segment; half of it widens the outline
     * horizontally and insets it vertically in onDraw.
     */
    private final int borderWidth;
    /**
     * Code that the main-thread handler treats as a request to redraw once a thumbnail is ready.
     */
    private final int MSG_REFRESH = 6;
    /**
     * While false, onTouchEvent ignores every event; the constructor ends by setting it true.
     */
    private boolean touchEnabled;
    /**
     * Enables edge dragging of the selected segment and the drawing of its two handle icons.
     */
    private boolean editable;
    /**
     * Strip height, re-read from SizeConfig on each draw; label baselines are placed relative to
     * it.
     */
    private int rowHeight;
    /**
     * Pixel offset that updateViewport subtracts from the scroll position, set by bindVideoEditor.
     */
    private int timeOffset;
    /**
     * Divisor of every pixel/time conversion, so it stays 0 until bindVideoEditor supplies the
     * editor's duration.
     */
    private int totalDuration;
    /**
     * Trim start and end mapped to track pixels by bindVideoEditor, -1 before that; startBound
     * limits how far left an edge can be dragged, and endBound feeds the fallback limit in
     * findNextBoundary.
     */
    private int startBound;
    private int endBound;
    /**
     * Index 0 holds the full track width in pixels, index 1 the strip height.
     */
    private int trackSize[];
    private boolean textHidden;
    /**
     * Thumbnails keyed by frame time; an entry may be a loading placeholder or a failed frame with
     * a null bitmap.
     */
    private LruCache<Integer, ThumbInfo> thumbCache;
    /**
     * Segments in pixel coordinates, in insertion order; hit testing takes the first match in this
     * order.
     */
    private ArrayList<SubInfo> segments;
    /**
     * True while the gesture may edit the selected segment; onTouchEvent also returns this value.
     */
    private boolean dragging;
    /**
     * X of the down event; each move measures its distance from here, not from the previous move.
     */
    private float touchStartX;
    private Rect trackRect;
    private Paint backgroundPaint, textPaint, fillPaint, strokePaint, highlightPaint;
    /**
     * 0 means no edge, 1 the left edge, 2 the right edge of the selected segment.
     */
    private int dragMode;
    /**
     * A separate SubInfo copy of the selected list entry, so every edit is written to both
     * objects; hasSelection decides whether it is drawn highlighted.
     */
    private SubInfo selectedSegment;
    private boolean hasSelection;
    /**
     * 255 is the initial pointer id before any touch has been seen.
     */
    private int pointerIndex, pointerId;
    private EnhanceVideoEditor videoEditor;
    /**
     * srcRect picks the left half of the last-frame bitmap; the handle rects are recomputed
     * whenever an editable selection is drawn.
     */
    private Rect srcRect, rightHandleRect, leftHandleRect;
    /**
     * Time of the extra half-width thumbnail at the track end, used when the duration does not
     * divide evenly into thumbnails; -1 when there is none.
     */
    private int lastFrameTime;
    /**
     * Set once a move covers 50 px before the long press fires, which turns the gesture into a
     * scroll.
     */
    private boolean scrolling;
    /**
     * Time span covered by one thumbnail, computed as totalDuration / thumbCount.
     */
    private int framesPerThumb;
    /**
     * Created lazily by getLoaderExecutor and shut down on detach.
     */
    private ExecutorService loaderExecutor = null;
    /**
     * Bound to the main looper so loader threads can request redraws and evicted bitmaps are
     * recycled on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case MSG_REFRESH: {
                    // Recording the time here also holds off updateViewport's loading pass for 150
                    // ms after each refresh.
                    lastLoadTime = System.currentTimeMillis();
                    invalidate();
                    break;
                }
            }
        }
    };
    /**
     * Touch handling calls this without null checks, so it must be set before a touch lands on a
     * segment.
     */
    private ProgressListener editListener;
    private Bitmap rightIconBitmap;
    private Bitmap leftIconBitmap;
    /**
     * Posted 300 ms after each down; edge drags only take effect once this has run without a
     * scroll having started.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!scrolling) {
                longPressReady = true;
            } else {
                longPressReady = false;
            }
        }
    };
    private boolean longPressReady;
    /**
     * When run, reports the current selection's id to the listener with a false flag.
     */
    private Runnable deselectRunnable = new Runnable() {
        @Override
        public void run() {
            if (selectedSegment != null && editListener != null) {
                editListener.onStateChange(false, selectedSegment.getId());
            }
        }
    };
    /**
     * Time of the last load pass or refresh; 0 forces the next updateViewport to load at once.
     */
    private long lastLoadTime = 0;
    /**
     * Number of full thumbnails on the track; bindVideoEditor replaces this default.
     */
    private int thumbCount = 40;
    /**
     * Time window whose thumbnails are drawn and requested; queued workers drop frames that fall
     * outside it.
     */
    private int visibleStart = 0;
    private int visibleEnd;
    /**
     * Number of thumbnail slots per load pass, set by setViewportWidth.
     */
    private int visibleCount = 10;
    private int firstVisibleIndex = 10;

    /**
     * Sets up paints, icons and the thumbnail cache; the pixel geometry stays empty until
     * bindVideoEditor provides a duration.
     */
    @SuppressWarnings("deprecation")
    public ThumbNailLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackSize = new int[2];
        visibleEnd = totalDuration;
        lastFrameTime = -1;
        fillPaint = new Paint();
        strokePaint = new Paint();

        textPaint = new Paint();
        backgroundPaint = new Paint();

        textHidden = false;
        srcRect = new Rect();
        leftHandleRect = new Rect();
        rightHandleRect = new Rect();
        hasSelection = false;

        trackRect = new Rect();
        highlightPaint = new Paint();
        segments = new ArrayList<SubInfo>();
        startBound = -1;
        endBound = -1;
        touchEnabled = false;
        editable = false;
        dragMode = 0;
        dragging = false;
        pointerId = 255;
        longPressReady = false;
        scrolling = false;
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The budget is one sixty-fourth of the heap limit in bytes: a 256 MB limit gives
        // 4,194,304 bytes, which holds 104 ARGB_8888 thumbnails of 100 by 100 px at 40,000 bytes
        // each.
        final int cacheSize = maxMemory / 64;
        thumbCache = new LruCache<Integer, ThumbInfo>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, ThumbInfo thumb) {
                // The cache size will be measured in bytes rather than number of items.
                return thumb != null && thumb.bitmap != null && !thumb.bitmap.isRecycled() ? thumb.bitmap.getByteCount() : 0;
            }

            @Override
            protected void entryRemoved(boolean evicted, Integer key, ThumbInfo oldThumb, ThumbInfo newThumb) {
                super.entryRemoved(evicted, key, oldThumb, newThumb);
                // This runs on eviction and also when a key is replaced by put, so a bitmap is
                // recycled on the main thread after it leaves the cache. Readers must check
                // isRecycled before drawing, as onDraw does.
                if (oldThumb != null && oldThumb.bitmap != null) {
                    // Captured so the posted task clears the bitmap of the entry that left the
                    // cache, not whatever the key holds by the time the task runs.
                    final ThumbInfo removed = oldThumb;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (removed.bitmap != null && !removed.bitmap.isRecycled()) removed.bitmap.recycle();
                            removed.bitmap = null;
                        }
                    });
                }
            }
        };
        fillPaint.setColor(getResources().getColor(ResourceIds.ColorIds.segmentFill));
        fillPaint.setAntiAlias(true);

        strokePaint.setColor(getResources().getColor(ResourceIds.ColorIds.segmentBorder));
        strokePaint.setStyle(Paint.Style.STROKE);
        borderWidth = getResources().getDimensionPixelSize(ResourceIds.DimenIds.borderWidth);
        strokePaint.setStrokeWidth(borderWidth);
        strokePaint.setAntiAlias(true);

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimensionPixelSize(ResourceIds.DimenIds.labelTextSize));

        leftIconBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.leftHandle);
        rightIconBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.rightHandle);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setAntiAlias(true);

        highlightPaint.setAntiAlias(true);
        // Overlay painted over each thumbnail right after its bitmap.
        highlightPaint.setColor(getResources().getColor(ResourceIds.ColorIds.thumbOverlay));
        touchEnabled = true;
    }

    public ThumbNailLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Suppresses every segment label on later draws.
     */
    public final void hideText() {
        textHidden = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rowHeight = SizeConfig.thumbHeight;

        // 画背景
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawRect(trackRect, backgroundPaint);

        // The loop iterates a snapshot copy, so puts and removes from loader threads cannot
        // disturb it; entries whose bitmap is null or already recycled are skipped.
        Map<Integer, ThumbInfo> maps = thumbCache.snapshot();

        ThumbInfo thumb;
        Rect rect;
        for (Map.Entry<Integer, ThumbInfo> thumbs : maps.entrySet()) {
            thumb = thumbs.getValue();
            rect = thumb.rect;
            // The last frame is left out here because it must be drawn through srcRect into its
            // narrower rect below.
            if (visibleStart <= thumb.time && thumb.time <= visibleEnd && thumbs.getKey() != lastFrameTime) {

                if (thumb != null && thumb.bitmap != null && !thumb.bitmap.isRecycled()) {
                    canvas.drawBitmap(thumb.bitmap, null, rect, null);
                    canvas.drawRect(rect, highlightPaint);
                }
            }

        }
        maps.clear();
        // This step is skipped while lastFrameTime is still -1, that is, unless bindVideoEditor
        // found a remainder.
        if (lastFrameTime > 0) {
            thumb = thumbCache.get(lastFrameTime);
            if (thumb != null && thumb.bitmap != null && !thumb.bitmap.isRecycled()) {
                canvas.drawBitmap(thumb.bitmap, srcRect, thumb.rect, null);
                canvas.drawRect(thumb.rect, highlightPaint);
            }
        }

        // 画时段bean
        SubInfo bean;
        final int count = segments.size();
        Rect segmentRect;

        for (int i = 0; i < count; i++) {
            bean = segments.get(i);
            // The selected segment is skipped here and drawn after the loop, so its outline and
            // handles stay above its neighbours.
            if (hasSelection && selectedSegment != null && selectedSegment.getId() == bean.getId()) {
                continue;
            }
            segmentRect = bean.getRect();
            canvas.drawRect(segmentRect, fillPaint);
            drawSegmentLabel(bean, canvas);
        }

        // 画编辑状态背景
        if (hasSelection && selectedSegment != null) {
            segmentRect = selectedSegment.getRect();
            if (segmentRect != null) {
                // With a 4 px border the offset is 2, so the outline extends 2 px past each side
                // and sits 2 px inside the top and bottom, keeping the centred stroke within the
                // strip height.
                int border = (int) (borderWidth * 0.5);
                Rect rect1 = new Rect(segmentRect.left - border, segmentRect.top + border, segmentRect.right + border, segmentRect.bottom - border);
                canvas.drawRect(rect1, fillPaint);
                canvas.drawRect(rect1, strokePaint);

                if (editable) {

                    // 左icon
                    int leftIconWidth = leftIconBitmap.getWidth();
                    int leftIconHeight = leftIconBitmap.getHeight();
                    // The left handle is centred on the outline's left edge and vertically
                    // centred, with 5 px of padding on every side.
                    int leftIconLeft = rect1.left - leftIconWidth / 2;
                    int leftIconTop = rect1.top + (rect1.height() - leftIconHeight) / 2;
                    leftHandleRect.set(leftIconLeft - 5, leftIconTop - 5, leftIconLeft + leftIconWidth + 5, leftIconTop + leftIconHeight + 5);
                    canvas.drawBitmap(leftIconBitmap, null, leftHandleRect, null);

                    // 右icon
                    int rectWidth = rect1.width();
                    // The right handle is the left handle's rect shifted by the outline width, so
                    // it centres on the right edge.
                    rightHandleRect.set(leftHandleRect.left + rectWidth, leftHandleRect.top, leftHandleRect.right + rectWidth, leftHandleRect.bottom);
                    canvas.drawBitmap(rightIconBitmap, null, rightHandleRect, null);

                }

            }
            drawSegmentLabel(selectedSegment, canvas);
        }
    }

    /**
     * Draws the label on one centred line when it fits the segment width at the normal size.
     * Otherwise it switches to the small size and splits the text into two halves, truncating it
     * first when even two lines cannot hold it.
     */
    private void drawSegmentLabel(SubInfo seg, Canvas canvas) {

        if (!textHidden) {
            // 画字幕
            textPaint.setTextSize(getResources().getDimensionPixelSize(ResourceIds.DimenIds.labelTextSize));
            int textWidth = (int) textPaint.measureText(seg.getText());
            // Font metrics are read at the normal size and reused for the two-line layout as well.
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

            int rectWidth = seg.getRight() - seg.getLeft();
            if (textWidth > rectWidth) {
                textPaint.setTextSize(getResources().getDimensionPixelSize(ResourceIds.DimenIds.labelTextSizeSmall));
                textWidth = (int) textPaint.measureText(seg.getText());
                String text = seg.getText();
                // For a 90 px segment and a reference glyph 20 px wide, maxLen is 180 / 20 = 9
                // characters. When that exceeds the text length, one character is dropped instead.
                // The catch falls back to the full text if substring fails.
                if (rectWidth * 2 < textWidth) {
                    // Too long even for two lines: cut to the count of wide glyphs that fit
                    int width = (int) textPaint.measureText("串");
                    int maxLen = rectWidth * 2 / width;
                    if (maxLen > text.length()) {
                        maxLen = text.length() - 1;
                    }
                    try {
                        text = text.substring(0, maxLen);
                    } catch (Exception e) {
                        e.printStackTrace();
                        text = seg.getText();
                    }
                }
                // Splitting at half the length puts the odd character on the second line: 9
                // characters give lines of 4 and 5.
                int len = text.length() / 2;

                int y = 0;
                for (int i = 0; i < 2; i++) {
                    String line;
                    if (i == 1) {
                        line = text.substring(i * len, text.length());
                    } else {
                        line = text.substring(i * len, (i + 1) * len);
                    }
                    // Each line is centred horizontally. The baselines sit near one third and two
                    // thirds of rowHeight, moved down by half the ascent and up by the descent.
                    canvas.drawText(line, seg.getLeft() + (seg.getRight() - seg.getLeft() - (int) textPaint.measureText(line)) / 2, (int) ((i + 1) * rowHeight / 3 + y + Math.abs(fontMetrics.ascent) / 2.0f) - (int) Math.abs(fontMetrics.descent), textPaint);
                }

            } else {

                // In the single-line case the label is centred horizontally, with its baseline
                // near mid-height using the same ascent and descent adjustment.
                int textX = seg.getLeft() + (rectWidth - textWidth) / 2;
                int textY = (int) (rowHeight / 2 + Math.abs(fontMetrics.ascent) / 2.0f) - (int) Math.abs(fontMetrics.descent);
                canvas.drawText(seg.getText(), textX, textY, textPaint);
            }
        }
    }

    /**
     * Adds a segment for the time range, clips its right edge so it stops before the next segment,
     * and makes a copy of it the selection. Unlike addSegmentWithResult, it keeps any existing
     * selection during the boundary search, so the selected segment is not treated as an obstacle.
     */
    public final void addSegment(final int start, final int end, String text, int id) {

        int startPx = msToPixel(start), endPx = msToPixel(end);

        int next = findNextBoundary(startPx);
        if (endPx < next) {
            next = endPx;
        }

        SubInfo seg = new SubInfo(startPx, next, SizeConfig.thumbHeight, text, id);
        segments.add(seg);

        SubInfo segment = new SubInfo(seg, SizeConfig.thumbHeight);
        selectedSegment = segment;
        hasSelection = true;
        invalidate();
        pixelToTime(next);
    }

    /**
     * Works like addSegment, but clears the selection first so every segment counts as an
     * obstacle. It rejects results narrower than 5 px with -1 and returns the clipped end as a
     * time. Example: a start at 385 px, the next segment at 400 px and a slop of 10 give an end of
     * 380 px, so the width is -5 and the method returns -1.
     */
    public final int addSegmentWithResult(final int start, final int end, String text, int id) {
        selectedSegment = null;
        int startPx = msToPixel(start), endPx = msToPixel(end);

        int len = 0;
        int next = findNextBoundary(startPx);
        if (endPx < next) {
            next = endPx;
        }
        len = next - startPx;
        if (len < 5) {
            return -1;
        }
        SubInfo seg = new SubInfo(startPx, next, SizeConfig.thumbHeight, text, id);
        segments.add(seg);

        SubInfo segment = new SubInfo(seg, SizeConfig.thumbHeight);
        selectedSegment = segment;
        hasSelection = true;
        len = pixelToTime(next);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 100);

        return len;
    }

    /**
     * An unknown id leaves the selection unchanged but still triggers a redraw.
     */
    public final void selectSegment(int segID) {
        int index = indexOfSegment(segID);
        SubInfo seg = getSegmentAt(index);
        if (seg != null) {
            selectedSegment = new SubInfo(seg, SizeConfig.thumbHeight);
            hasSelection = true;
        }
        invalidate();
    }

    /**
     * Finds the nearest segment whose left edge lies strictly right of currentStart, skipping the
     * selected segment by id, and returns that left edge minus twice the touch slop. With no such
     * segment it returns trackSize[0] - endBound + slop. Example: segments at 400 and 600 px,
     * currentStart 385 and a slop of 10 give 380.
     */
    private int findNextBoundary(int currentStart) {
        SubInfo next = null;
        final int count = segments.size();
        boolean isAdd = selectedSegment == null;
        SubInfo bean;
        for (int i = 0; i < count; i++) {
            bean = segments.get(i);
            if (isAdd || selectedSegment.getId() != bean.getId()) {
                if (currentStart < bean.getLeft()) {// 越过自身
                    if (next == null || next.getLeft() > bean.getLeft()) {
                        next = bean;
                    }
                }
            }
        }
        return next != null ? next.getLeft() - getTouchSlop() * 2 : trackSize[0] - endBound + getTouchSlop();
    }

    /**
     * Passes its argument directly to findNextBoundary as the scan start and converts the returned
     * pixel to a time.
     */
    public final int snapTimeToSegmentEnd(final int targetTime) {
        final int pos = pixelToTime(findNextBoundary(targetTime));
        return pos;
    }

    /**
     * Returns -1 when there is no selection or it has no rect.
     */
    public final int getSelectedLeft() {
        if (selectedSegment != null && selectedSegment.getRect() != null) {
            return selectedSegment.getRect().left;
        }
        return -1;
    }

    public final void enable() {
        touchEnabled = true;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * A down event picks a segment and, for an editable repeat touch, which edge to drag. After
     * the 300 ms long press, moves resize that edge within the limits set by its neighbours and an
     * 80 px minimum width; otherwise horizontal moves scroll the enclosing HorizontalScrollView.
     * The method returns dragging, so false passes the gesture on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                longPressReady = false;
                scrolling = false;
                // Tracks the last pointer of the down event; moves read X through this id.
                pointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(pointerId);
                touchStartX = event.getX(pointerIndex);
                float tx = touchStartX;
                dragMode = 0;

                final int count = segments.size();
                SubInfo bean;
                int newIndex = -1;
                // The hit test widens each segment by half the touch slop on both sides and takes
                // the first match in list order.
                int min = (int) (touchSlop * 0.5);
                for (int i = 0; i < count; i++) {
                    bean = segments.get(i);
                    if ((bean.getLeft() - min) <= tx && tx <= (bean.getRight() + min)) {
                        newIndex = i;
                        break;
                    }
                }
                SubInfo seg = newIndex != -1 ? segments.get(newIndex) : null;
                if (seg != null) {
                    hasSelection = true;
                    // A first touch on a segment selects it and reports false, and touching
                    // another segment switches to it and reports true. A repeat touch on the
                    // selected segment starts an edge drag when editable and near an edge.
                    if (selectedSegment == null) {// 第一次选中
                        selectedSegment = new SubInfo(seg, SizeConfig.thumbHeight);
                        editListener.onStateChange(false, seg.getId());
                        dragging = false;
                    } else if (selectedSegment.getId() != seg.getId()) {// 切换成另一个
                        selectedSegment = new SubInfo(seg, SizeConfig.thumbHeight);
                        editListener.onStateChange(true, seg.getId());
                        dragging = false;
                    } else if (editable) {// 选中的是同一个，调整
                        int rt;
                        if (selectedSegment != null) {
                            // When both edges are within slop, as on a narrow segment, the
                            // midpoint decides: a touch on the left half drags the left edge.
                            int middle = (selectedSegment.getRight() + selectedSegment.getLeft()) / 2;
                            boolean left = isWithinTouchSlop(touchStartX, selectedSegment.getLeft());
                            boolean right = isWithinTouchSlop(touchStartX, selectedSegment.getRight());
                            if (left && right) {
                                rt = touchStartX < middle ? 1 : 2;
                            } else if (left) {
                                rt = 1;
                            } else if (right) {
                                rt = 2;
                            } else {
                                rt = 0;
                            }
                        } else {
                            rt = 0;
                        }
                        dragMode = rt;

                        if (dragMode != 0) {
                            dragging = true;
                            // onSecondaryProgress reports the range once when the drag starts;
                            // notifyRangeChanged reports it again during the drag.
                            editListener.onSecondaryProgress(selectedSegment.getId(), pixelToTime(selectedSegment.getLeft()), pixelToTime(selectedSegment.getRight()));
                        } else {
                            editListener.onStateChange(false, seg.getId());
                            dragging = false;
                        }
                    } else {
                        editListener.onStateChange(false, seg.getId());
                        dragging = false;
                    }
                    invalidate();
                } else {
                    dragging = false;
                }
                // Re-posted on every down; if a scroll starts first, the runnable leaves
                // longPressReady false.
                postDelayed(longPressRunnable, 300);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A range is reported on up only when a long-pressed edge drag was in progress;
                // onFinish is reported for every up or cancel.
                if (dragging && longPressReady && dragMode != 0) {
                    notifyRangeChanged();
                    invalidate();
                }
                editListener.onFinish();
                dragMode = 0;
                // Setting dragging true makes up and cancel return true; the next down assigns it
                // again in every branch.
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                pointerIndex = event.findPointerIndex(pointerId);
                int currentX = (int) event.getX(pointerIndex);
                // The value is positive when the finger moved left: a touchStartX of 300 and a
                // currentX of 240 give 60, which smoothScrollBy applies as 60 px of forward
                // scroll.
                int distanceX = -(int) (currentX - touchStartX);
                if (dragging) {
                    // Before the long press fires, a move of 50 px or more turns the gesture into
                    // a scroll and cancels the pending long press; smaller moves keep waiting.
                    if (!longPressReady && !scrolling) {
                        if (Math.abs(distanceX) < 50) {
                            scrolling = false;
                        } else {
                            scrolling = true;
                            removeCallbacks(longPressRunnable);
                            longPressReady = false;
                            return false;
                        }

                    }

                    if (longPressReady) {
                        boolean handled = true;

                        if (1 == dragMode) {
                            if (currentX < selectedSegment.getLeft()) {
                                final int selectedRight = selectedSegment.getRight();
                                final int count = segments.size();
                                // Finds the other segment that starts at or before the selected
                                // right edge and has the largest right edge. The left edge may not
                                // pass that segment's right edge plus twice the slop, or
                                // startBound plus slop when there is none.
                                SubInfo formerSegment = null;
                                SubInfo current;

                                for (int i = 0; i < count; i++) {
                                    current = segments.get(i);
                                    if (selectedSegment == null || selectedSegment.getId() != current.getId()) {// 跳过自身
                                        if (current.getLeft() <= selectedRight) {
                                            if (formerSegment == null || formerSegment.getRight() < current.getRight()) {
                                                formerSegment = current;
                                            }
                                        }
                                    }
                                }

                                int ss = 0;
                                if (formerSegment != null) {
                                    ss = formerSegment.getRight() + getTouchSlop() * 2;
                                } else {
                                    ss = getTouchSlop() + startBound;
                                }
                                if (currentX < ss) {
                                    // A segment already narrower than 80 px keeps its left edge
                                    // instead of being clamped.
                                    if (selectedSegment.getRight() - selectedSegment.getLeft() < 80) {
                                        currentX = selectedSegment.getLeft();
                                    } else {
                                        currentX = ss;
                                    }
                                }
                                // The list entry and the selection copy are separate objects, so
                                // both receive the new edge.
                                int index = indexOfSegment(selectedSegment.getId());
                                SubInfo bean = getSegmentAt(index);
                                if (bean != null) {
                                    bean.setLeft(currentX);
                                    segments.set(index, bean);
                                    selectedSegment.setLeft(currentX);
                                }
                            } else if (currentX > selectedSegment.getLeft()) {
                                // 不能与右边间隔过近
                                final int selectedRight = selectedSegment.getRight();
                                // Moving right stops 80 px short of the right edge; a segment
                                // already narrower than 80 px does not move at all.
                                int maxLeft = selectedRight - 80;
                                if (selectedSegment.getLeft() <= maxLeft) {

                                    if (currentX > maxLeft) {
                                        currentX = maxLeft;
                                    }
                                    int index = indexOfSegment(selectedSegment.getId());
                                    SubInfo bean = getSegmentAt(index);
                                    if (bean != null) {
                                        bean.setLeft(currentX);
                                        segments.set(index, bean);
                                        selectedSegment.setLeft(currentX);
                                    }
                                }

                            }
                        } else if (2 == dragMode) {
                            if (currentX > selectedSegment.getRight()) {
                                // The search starts just right of the selected left edge and skips
                                // the selected segment itself; a limit at or left of that edge is
                                // ignored.
                                int nextLeft = findNextBoundary(selectedSegment.getLeft() + 1);
                                if (nextLeft > selectedSegment.getLeft()) {// 有防止拖越
                                    currentX = Math.min(nextLeft, currentX);
                                }
                                int index = indexOfSegment(selectedSegment.getId());
                                SubInfo bean = getSegmentAt(index);
                                if (bean != null) {
                                    bean.setRight(currentX);
                                    segments.set(index, bean);
                                    selectedSegment.setRight(currentX);

                                }
                            } else if (currentX < selectedSegment.getRight()) {
                                // Shrinking from the right keeps at least 80 px of width, and does
                                // nothing if the segment is already narrower.
                                if (selectedSegment.getRight() - selectedSegment.getLeft() >= 80) {

                                    int index = indexOfSegment(selectedSegment.getId());
                                    SubInfo bean = getSegmentAt(index);
                                    if (bean != null) {
                                        int minLen = selectedSegment.getLeft() + 80;
                                        if (currentX < minLen) {
                                            currentX = minLen;
                                        }
                                        bean.setRight(currentX);
                                        segments.set(index, bean);
                                        selectedSegment.setRight(currentX);
                                    }
                                }

                            }
                        } else {
                            handled = false;
                        }

                        // A move in mode 0 after the long press clears dragging, so the rest of
                        // the gesture is no longer handled.
                        dragging = handled;
                        if (dragging) {
                            notifyRangeChanged();
                            invalidate();
                        }

                    } else {
                        if (scrolling) {
                            // Requires this view to sit two levels inside a HorizontalScrollView;
                            // each move scrolls by the distance from the down position, not by the
                            // step since the last move.
                            HorizontalScrollView sv = (HorizontalScrollView) getParent().getParent();
                            sv.smoothScrollBy(distanceX, 0);
                            return false;
                        }
                    }
                } else {
                    HorizontalScrollView sv = (HorizontalScrollView) getParent().getParent();
                    sv.smoothScrollBy(distanceX, 0);
                    return false;
                }
                break;
            }
            default:
                // Other actions, such as extra pointers, stop the drag and return false.
                dragging = false;
                break;
        }
        return dragging;
    }

    /**
     * The inverse of msToPixel: with a width of 750, a duration of 25000 and a slop of 10, 385 px
     * maps to 25000 × 375 / 750 = 12500.
     */
    private int pixelToTime(int px) {
        double ww = totalDuration * ((px - getTouchSlop()) / (trackSize[0] + 0.0));
        return (int) (ww);
    }

    public final void clearSelection() {
        selectedSegment = null;
        hasSelection = false;
        invalidate();
    }

    /**
     * Also clears the selection, so no copy of a removed segment stays highlighted.
     */
    public final void clearSegments() {
        segments.clear();
        clearSelection();
    }

    /**
     * Returns new SubInfo objects with times computed from the current pixel edges, plus those
     * edges and the text, so callers can change them without affecting the strip.
     */
    public final ArrayList<SubInfo> getSegments() {
        final ArrayList<SubInfo> results = new ArrayList<>();
        SubInfo bean;
        SubInfo clone;
        for (int i = 0; i < segments.size(); i++) {
            bean = segments.get(i);
            clone = new SubInfo(pixelToTime(bean.getLeft()), pixelToTime(bean.getRight()), bean.getId());

            clone.setLeft(bean.getLeft());
            clone.setRight(bean.getRight());
            clone.setText(bean.getText());

            results.add(clone);
        }
        return results;
    }

    /**
     * Stores the passed objects themselves. Entries with a nonzero timeline end get their rect
     * rebuilt from their times; the others keep the rect they already carry. The redraw runs 100
     * ms later.
     */
    public final void setSegments(ArrayList<SubInfo> segList) {
        segments.clear();
        int left, right;
        for (SubInfo bean : segList) {
            if (bean.getTimelineTo() != 0) {
                left = msToPixel(bean.getTimelineFrom());
                right = msToPixel(bean.getTimelineTo());
                bean.getRect().set(left, 0, right, SizeConfig.thumbHeight);
            }
            segments.add(bean);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 100);
    }

    /**
     * While any selection exists, returns the selection's range whatever segID is; otherwise an
     * unknown id ends in the caught exception and a null result.
     */
    public final int[] getTimeRange(int segID) {
        int[] result = null;
        try {
            if (selectedSegment != null) {
                result = new int[]{pixelToTime(selectedSegment.getLeft()), pixelToTime(selectedSegment.getRight())};
            } else {
                int index = indexOfSegment(segID);
                SubInfo bean = getSegmentAt(index);
                Rect rect = bean.getRect();
                result = new int[]{pixelToTime(rect.left), pixelToTime(rect.right)};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rule as getTimeRange, but returns pixel edges instead of times.
     */
    public final int[] getPixelRange(int segID) {
        int[] result = null;
        try {
            if (selectedSegment != null) {
                result = new int[]{selectedSegment.getLeft(), selectedSegment.getRight()};
            } else {
                int index = indexOfSegment(segID);
                SubInfo bean = getSegmentAt(index);
                Rect rect = bean.getRect();
                result = new int[]{rect.left, rect.right};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Updates the list entry if it is found and, whenever a selection exists, the selection copy
     * as well, regardless of segID.
     */
    public final void setSegmentLabel(int segID, String label) {
        int index = indexOfSegment(segID);
        if (index >= 0 && index <= segments.size() - 1) {
            SubInfo bean = segments.get(index);
            bean.setText(label);
            segments.set(index, bean);

        }
        if (selectedSegment != null) {
            selectedSegment.setText(label);
        }
        invalidate();
    }

    /**
     * Both edges are converted with msToPixel, and no clamping against neighbours or the minimum
     * width is applied here, unlike drags.
     */
    public final void setSegmentRange(int segID, int start, int end) {
        int index = indexOfSegment(segID);
        int left = msToPixel(start);
        int right = msToPixel(end);
        if (index >= 0 && index <= segments.size() - 1) {
            SubInfo bean = segments.get(index);
            bean.setLeft(left);
            bean.setRight(right);
            segments.set(index, bean);

        }
        if (selectedSegment != null) {
            selectedSegment.setLeft(left);
            selectedSegment.setRight(right);
        }
        invalidate();
    }

    /**
     * Works like setSegmentRange but also records start and end through setTimeline on the entry
     * and on the selection copy.
     */
    public final void setSegmentRangeTimes(int segID, int start, int end) {
        int index = indexOfSegment(segID);
        int left = msToPixel(start);
        int right = msToPixel(end);
        if (index >= 0 && index <= segments.size() - 1) {
            SubInfo bean = segments.get(index);
            bean.setLeft(left);
            bean.setRight(right);
            bean.setTimeline(start, end);
            segments.set(index, bean);

        }
        if (selectedSegment != null) {
            selectedSegment.setLeft(left);
            selectedSegment.setRight(right);
            selectedSegment.setTimeline(start, end);
        }
        invalidate();
    }

    /**
     * Moves only the right edge, following the same rule for the selection copy.
     */
    public final void setSegmentEnd(int segID, int end) {
        int index = indexOfSegment(segID);
        int right = msToPixel(end);
        if (index >= 0 && index <= segments.size() - 1) {
            SubInfo bean = segments.get(index);
            bean.setRight(right);
            segments.set(index, bean);

        }
        if (selectedSegment != null) {
            selectedSegment.setRight(right);
        }
        invalidate();
    }

    /**
     * A linear scan that returns the first index with this id, or -1; the lock is this view
     * instance.
     */
    private synchronized int indexOfSegment(int segID) {
        final int count = segments.size();
        SubInfo bean;
        for (int i = 0; i < count; i++) {
            bean = segments.get(i);
            if (segID == bean.getId()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Makes a copy of the segment with this id the selection and redraws.
     */
    public final void setSelectedSegment(int segID) {
        int index = indexOfSegment(segID);
        SubInfo bean = getSegmentAt(index);
        selectedSegment = new SubInfo(bean, SizeConfig.thumbHeight);
        if (selectedSegment != null) {
            hasSelection = true;
            invalidate();
        }
    }

    /**
     * A bounds-checked lookup that returns null for -1 or any other out-of-range index.
     */
    private SubInfo getSegmentAt(int index) {
        if (index >= 0 && index <= segments.size() - 1) {
            return segments.get(index);
        }
        return null;
    }

    /**
     * Clears the selection when the removed segment was the selected one.
     */
    public final void removeSegment(int segID) {
        int index = indexOfSegment(segID);
        if (index >= 0 && index <= segments.size() - 1) {
            SubInfo seg = segments.remove(index);
            if (seg != null && selectedSegment != null && seg.getId() == selectedSegment.getId()) {
                clearSelection();
            }
        }
        invalidate();
    }

    /**
     * Reports the selection's current edges as times through onProgress.
     */
    private void notifyRangeChanged() {
        if (selectedSegment != null) {
            editListener.onProgress(selectedSegment.getId(), pixelToTime(selectedSegment.getLeft()), pixelToTime(selectedSegment.getRight()));
        }
    }

    public final void setEditListener(ProgressListener listener) {
        this.editListener = listener;
    }

    /**
     * Must run before any segment or thumbnail call, because it sets the duration and track width
     * those calls divide by. It returns the trackSize field itself, not a copy.
     */
    public final int[] bindVideoEditor(EnhanceVideoEditor videoEditor, int transTime) {
        timeOffset = transTime;
        this.videoEditor = videoEditor;
        totalDuration = this.videoEditor.getDuration();

        //每2秒一个
        thumbCount = (int) (totalDuration / 2000.0);
        // A duration of 1000 gives 0, raised to 1; a duration of 300000 gives 150, capped at 100
        // with 3000 per thumbnail.
        if (thumbCount > 100)
            thumbCount = 100;
        else
            thumbCount = Math.max(1, thumbCount);

        framesPerThumb = totalDuration / thumbCount;
        trackSize[0] = SizeConfig.thumbWidth * thumbCount;
        trackSize[1] = SizeConfig.thumbHeight;

        // Example: a duration of 25000 gives 12 thumbnails of 2083 each, leaving 4 over, so
        // lastFrameTime becomes 25000 - 624 = 24376 and the track gains half a thumbnail width.
        if (totalDuration % framesPerThumb > 0) {
            //有余数
            lastFrameTime = totalDuration - (int) (framesPerThumb * 0.3);
            trackSize[0] = trackSize[0] + (SizeConfig.thumbWidth / 2);
        }

        // The track starts touch-slop pixels from the left; msToPixel and pixelToTime add and
        // subtract the same offset.
        trackRect.set(getTouchSlop(), 0, trackSize[0] + getTouchSlop(), SizeConfig.thumbHeight);
        // Trim bounds from TimelineStore are mapped to pixels without the slop offset.
        startBound = (int) ((TimelineStore.getInstance().getTrimStart() / (totalDuration + 0.0)) * trackSize[0]);
        endBound = (int) ((TimelineStore.getInstance().getTrimEnd() / (totalDuration + 0.0)) * trackSize[0]);
        return trackSize;

    }

    /**
     * Creates a four-thread pool lazily with double-checked locking; the lock is the
     * ExecutorService class object, which all instances share.
     */
    private ExecutorService getLoaderExecutor() {
        if (loaderExecutor == null) {
            synchronized (ExecutorService.class) {
                if (loaderExecutor == null) {
                    loaderExecutor = Executors.newFixedThreadPool(4);
                }
            }
        }
        return loaderExecutor;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (ExecutorService.class) {
            if (loaderExecutor != null) {
                loaderExecutor.shutdown();
                loaderExecutor = null;
            }
        }
    }

    /**
     * The result is null for placeholders and failed frames, and a returned bitmap may later be
     * recycled after eviction.
     */
    private Bitmap getCachedBitmap(Integer time) {
        ThumbInfo thumb = thumbCache.get(time);
        return thumb != null ? thumb.bitmap : null;

    }

    /**
     * Example: a 1080 px width with 100 px thumbnails gives ceil(10.8) + 2 = 13 slots.
     */
    public final void setViewportWidth(int w) {
        visibleCount = (int) Math.ceil((w + 0.0) / SizeConfig.thumbWidth) + 2;
    }

    /**
     * Recomputes the visible time window on every call but loads at most once per 150 ms. Example:
     * a scrollX of 250, an offset of 0 and a 100 px thumbnail width give ceil(2.5) - 2 = 1 as the
     * first index, so the window starts at framesPerThumb.
     */
    public final void updateViewport(int scrollX) {
        final long lastTime = System.currentTimeMillis();
        firstVisibleIndex = (int) Math.ceil(((scrollX - timeOffset + 0.0) / SizeConfig.thumbWidth)) - 2;
        visibleStart = (int) firstVisibleIndex * framesPerThumb;
        visibleEnd = (int) ((firstVisibleIndex + visibleCount) * framesPerThumb);
        // Throttle thumbnail loading while scrolling
        if (lastLoadTime == 0 || lastTime - lastLoadTime > 150) {
            ThumbInfo thumb;
            int pos;
            Rect rect;
            // The last frame takes the final half thumbnail width of the track, and srcRect takes
            // the left half of its bitmap.
            if (lastFrameTime > 0) {
                thumb = thumbCache.get(lastFrameTime);
                if (thumb == null || !thumb.loading) {
                    pos = SizeConfig.thumbWidth / 2;
                    rect = new Rect(trackSize[0] - pos + getTouchSlop(), 0, trackSize[0] - pos + pos + getTouchSlop(), SizeConfig.thumbHeight);
                    srcRect.set(0, 0, pos, SizeConfig.thumbHeight);
                    loadThumbnail(lastFrameTime, rect);
                }
            }
            // Frame times are slot centres, (index + 0.5) × framesPerThumb, so with 2000 per
            // thumbnail slot 3 samples 7000.
            pos = firstVisibleIndex * SizeConfig.thumbWidth + getTouchSlop();
            for (int i = 0; i < visibleCount; i++) {
                int time = (int) ((firstVisibleIndex + i + 0.5) * framesPerThumb);
                // Slots before the start (negative indices) or past the end of the video are
                // skipped.
                if (time <= 0 || time > totalDuration) {
                    continue;
                }
                thumb = thumbCache.get(time);
                // loadThumbnail ignores keys already in the cache, so for a ready bitmap this call
                // only sends a refresh.
                if (thumb == null || thumb.bitmap == null || !thumb.loading) {
                    int left = pos + i * SizeConfig.thumbWidth;

                    // Slots whose left edge lies past the track width are skipped.
                    if (left > trackSize[0]) {
                        continue;
                    }
                    rect = new Rect(left, 0, left + SizeConfig.thumbWidth, SizeConfig.thumbHeight);
                    loadThumbnail(time, rect);
                }
            }
            lastLoadTime = lastTime;
            invalidate();
        }
    }

    /**
     * A ready bitmap only triggers a refresh. A missing key gets a placeholder marked loading, and
     * a worker then fetches the frame. Keys that exist without a bitmap, whether in flight or
     * failed, are left as they are, so a failed frame is not retried until its entry leaves the
     * cache.
     */
    private void loadThumbnail(final int frameTime, final Rect rect) {
        Bitmap thumbBmp = getCachedBitmap(frameTime);

        if (thumbBmp != null && !thumbBmp.isRecycled()) {
            uiHandler.sendEmptyMessage(MSG_REFRESH);
        } else if (thumbCache.get(frameTime) == null) {
            final ThumbInfo thumb = new ThumbInfo(frameTime, rect, null);
            thumb.loading = true;
            thumbCache.put(frameTime, thumb);
            getLoaderExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    // Skip frames that scrolled out of view before the task ran
                    if (visibleStart <= frameTime && frameTime <= visibleEnd || frameTime == lastFrameTime) {
                        // A bitmap sized to one thumbnail, which getSnapshot fills in place.
                        Bitmap bmp = Bitmap.createBitmap(SizeConfig.thumbWidth, SizeConfig.thumbHeight, Bitmap.Config.ARGB_8888);

                        boolean ok = videoEditor != null && videoEditor.getSnapshot(frameTime, bmp);
                        if (ok) {
                            // Replacing the placeholder fires entryRemoved for it, but it has no
                            // bitmap to recycle.
                            if (getCachedBitmap(frameTime) == null && bmp != null) {
                                ThumbInfo thumb = new ThumbInfo(frameTime, rect, bmp);
                                thumb.loading = false;
                                thumbCache.put(frameTime, thumb);
                            }
                            uiHandler.sendEmptyMessage(MSG_REFRESH);
                        } else {
                            // Failed frames leave a bitmap-free entry with loading false. sizeOf
                            // counts it as 0 bytes, so it uses none of the budget.
                            ThumbInfo thumb = new ThumbInfo(frameTime, rect, null);
                            thumb.loading = false;
                            thumbCache.put(frameTime, thumb);
                            bmp.recycle();
                        }
                    } else {
                        // Dropping the placeholder lets a later pass request the frame again once
                        // it scrolls back into view.
                        thumbCache.remove(frameTime);
                    }

                }
            });

        }
    }

    public final void clearAll() {
        clearThumbCache();
    }

    /**
     * evictAll passes every entry through entryRemoved, so all bitmaps are recycled on the main
     * thread. Zeroing the window makes queued workers drop their placeholders, and resetting
     * lastLoadTime lets the next updateViewport load immediately. The method also deletes .png
     * files in the storage cache directory.
     */
    public final void clearThumbCache() {

        lastLoadTime = 0;
        EnhanceVideoEditor tmp = videoEditor;
        thumbCache.evictAll();
        visibleStart = visibleEnd = 0;
        System.gc();
        File file = new File(StoragePaths.getCachePath());
        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".png");
            }
        });
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }

    }

    /**
     * Example: with a width of 750, a duration of 25000 and a slop of 10, 12500 maps to 375 + 10 =
     * 385 px.
     */
    private int msToPixel(long ms) {
        int pit = (int) ((getTrackWidth() * ms) / totalDuration) + getTouchSlop();
        return pit;
    }

    public final double getTrackWidth() {
        return trackSize[0] + 0.0;
    }

    /**
     * A cache value holding the destination rect on the track, the frame time, the bitmap (null
     * for placeholders and failed frames) and whether a load is in flight.
     */
    private final class ThumbInfo {
        Bitmap bitmap;
        Rect rect;
        int time;
        boolean loading = false;

        public ThumbInfo(int frameTime, Rect rect, Bitmap bmp) {
            this.time = frameTime;
            this.rect = rect;
            this.bitmap = bmp;
        }

        @Override
        public String toString() {
            return "ThumbInfo [nTime=" + time + ", rect=" + rect + ", bmp=" + (null != bitmap ? bitmap.getByteCount() : "null") + ", isloading=" + loading + "]";
        }

    }

}
