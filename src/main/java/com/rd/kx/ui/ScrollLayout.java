/*
 * Horizontal pager: children are placed side by side, and the view scrolls between pages one view
 * width apart. Touches arrive first in onInterceptTouchEvent, which takes over the gesture once a
 * horizontal drag passes the touch slop. onTouchEvent then drags the content, clamped to the first
 * and last child, and on release picks a page from the fling velocity or snaps to the nearest one.
 * scrollToPage either starts a Scroller animation, which computeScroll advances frame by frame, or
 * jumps at once. Both touch handlers share lastX, touchState, activePointerId and velocityTracker,
 * and the listener hears page changes, scroll offsets and flings past the last page.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.rd.common.Logger;
import com.rd.kx.ui.helper.PointerUtils;
import com.rd.kx.ui.helper.ViewHelper;

/**
 * 滚动图层
 */
public class ScrollLayout extends ViewGroup
{
    /**
     * Animates snaps between pages; computeScroll reads its position on each frame.
     */
    private Scroller scroller;
    private OnScrollListener listener;
    /**
     * Obtained lazily by either touch handler and recycled on release, so it may be null between
     * gestures.
     */
    private VelocityTracker velocityTracker;

    private int initialPage = 0;
    /**
     * Index set by scrollToPage and clamped to the child range. It changes as soon as a snap
     * starts, not when the snap ends.
     */
    private int currentPage;

    /**
     * Either TOUCH_STATE_RESTING or TOUCH_STATE_SCROLLING.
     */
    private int touchState = 0;
    private int touchSlop;
    private int maxFlingVelocity;
    private int dragThreshold;
    private boolean scrollEnabled = true;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    /**
     * x of the tracked pointer at the last move that scrolled the content. Before a drag starts it
     * stays at the press point, so the slop test measures the whole distance since the press.
     */
    private float lastX;

    /**
     * The Constructor
     *
     * @param context
     * @param attrs
     */
    public ScrollLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The Constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        float density = context.getResources().getDisplayMetrics().density;

        scroller = new Scroller(context);
        currentPage = initialPage;

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // touchSlop is the drag distance that starts a scroll; maxFlingVelocity caps the velocity
        // read on release.
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        dragThreshold = (int) (2.0f * density);
    }

    /**
     * Enables or disables scrolling
     *
     * @param enable
     */
    public final void setScrollEnabled(boolean enable)
    {
        scrollEnabled = enable;
    }

    /**
     * 设置滚动监听器
     *
     * @param _listenr OnScrollListener
     */
    public final void setOnScrollListener(OnScrollListener _listenr)
    {
        listener = _listenr;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Lays visible children left to right at their measured sizes and skips GONE ones.
        // scrollToPage treats page i as starting at i times this view's width, which matches these
        // positions when each child is as wide as this view.
        final int childCount = getChildCount();
        int childLeft = 0;
        for (int i = 0; i < childCount; i++)
        {
            View child = this.getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                // An IllegalStateException during a child's layout is ignored, and that child adds
                // no width.
                try {
                    int childWidth = child.getMeasuredWidth();
                    child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                    childLeft += childWidth;
                } catch (IllegalStateException ex) {
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);

        // Each child gets this view's own specs, so all pages are measured against the same space.
        final int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = this.getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 跳回到相应分屏
     */
    private void snapToNearestPage()
    {
        // Adding half a width rounds to the nearest page: with width 1000, scrollX 1400 gives page
        // 1 and 1600 gives page 2.
        int newPage = (getScrollX() + getWidth() / 2) / getWidth();
        scrollToPage(newPage);
    }

    /**
     * 跳回到相应分屏（如果使用动画，则是平滑滚动）
     *
     * @param index    屏幕索引
     * @param immediate
     */
    public final void scrollToPage(int index, boolean immediate)
    {
        // The animated path runs only when scrolling is enabled and immediate is false; otherwise
        // the view jumps straight to the page.
        if (this.scrollEnabled && !immediate)
        {
            // Clamped to the children: with 3 children, index 5 becomes 2 and -1 becomes 0.
            int newPage = Math.max(0, Math.min(index, this.getChildCount() - 1));
            // When already at the target offset there is no animation; the page and the listener
            // change only if a drag has brought it there from another page.
            if (this.getScrollX() != (newPage * this.getWidth()))
            {
                final int delta = newPage * this.getWidth() - this.getScrollX();
                // Duration is one millisecond per pixel: going from scrollX 400 to page 1 at width
                // 1000 gives delta 600 and 600 ms.
                scroller.startScroll(this.getScrollX(), 0, delta, 0, Math.abs(delta) * 1);
                currentPage = newPage;
                invalidate();

                // The listener hears the new page when the animation starts, not when it finishes.
                if (listener != null)
                {
                    listener.onScreenSelected(currentPage);
                }
            }
            else if (currentPage != newPage)
            {
                currentPage = newPage;
                if (listener != null)
                {
                    listener.onScreenSelected(currentPage);
                }
            }
        }
        else
        {
            if (immediate)
            {
                // Moving to (-1, -1) first makes the next scrollTo a real change. onScrollChanged
                // and onScrolled then fire even when the view already sits on the page, and the
                // listener also sees one onScrolled(-1).
                scrollTo(-1, -1);
            }
            // Unlike the animated path, this path reports onScreenSelected even when the page is
            // unchanged.
            currentPage = Math.max(0, Math.min(index, this.getChildCount() - 1));
            this.scrollTo(currentPage * this.getWidth(), 0);
            if (listener != null)
            {
                listener.onScreenSelected(currentPage);
            }
        }
    }

    /**
     * 跳回到相应分屏（如果使用动画，则是平滑滚动）
     *
     * @param index
     */
    public final void scrollToPage(int index)
    {
        scrollToPage(index, false);
    }

    /**
     * 获取当前屏幕索引
     *
     * @return 索引
     */
    public final int getCurrentPage()
    {
        return currentPage;
    }

    @Override
    public void computeScroll()
    {
        // Called by the framework while drawing. While the scroller runs, its current position is
        // applied and another frame is requested; once it finishes, nothing more happens.
        if (scroller.computeScrollOffset())
        {
            this.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            this.postInvalidate();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null)
        {
            // Reports every offset change, whether it comes from a drag, an animation or a jump.
            listener.onScrolled(l);
        }
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // With no pages, or with scrolling disabled, every touch goes to the children.
        if (this.getChildCount() == 0 || (!scrollEnabled))
        {
            return false;
        }
        // Stays false. The only true result comes from ACTION_MOVE once a drag starts, which hands
        // the rest of the gesture to onTouchEvent.
        boolean intercept = false;
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        final float x = ev.getX();
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // abortAnimation stops a running snap at its current offset and leaves the
                // scroller finished. The press therefore starts from where the content is on
                // screen, in the resting state.
                scroller.computeScrollOffset();
                lastX = x;
                activePointerId = PointerUtils.getPointerId(ev, 0);
                if (!scroller.isFinished())
                {
                    scroller.abortAnimation();
                }
                touchState = scroller.isFinished() ? TOUCH_STATE_RESTING : TOUCH_STATE_SCROLLING;
                Logger.log("ScrollLayout", "onInterceptTouch ACTION_DOWN!");
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != -1)
                {
                    // Positive when the finger moves left, which scrolls toward later pages.
                    final int xDiff = (int) (lastX - x);
                    boolean xMoved = Math.abs(xDiff) > touchSlop;
                    if (xMoved)
                    {
                        touchState = TOUCH_STATE_SCROLLING;
                    }
                    Logger.log("ScrollLayout", "onInterceptTouch ACTION_MOVE!");
                    if (touchState == TOUCH_STATE_SCROLLING)
                    {
                        Logger.log("ScrollLayout", "onInterceptTouch ACTION_MOVE TOUCH_STATE_SCROLLING!");
                        lastX = x;

                        //Horizontal sliding, just slide to the sliding direction
                        final int scrollX = getScrollX();
                        // A rightward drag is clamped at offset 0: at scrollX 30, a move of -80
                        // scrolls only -30.
                        if (xDiff < 0)
                        {
                            if (scrollX > 0)
                            {
                                scrollBy(Math.max(-scrollX, xDiff), 0);
                            }
                        }
                        else if (xDiff > 0)
                        {
                            // A leftward drag is clamped at the last child's right edge: a right
                            // edge of 3000, width 1000 and scrollX 1950 leave 50, so a move of 80
                            // scrolls only 50.
                            final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
                            if (availableToScroll > 0)
                            {
                                scrollBy(Math.min(availableToScroll, xDiff), 0);
                            }
                        }

                        ViewHelper.refresh(this);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Reached when the gesture was never intercepted, such as a tap, and lands the
                // content on the nearest page; the case then falls through to reset tracking.
                snapToNearestPage();
                Logger.log("ScrollLayout", "onInterceptTouch ACTION_UP!");
                // fall through
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                if (velocityTracker != null)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                if (action != MotionEvent.ACTION_UP)
                {
                    Logger.log("ScrollLayout", "onInterceptTouch ACTION_CANCEL!");
                }
                touchState = TOUCH_STATE_RESTING;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Keeps tracking on a remaining finger when the tracked one lifts.
                handlePointerUp(ev);
                Logger.log("ScrollLayout", "onInterceptTouch ACTION_POINTER_UP!");
                break;
            default:
                break;
        }

        return intercept;
    }

    /* (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = true;
        // Without children the event is not consumed.
        if (this.getChildCount() == 0)
        {
            handled = false;
        }
        else {
            if (velocityTracker == null)
            {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    if (!scroller.isFinished())
                    {
                        scroller.abortAnimation();
                    }
                    lastX = x;
                    activePointerId = PointerUtils.getPointerId(event, 0);
                    touchState = scroller.isFinished() ? TOUCH_STATE_RESTING : TOUCH_STATE_SCROLLING;
                    Logger.log("ScrollLayout", "onTouchEvent ACTION_DOWN!");
                    break;
                case MotionEvent.ACTION_MOVE:
                    x = event.getX();
                    Logger.log("ScrollLayout", "onTouchEvent ACTION_MOVE!");
                    // Repeats the slop test and clamped drag of onInterceptTouchEvent for moves
                    // delivered here directly.
                    final int xDiff = (int) (lastX - x);
                    boolean xMoved = Math.abs(xDiff) > touchSlop;
                    if (xMoved)
                    {
                        touchState = TOUCH_STATE_SCROLLING;
                    }
                    if (touchState == TOUCH_STATE_SCROLLING)
                    {
                        lastX = x;

                        //Horizontal sliding, just slide to the sliding direction
                        final int scrollX = getScrollX();
                        if (xDiff < 0)
                        {
                            if (scrollX > 0)
                            {
                                scrollBy(Math.max(-scrollX, xDiff), 0);
                            }
                        }
                        else if (xDiff > 0)
                        {
                            final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
                            if (availableToScroll > 0)
                            {
                                scrollBy(Math.min(availableToScroll, xDiff), 0);
                            }
                        }
                        ViewHelper.refresh(this);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Only a drag ends in a page change; a release without a drag just resets the
                    // state.
                    if (touchState == TOUCH_STATE_SCROLLING)
                    {
                        final VelocityTracker velocityTracker = this.velocityTracker;
                        // Velocity is in pixels per second, capped at maxFlingVelocity, and
                        // positive when the finger moved right.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        int velocityX = (int) velocityTracker.getXVelocity();
                        // A fling faster than SNAP_VELOCITY moves one page from the current one.
                        // For example, 900 px/s rightward on page 2 goes to page 1, while -900 on
                        // the last page cannot go further right and snaps instead.
                        boolean goLeft = velocityX > SNAP_VELOCITY && currentPage > 0;
                        boolean goRight = velocityX < -SNAP_VELOCITY &&
                                currentPage < getChildCount() - 1;
                        if (goLeft)
                        {
                            scrollToPage(currentPage - 1);
                        }
                        else if (goRight)
                        {
                            scrollToPage(currentPage + 1);
                        }
                        else {
                            snapToNearestPage();
                            // A fling on toward a page after the last one tells the listener
                            // that the pages have run out.
                            if (velocityX < -SNAP_VELOCITY && listener != null
                                    && currentPage == getChildCount() - 1)
                            {
                                listener.onScrollEnd();
                            }
                        }

                        if (this.velocityTracker != null)
                        {
                            this.velocityTracker.recycle();
                            this.velocityTracker = null;
                        }
                    }
                    Logger.log("ScrollLayout", "onTouchEvent ACTION_UP!");
                    touchState = TOUCH_STATE_RESTING;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture still lands on the nearest page, so the content is not
                    // left between pages.
                    snapToNearestPage();
                    touchState = TOUCH_STATE_RESTING;
                    Logger.log("ScrollLayout", "onTouchEvent ACTION_CANCEL!");
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    Logger.log("ScrollLayout", "ACTION_POINTER_DOWN");
                    // The new finger becomes the tracked one and lastX restarts at its x, so
                    // switching fingers is not read as a drag.
                    final int pointerIndex = PointerUtils.getActionIndex(event);
                    lastX = PointerUtils.getX(event, pointerIndex);
                    activePointerId = PointerUtils.getPointerId(event, pointerIndex);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    handlePointerUp(event);
                    // After handlePointerUp, lastX is taken from whichever pointer is now tracked.
                    int index = PointerUtils.findPointerIndex(event, activePointerId);
                    Logger.log("ScrollLayout", String.format("ACTION_POINTER_UP pointer index:%d", index));
                    lastX = PointerUtils.getX(event, index);
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    private void handlePointerUp(MotionEvent ev)
    {
        // Acts only when the tracked pointer lifts. Tracking moves to index 1 if index 0 lifted,
        // otherwise to index 0, and the velocity history is cleared so the switch is not read as a
        // fling.
        final int pointerIndex = PointerUtils.getActionIndex(ev);
        final int pointerId = PointerUtils.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId)
        {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastX = PointerUtils.getX(ev, newPointerIndex);
            activePointerId = PointerUtils.getPointerId(ev, newPointerIndex);
            if (velocityTracker != null)
            {
                velocityTracker.clear();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Listeners
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * 滚动监听器
     */
    public interface OnScrollListener
    {
        /**
         * Called with the page index each time scrollToPage sets currentPage.
         */
        void onScreenSelected(int screen);

        /**
         * Called with the new horizontal offset on every scroll change.
         */
        void onScrolled(int scrollX);

        /**
         * The user flung on past the last page.
         */
        void onScrollEnd();
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Fields and Constants
    // ///////////////////////////////////////////////////////////////////////////

    // Not scrolling
    private static final int TOUCH_STATE_RESTING = 0;
    // Scrolling horizontally
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * Fling threshold in pixels per second, compared with the velocity computed on ACTION_UP.
     */
    private static final int SNAP_VELOCITY = 600;
}
