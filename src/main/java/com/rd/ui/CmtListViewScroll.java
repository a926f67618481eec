/*
 * A ListView whose header row can be pulled down to start a refresh and whose footer row can be
 * pulled up to start loading more. onTouchEvent turns vertical finger movement, divided by
 * OFFSET_RADIO, into visible heights for the header and footer views. It moves their state between
 * 0 and 1 as the height crosses the measured content height. On release it sets the refreshing or
 * loading flag, calls the RefreshListener and starts the shared Scroller, and computeScroll then
 * feeds the Scroller's current y into whichever view scrollTarget names. The list registers itself
 * as the real OnScrollListener to learn totalItemCount and forwards scroll events to any listener
 * set from outside.
 */
package com.rd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.landerix.lib.R;

/**
 * 下拉刷新，上拉拉出加载更多 ListView
 */
public class CmtListViewScroll extends ListView implements OnScrollListener {

    /**
     * -1 means no gesture is being tracked; it is reset on release and seeded again by the next
     * event.
     */
    private float lastTouchY = -1;
    private Scroller scroller;
    private OnScrollListener scrollListener;
    private RefreshListener refreshListener;

    private ListViewHeaderScroll headerScroll;
    private RelativeLayout headerView;
    /**
     * Measured once, on the first global layout; until then it is 0, so any pull at all counts as
     * past the threshold.
     */
    private int headerHeight;
    private boolean headerEnabled = true;
    /**
     * Copied from onScroll and used to tell whether the last row is on screen.
     */
    private int totalItemCount;
    /**
     * True from a release past the threshold until finishHeaderRefresh; while set, drags leave the
     * header state alone and the scroll-back stops at headerHeight instead of 0.
     */
    private boolean headerRefreshing = false;

    private ListViewBottomScroll footerScroll;
    private RelativeLayout footerView;
    private int footerHeight;
    /**
     * True from a release past the footer threshold until finishFooterLoading or
     * setFooterEnabled(true); while set, no second load can start.
     */
    private boolean footerLoading;
    private boolean footerEnabled = true;

    /**
     * The header and footer share one Scroller, so this is set just before each startScroll to
     * tell computeScroll which view to move.
     */
    private int scrollTarget; // 0 header, 1 footer

    public CmtListViewScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CmtListViewScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CmtListViewScroll(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // setOnScrollListener is overridden to only store the caller's listener, so super is
        // called here to keep this view as the registered listener and still receive onScroll.
        super.setOnScrollListener(this);

        headerScroll = new ListViewHeaderScroll(context);
        // headerScroll is the view whose visible height grows and shrinks; headerView is its inner
        // content, whose height is the pull threshold.
        headerView = (RelativeLayout) headerScroll.findViewById(R.id.header_content);
        headerScroll.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Read after layout because getHeight is 0 before the view has been laid
                        // out.
                        headerHeight = headerView.getHeight();
                        getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                });

        footerScroll = new ListViewBottomScroll(context);
        footerView = (RelativeLayout) footerScroll.findViewById(R.id.footer_content);
        footerScroll.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        footerHeight = footerView.getHeight();
                        getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                });
    }

    /**
     * Without this call neither pull view is in the list, so the touch handling resizes views that
     * are never shown.
     */
    public final void addHeaderFooter() {
        addHeaderView(headerScroll);
        addFooterView(footerScroll);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    public final void setFooterLoadingState(boolean loading) {
        if (loading)
            footerScroll.hide();
        else
            footerScroll.show();
    }

    public final void showHeader() {
        headerEnabled = true;
        if (!headerEnabled) {
            headerView.setVisibility(View.INVISIBLE);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both branches clear the click listener; enabling also drops any loading flag and returns the
     * footer to state 0, so a new pull can start a load.
     */
    public final void setFooterEnabled(boolean enabled) {
        footerEnabled = enabled;
        if (!footerEnabled) {
            footerScroll.hideContent();
            footerScroll.hide();
            footerScroll.setOnClickListener(null);
        } else {
            footerLoading = false;
            footerScroll.showContent();
            footerScroll.setState(0);
            footerScroll.setOnClickListener(null);
        }
    }

    /**
     * Clearing the flag before scrolling makes scrollHeaderBack aim at 0 instead of at
     * headerHeight.
     */
    public final void finishHeaderRefresh() {
        if (headerRefreshing) {
            headerRefreshing = false;
            scrollHeaderBack();
        }
    }

    /**
     * Does nothing unless a load is in progress, so repeated calls are harmless.
     */
    public final void finishFooterLoading() {
        if (footerLoading) {
            footerLoading = false;
            footerScroll.setState(0);
            footerScroll.hideContent();
        }
    }

    /**
     * 外部 ScrollListener 的滑动通知入口，目前不做任何处理.
     */
    private void notifyExternalScroll() {
        if (scrollListener instanceof ScrollListener) {
            ScrollListener sl = (ScrollListener) scrollListener;
        }
    }

    private void scrollHeaderBack() {
        int y = headerScroll.getVisibleHeight();
        if (y == 0) {
            return; // 正好是隐藏状态
        }
        // Example: headerHeight 120 while refreshing; a visible height of 100 stays put, while 200
        // scrolls by -80 down to 120.
        if (headerRefreshing && y <= headerHeight) {
            return; // 刷新中且未超过头部高度，保持不动
        }
        int target = headerRefreshing ? headerHeight : 0;
        scrollTarget = 0;
        // Animates over 400 ms; computeScroll applies each step to the header.
        scroller.startScroll(0, y, 0, target - y, 400);
        invalidate();
    }

    /** 根据下拉高度显示是否显示刷新按钮 */
    private void moveFooter(float x) {
        // The int cast drops the fraction, so a move of 2.9 px changes the height by 2; moving
        // past footerHeight switches the footer to state 1, the state a release turns into a load.
        int y = footerScroll.getVisibleHeight() + (int) x; // must is int
        footerScroll.setVisibleHeight(y);
        if (footerEnabled && !footerLoading) {
            if (y > footerHeight) {
                footerScroll.setState(1);
            } else {
                footerScroll.setState(0);
            }
        }
    }

    /** 手势监听 */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds the position when no earlier event of this gesture set it, so the first delta is 0
        // rather than measured from -1.
        if (lastTouchY == -1) {
            lastTouchY = ev.getRawY();
        }

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastTouchY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Raw screen coordinates are used so the delta is not affected by the list itself
            // scrolling under the finger.
            final float deltaY = ev.getRawY() - lastTouchY;
            lastTouchY = ev.getRawY();
            // Runs only with the first row shown and either the header already open or the finger
            // moving down, so moving back up shrinks an open header instead of scrolling the list.
            if (getFirstVisiblePosition() == 0
                    && (headerScroll.getVisibleHeight() > 0 || deltaY > 0)) {
                // 下拉刷新, 在列表第一项
                final float move = deltaY / OFFSET_RADIO;
                // With OFFSET_RADIO 3, a 90 px finger move changes the header by 30 px; the int
                // cast truncates, so moves under 3 px change nothing.
                headerScroll.setVisibleHeight((int) move + headerScroll.getVisibleHeight());
                if (headerEnabled && !headerRefreshing) {
                    if (headerScroll.getVisibleHeight() > headerHeight) {
                        headerScroll.setState(1);
                    } else {
                        headerScroll.setState(0);
                    }
                }
                notifyExternalScroll();
            } else if (getLastVisiblePosition() == totalItemCount - 1
                    && (footerScroll.getVisibleHeight() > 0 || deltaY < 0)) {
                // 上拉加载更多, 在列表尾项
                if (footerEnabled) {
                    // Upward movement gives a negative deltaY, so it is negated: deltaY -60 grows
                    // the footer by 20 px. With the footer disabled the height is kept and only
                    // reapplied.
                    moveFooter(-deltaY / OFFSET_RADIO);
                } else {
                    moveFooter(0);
                }
            }
            break;
        default:
            // Every action other than down and move, including up and cancel, is treated as a
            // release.
            lastTouchY = -1; // reset
            if (getFirstVisiblePosition() == 0) {
                // invoke refresh
                if (headerEnabled
                        && headerScroll.getVisibleHeight() > headerHeight) {
                    // A refresh starts only when the header was pulled beyond its content height;
                    // the footer is hidden only when a listener is present to run the refresh.
                    headerRefreshing = true;
                    headerScroll.setState(2);
                    if (refreshListener != null) {
                        footerScroll.hideContent();
                        footerScroll.hide();
                        refreshListener.onHeaderRelease();
                    }
                }
                // Called whether or not a refresh started: it closes the header fully, or down to
                // headerHeight while refreshing.
                scrollHeaderBack();
            }
            if (getLastVisiblePosition() == totalItemCount - 1) {
                // invoke load more.
                if (footerEnabled && !footerLoading
                        && footerScroll.getVisibleHeight() > footerHeight) {
                    // The load flag is set before the callback, so a second release during loading
                    // cannot start another one.
                    footerLoading = true;
                    footerScroll.setState(2);
                    if (refreshListener != null) {
                        refreshListener.onFooterRelease();
                    }
                }
                // The footer always scrolls back to 0, even while a load is running.
                final int footerCurY = footerScroll.getVisibleHeight();
                if (footerCurY > 0) {
                    scrollTarget = 1;
                    scroller.startScroll(0, footerCurY, 0, -footerCurY, 400);
                    invalidate();
                }
            }
            break;
        }

        // Super always gets the event, so the list still scrolls normally while the pull views
        // resize.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true while the animation runs; postInvalidate schedules the
        // next frame, which calls computeScroll again until the scroll finishes.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == 0) {
                headerScroll.setVisibleHeight(scroller.getCurrY());
            } else {
                footerScroll.setVisibleHeight(scroller.getCurrY());
            }
            postInvalidate();
            notifyExternalScroll();
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stored; this view stays the registered listener and forwards each call to it.
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Keeps the row count, headers and footers included, for the last-row test in
        // onTouchEvent.
        CmtListViewScroll.this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }

    /** 监听下拉刷新或上划更多 */
    public final void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Divides finger distance so the pull views move a third as far as the finger.
     */
    private static final float OFFSET_RADIO = 3.0f;

    /** 刷新监听回调，继承实现 */
    public interface RefreshListener {
        /**
         * Called on the UI thread from onTouchEvent when a pull is released past its threshold.
         */
        void onFooterRelease();

        void onHeaderRelease();
    }

    public interface ScrollListener extends OnScrollListener {

    }

}
