/*
 * Scrolls content horizontally under a fixed marker at the screen's center, with an optional label
 * above the marker, and reports scrolling to registered ScrollChangeListeners. computeScroll
 * watches scrollX: the first change of a burst is sent as onTouchDown and later ones as
 * onScrolled. If no finger is down, settleRunnable reports onScrollSettled 400 ms after the last
 * change, ending the burst. programmaticScroll rides along with every report. dispatchTouchEvent
 * runs a long-press timer, and touches are forwarded to an optional TouchListener and a scale
 * detector.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

import com.rd.xpkuisdk.ResourceIds.ColorIds;
import com.rd.xpkuisdk.ResourceIds.DimenIds;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollChangeListener;
import com.rd.xpkuisdk.videoeditor.widgets.TouchListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimeLine extends HorizontalScrollView {
    private final List<ScrollChangeListener> scrollListeners;
    private final Handler handler;
    /**
     * Half the default display width, not of the view; centerX and the marker position derive from
     * it.
     */
    private final int halfWidth;
    private String label;
    private Rect markerRect;
    private int centerX;
    private int downX = 0;
    private boolean moved = false;
    /**
     * Counts pending long-press timers; each touch-down adds one and each timer run removes one.
     */
    private int pressCount;
    private boolean released;
    private int touchX;
    private int touchY;
    private Paint labelPaint = new Paint();
    private int labelWidth = 0;
    private Rect markerDrawRect = new Rect();
    private Paint markerPaint = new Paint();
    /**
     * True while a finger is down; meanwhile computeScroll neither notifies listeners nor
     * schedules settling.
     */
    private boolean touching;
    /**
     * Sent with every scroll callback. scrollToX and a finger lift set it; a touch-down, a move,
     * or the end of a settle clear it.
     */
    private boolean programmaticScroll;
    public TouchListener touchListener;

    private Runnable settleRunnable = new Runnable() {

        public void run() {
            // Clearing scrollPending makes the next scroll change start a new burst with
            // onTouchDown.
            scrollPending = false;
            Iterator<ScrollChangeListener> it = scrollListeners.iterator();
            while (it.hasNext()) {
                ScrollChangeListener listener = it.next();
                listener.onScrollSettled(TimeLine.this.getScrollX(), programmaticScroll);
            }
            // Reset only after the loop, so every listener sees the same value.
            programmaticScroll = false;
        }

    };
    private ScaleGestureDetector scaleDetector;
    private boolean scaleEnabled;
    private boolean scrollPending;
    private int lastScrollX;

    public TimeLine(Context context) {
        this(context, null, 0);
    }

    public TimeLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Create the marker paint
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(getResources().getColor(ColorIds.colorLabel));
        scaleEnabled = true;
        scrollListeners = new ArrayList<ScrollChangeListener>();
        handler = new Handler();
        final WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        halfWidth = display.getWidth() / 2;
        // With a display width of 1080, halfWidth is 540 and centerX is 538, so the 4-pixel marker
        // spans 538 to 542, centered on 540.
        centerX = halfWidth - 2;
        longPressRunnable = new Runnable() {

            public void run() {
                System.out.println("thread");
                pressCount--;
                // With two quick presses, the first timer leaves the count at 1. Only the latest
                // press can fire, and only if it is still held and moved is false.
                if (pressCount <= 0 && !released && !moved) {
                    performLongClick();
                }
            }

        };
    }

    public final int getCenterX() {
        return centerX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            int eve = event.getAction();
            switch (eve) {
                case MotionEvent.ACTION_DOWN: //onDown
                    touching = true;
                    // downX holds the latest touch x, which computeScroll compares for the moved
                    // check.
                    downX = (int) event.getX();
                    touchListener.onDown();
                    programmaticScroll = false;
                    break;
                case MotionEvent.ACTION_MOVE: //onMove
                    touching = true;
                    downX = (int) event.getX();
                    touchListener.onMove();
                    programmaticScroll = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    touchListener.onUp();
                    touching = false;
                    downX = (int) event.getX();
                    // After the lift, continued movement such as a fling is reported to listeners
                    // as programmatic.
                    programmaticScroll = true;
                    break;

            }
        }

        // With scaling enabled, the event also scrolls the view. Otherwise it is consumed without
        // scrolling, and an active scale gesture is ended by a synthetic cancel event that is
        // recycled afterwards.
        if (scaleEnabled) {
            if (scaleDetector != null) {
                scaleDetector.onTouchEvent(event);
            }
            return super.onTouchEvent(event);

        } else {
            if (scaleDetector.isInProgress()) {
                final MotionEvent me = MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_CANCEL, 0, 0, 0);
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(me);
                }
                me.recycle();
            }

            return true;
        }


    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        if (touchListener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            touchListener.onDown();
        }


        // Never intercepts, so children still receive touches; the scale detector and the down
        // callback just see events first.
        return false;
    }

    public final void addScrollListener(ScrollChangeListener listener) {
        scrollListeners.add(listener);
    }

    public final void scrollToX(int x) {
        // Skipped when already at x, so the programmatic flag is not set without a scroll that
        // would report it.
        if (getScrollX() != x) {
            programmaticScroll = true;
            smoothScrollTo(x, 0);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        int scrollX = getScrollX();
        // Acts only when scrollX changed since the last call, so repeated calls at rest do
        // nothing.
        if (lastScrollX != scrollX) {
            lastScrollX = scrollX;
            if (!moved) {
                // moved compares the last touch x with the scroll offset; beyond 10 pixels it
                // blocks the pending long press.
                if (Math.abs(downX - scrollX) > 10) {
                    moved = true;
                }
            }
            // Each change cancels the pending settle and, if no finger is down, reposts it, so
            // settling fires 400 ms after the last change. For example, changes at 0, 100 and 250
            // ms settle at 650 ms.
            handler.removeCallbacks(settleRunnable);
            if (!touching) {
                handler.postDelayed(settleRunnable, 400);
                //Notify your listeners here!
                int scrollY = getScrollY();
                // scrollPending splits a burst: the first change sends onTouchDown and sets it,
                // and later changes send onScrolled until settleRunnable clears it.
                if (scrollPending) {
                    Iterator<ScrollChangeListener> it = scrollListeners
                            .iterator();
                    while (it.hasNext()) {
                        ScrollChangeListener listener = it.next();
                        listener.onScrolled(scrollX, programmaticScroll);

                    }
                } else {
                    scrollPending = true;
                    Iterator<ScrollChangeListener> it = scrollListeners
                            .iterator();
                    while (it.hasNext()) {
                        ScrollChangeListener listener = it.next();
                        listener.onTouchDown(scrollX, programmaticScroll);
                    }
                }
            }
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG)); // 抗锯齿
        // Drawn after the children so the marker sits on top; adding scrollX keeps it fixed on
        // screen while the content scrolls.
        if (markerRect != null) {
            markerDrawRect.set(getScrollX() + markerRect.left, markerRect.top,
                    markerRect.right + getScrollX(), markerRect.bottom);

            canvas.drawRect(markerDrawRect, markerPaint);
            // The label is centered on the marker's left edge using the width cached by setLabel,
            // with its baseline 150 pixels above the marker's bottom.
            if (!TextUtils.isEmpty(label)) {
                canvas.drawText(label, markerDrawRect.left - labelWidth / 2,
                        markerRect.bottom - 150, labelPaint);
            }
        }
    }

    public final void setLabel(String label) {
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimensionPixelSize(
                DimenIds.timeLineLabelSize));
        labelPaint.setColor(getResources()
                .getColor(
                        ColorIds.colorLabel));
        this.label = label;
        // Caches the width that dispatchDraw uses to center the label; the label paint is
        // configured only here.
        labelWidth = (int) labelPaint.measureText(label);
    }

    private Runnable longPressRunnable;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        // Runs before interception and onTouchEvent, so each press resets released and moved and
        // starts a long-press timer using the system timeout.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pressCount++;
            released = false;
            moved = false;
            postDelayed(longPressRunnable,
                    ViewConfiguration.getLongPressTimeout());

        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // Marking the release makes any timer still pending skip the long click.
            released = true;

        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The marker is rebuilt on every size change: 4 pixels wide from centerX, running from the
        // top to 80 pixels above the bottom.
        super.onSizeChanged(w, h, oldw, oldh);
        // Create our marker rectangle
        markerRect = new Rect(centerX, 0,
                centerX + 4, getHeight() - 80);
    }
}
