/*
 * A horizontal scroll view for a timeline that draws a playhead over its children and reports
 * scroll start, progress and end to listeners. computeScroll watches scrollX: the first change
 * fires onScrollStart, later changes fire onScroll, and a 300 ms debounce fires onScrollEnd once
 * the position stops changing. Each callback carries smoothScrolling. scrollToPosition sets it,
 * and touch down or move clears it, so listeners can tell programmatic scrolls from user drags.
 * The playhead position and type are read from view tags in dispatchDraw.
 */
package com.rd.videoeditor.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.HorizontalScrollView;

import com.rd.kx.R;
import com.rd.videoeditor.TouchListener;

import java.util.ArrayList;
import java.util.List;

public class TimelineHorizontalScrollView extends HorizontalScrollView
{
    private final static int PLAYHEAD_TYPE_SHOW_LINE = 1;
    /**
     * When false and a touch listener is set, onTouchEvent consumes touches without passing them
     * on, so the view does not scroll.
     */
    private boolean touchScaleEnabled = true;
    /**
     * Set by scrollToPosition and cleared by a touch or by the end-of-scroll runnable after
     * listeners have seen it.
     */
    private boolean smoothScrolling;
    private int lastScrollX;
    private boolean scrollInProgress;
    private final List<ScrollListener> scrollListeners = new ArrayList<>();
    private final Handler handler = new Handler();


    private final Drawable playheadDrawable;
    private final int playheadTop;
    private final int playheadBottomOffset;

    /**
     * @return the leftViewWidth
     */
    public final int getLeftViewWidth() {
        return leftViewWidth;
    }

    private final int leftViewWidth;

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The context must be an Activity or the cast throws. For a 1080-pixel-wide display this
        // gives 540, half the screen.
        leftViewWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 2;
        setTag(R.id.left_view_width, leftViewWidth);

        // An offset < 0 makes the playhead follow the scroll position
        setTag(R.id.playhead_offset, -1);

        // playhead type - defaults to '1' - the vertical line common on timelines
        setTag(R.id.playhead_type, PLAYHEAD_TYPE_SHOW_LINE);

        Resources resources = context.getResources();
        playheadTop = 0;
        playheadBottomOffset = 0;
        // With top and bottom offset at 0, the playhead line spans the full view height.
        playheadDrawable = resources.getDrawable(R.drawable.ic_playhead);
    }

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TimelineHorizontalScrollView(Context context)
    {
        this(context, null);
    }

    private ScaleGestureDetector scaleDetector;


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The scale detector sees events here even when a child would consume them.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(ev);
        }

        if (touchListener != null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchListener.onTouchDown();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
    public TouchListener touchListener;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (touchListener != null) {

            // A down or move clears smoothScrolling, so the scroll callbacks that follow report a
            // user-driven scroll.
            if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
                touchListener.onTouchMove();
                smoothScrolling = false;
            }

            if (touchScaleEnabled) {

                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(ev);

                }
                // Events still go to super after the scale detector, so the view scales and
                // scrolls at the same time.
                return super.onTouchEvent(ev);

            } else {

                // Cancel a scale gesture that is still in progress
                if (scaleDetector.isInProgress()) {
                    // A synthetic cancel ends the detector's gesture, so a pinch begun while
                    // scaling was enabled stops cleanly.
                    MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);

                    if (scaleDetector != null) {
                        scaleDetector.onTouchEvent(cancelEvent);

                    }
                    cancelEvent.recycle();
                }

                // Consuming the event without calling super keeps the view from scrolling.
                return true;
            }
        } else {
            return super.onTouchEvent(ev);
        }
    }

    public final void addScrollListener(ScrollListener scrollListener) {
        scrollListeners.add(scrollListener);
    }
    public final void setTouchListener(TouchListener touchListener)
    {
        this.touchListener = touchListener;
    }
    public final void scrollToPosition(int position)
    {
        int scrollX = getScrollX();
        // Does nothing when already at the target, so no smooth flag is left set without a scroll
        // to clear it.
        if (scrollX != position) {
            smoothScrolling = true;
            smoothScrollTo(position, 0);
        }
    }
    // Reports the end of scrolling once the position has been still for a while
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public final void run() {
            scrollInProgress = false;
            for (ScrollListener scrollListener : scrollListeners) {
                TimelineHorizontalScrollView view = TimelineHorizontalScrollView.this;
                int scrollX = getScrollX();
                getScrollY();
                scrollListener.onScrollEnd(scrollX, smoothScrolling);
            }
            smoothScrolling = false;
        }
    };

    @Override
    public void computeScroll() {
        super.computeScroll();

        int scrollX = getScrollX();
        int scrollY = getScrollY();

        // computeScroll also runs on frames where nothing moved, so only a real change of scrollX
        // triggers callbacks.
        if (lastScrollX != scrollX) {
            // Fire standard scroll listeners
            lastScrollX = scrollX;
            // Removing and reposting makes a debounce: changes at 0, 16 and 32 ms give one end
            // event at about 332 ms.
            handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, 300);

            if (scrollInProgress) {
                for (ScrollListener scrollListener : scrollListeners) {
                    scrollListener.onScroll(scrollX, smoothScrolling);
                }
            } else {
                scrollInProgress = true;
                for (ScrollListener scrollListener : scrollListeners) {
                    scrollListener.onScrollStart(scrollX, smoothScrolling);
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Dispatch draw to children
        super.dispatchDraw(canvas);

        // Retrieve the offset position
        int offset = (Integer) getTag(R.id.playhead_offset);
        // A negative tag means no fixed position was set. With leftViewWidth 540 and scrollX 200,
        // offset becomes 740 in content coordinates, which is screen x 540 because the canvas is
        // already shifted by the scroll.
        if (offset < 0) {
            // Implied position, use the scroll position of the scrollview.
                offset = leftViewWidth + getScrollX();
        }

        // playhead type - defaults to '1' - the vertical line common on timelines
        int type = (Integer) getTag(R.id.playhead_type);
        // Half the drawable width centres it on the offset: a width of 20 at offset 740 gives
        // bounds from 730 to 750.
        int halfWidth = (playheadDrawable.getIntrinsicWidth() / 2);

        switch (type) {
            case PLAYHEAD_TYPE_SHOW_LINE:
                // Vertical line
                playheadDrawable.setBounds(offset - halfWidth, playheadTop, offset + halfWidth, getHeight() - playheadBottomOffset);
                playheadDrawable.draw(canvas);
                break;
            // Any other type draws no playhead.
            default:
                break;
        }
    }

}
