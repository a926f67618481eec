/*
 * A horizontal scroll view that draws a fixed vertical marker over its scrolled content and
 * reports scroll changes to listeners. Each report carries a flag telling whether the scroll came
 * from code or from the user's finger. computeScroll debounces movement, so onScrollSettled fires
 * 400 ms after the last change. dispatchTouchEvent and a posted runnable detect long presses, and
 * a scale/contentWidth pair converts between scroll pixels and timeline positions.
 */
package com.rd.xpkuisdk.videoeditor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class TimelineHorizontalScrollView extends HorizontalScrollView {
    private Paint markerPaint;
    /**
     * Marker x in view coordinates; it stays at the same screen spot while the content scrolls.
     */
    private int markerPosition;
    private Rect markerRect;
    private ScaleGestureDetector scaleDetector;
    private boolean initialScrollDone;
    private int downX = 0;
    private boolean touching = false;
    private boolean tapPending = false;
    private boolean touchEnabled = true;
    private int lastScrollX;
    private boolean scrolledByCode;
    private Drawable markerDrawable;
    private LongPressListener longPressListener;
    private int touchY;
    /**
     * Count of pending long-press runnables. Each down adds one and each run removes one, so only
     * the runnable of the latest press can fire.
     */
    private int pressCount;
    private boolean touchReleased;
    private int touchX;
    public TouchListener touchListener;
    private Runnable longPressRunnable;
    private boolean hasMoved;
    private final String tag = "timlinescrollview...";
    private Rect markerBounds = new Rect();
    private boolean highlighted = false;
    private int contentWidth = 0;
    private double scale = 1;
    private boolean scaleEnabled = true;

    public final int getMarkerPosition() {
        return this.markerPosition;
    }

    public final void setMarkerPosition(int val) {
        this.markerPosition = val;

        // A 10 px band centred on the marker, as tall as the view is now; onSizeChanged rebuilds
        // it because the height can still be 0 here.
        markerRect = new Rect(this.markerPosition - 5, 0,
                this.markerPosition + 5, this.getHeight());
        this.invalidate();
    }


    public TimelineHorizontalScrollView(Context context) {
        this(context, null);
    }

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            // Skipped in the layout editor; otherwise the marker starts at the horizontal centre
            // of the screen.
            setMarkerPosition(AppInfo.getDisplayMetrics().widthPixels / 2);
        }
        markerPaint = new Paint();

        markerPaint.setColor(getResources().getColor(ResourceIds.ColorIds.progressIndicator));
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setAntiAlias(true);
        markerDrawable = getResources().getDrawable(ResourceIds.DrawableIds.timelineMarker);

        this.longPressRunnable = new Runnable() {
            public final void run() {
                tapPending = false;
                pressCount--;
                // E.g. two quick downs raise pressCount to 2. The first runnable drops it to 1 and
                // does nothing, and the second drops it to 0 and fires only if the finger is still
                // down and the content has not scrolled past the move threshold.
                if (pressCount <= 0 && !touchReleased
                        && !hasMoved) {
                    if (longPressListener != null) {
                        longPressListener.onLongPress(touchX);
                    }
                    performLongClick();


                    // 400 ms after a long press the touch is treated as over and later scrolls as
                    // code-driven.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touching = false;

                            scrolledByCode = true;
                        }
                    }, 400);


                }
            }
        };
    }// constructor

    public final void enableScale() {
        this.scaleEnabled = true;
    }

    public final void setTouchEnabled(boolean enable) {
        this.touchEnabled = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchEnabled) {
            int action = ev.getAction();

            if (touchListener != null) {
                // This bookkeeping runs only while a TouchListener is set; without one, touching
                // stays false and computeScroll notifies during finger drags too.
                if (action == MotionEvent.ACTION_DOWN) {
                    touching = true;
                    this.downX = (int) ev.getX();
                    touchListener.onDown();
                    scrolledByCode = false;
                    tapPending = true;
                } else if (action == MotionEvent.ACTION_MOVE && touching) {
                    touching = true;
                    this.downX = (int) ev.getX();
                    touchListener.onMove();
                    scrolledByCode = false;
                    tapPending = true;
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    // Release leaves touching set. It is cleared by clearTouching() or after a
                    // long press, and computeScroll reports scrolls only while it is clear.
                    if (touching) {
                        if (tapPending) {
                            touchListener.onUp();
                        }
                        this.downX = (int) ev.getX();
                    }
                }
            }

            if (action == MotionEvent.ACTION_DOWN) {
                for (ScrollChangeListener iSC : this.scrollListeners) {
                    iSC.onTouchDown(this.getScrollX(), false);
                }
            }

            // With scaling on, the detector sees the event and then the normal scroll handling
            // runs.
            if (scaleEnabled) {
                if (this.scaleDetector != null) {
                    this.scaleDetector.onTouchEvent(ev);
                }
                return super.onTouchEvent(ev);
            } else {
                // With scaling off, any gesture in progress is ended with a synthetic cancel and
                // the event is consumed without scrolling.
                if (scaleDetector.isInProgress()) {
                    MotionEvent btncancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    if (this.scaleDetector != null) {
                        this.scaleDetector.onTouchEvent(btncancelEvent);
                    }
                    btncancelEvent.recycle();
                }
                return true;
            }
        } // if touchenabled
        // When touch is disabled, every event is consumed, so the content cannot be scrolled by
        // hand.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(ev);
        }
        // Never intercepts, so children still get their touches while the detector observes the
        // stream.
        return false;
    }

    private final List<ScrollChangeListener> scrollListeners = new ArrayList<ScrollChangeListener>();

    public final void addScrollListener(ScrollChangeListener l) {
        this.scrollListeners.add(l);
    }

    public final void scrollToX(int x) {
        if (this.getScrollX() != x) {
            // Flags the scroll as code-driven so listeners receive true; no call is made when
            // already at x.
            scrolledByCode = true;
            smoothScrollTo(x, 0);
        }
    }

    public final void clearTouching() {
        this.touching = false;
        invalidate();
    }

    private final Handler handler = new Handler();

    @Override
    public void computeScroll() {
        // Runs on every scroll frame; only a changed scroll X triggers work below.
        super.computeScroll();
        if (touchEnabled) {
            int curX = this.getScrollX();
            if (lastScrollX != curX) {
                lastScrollX = curX;
                // 有移动过
                if (!hasMoved && Math.abs(downX - curX) > 10) {
                    hasMoved = true;
                }
                // Restarting the delayed settle on each change means it fires 400 ms after the
                // last movement.
                handler.removeCallbacks(scrollSettleRunnable);
                // 手指已松开
                if (!touching) {
                    handler.postDelayed(scrollSettleRunnable, 400);
                    if (this.initialScrollDone) {
                        for (ScrollChangeListener iSC : this.scrollListeners) {
                            iSC.onScrolled(curX, scrolledByCode);
                        }
                    } else {
                        // The first change after a settle is not reported; onScrolled starts with
                        // the second.
                        this.initialScrollDone = true;// 第一次滚动特殊对待
                    }// not first
                }// not touching
            }// lastX!=curX
        }//  touchenable

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        markerRect = new Rect(this.markerPosition - 5, 0,
                this.markerPosition + 5, this.getHeight());
    }

    public final void highlight() {
        highlighted = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (markerRect != null) {
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            int x = this.getScrollX();
            // The canvas is in content coordinates, so the scroll offset is added to keep the
            // marker fixed on screen.
            x += this.markerPosition;
            // Highlighted draws a 10 px drawable centred on the marker, otherwise a 4 px filled
            // bar; nothing here turns highlighting off.
            if (highlighted) {
                x -= 5;
                markerBounds.set(x, markerRect.top, x + 10, markerRect.bottom);
                markerDrawable.setBounds(markerBounds);
                markerDrawable.draw(canvas);
            } else {
                x -= 2;
                markerBounds.set(x, markerRect.top, x + 4, markerRect.bottom);
                canvas.drawRect(markerBounds, markerPaint);
            }
        }
    }

    public final void setTouchListener(TouchListener TouchListener) {
        this.touchListener = TouchListener;
    }


    private Runnable scrollSettleRunnable = new Runnable() {
        public final void run() {
            // Re-arms the skip of the next first change and marks later scrolls as code-driven
            // until a touch clears the flag.
            initialScrollDone = false;
            for (ScrollChangeListener iSC : scrollListeners) {
                iSC.onScrollSettled(getScrollX(),
                        scrolledByCode);
            }

            scrolledByCode = true;
        }
    };

    public interface LongPressListener {
        void onLongPress(int x);
    }

    public final void setLongPressListener(LongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Coordinates are stored for every event before dispatch, so the long-press callback gets
        // the latest x.
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pressCount++;
            touchReleased = false;
            hasMoved = false;
            // Uses the system long-press timeout; the runnable checks on its own whether it is
            // still valid.
            postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            touchReleased = true;
        }
        return super.dispatchTouchEvent(ev);
    }


    public final void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public final void scrollToScaledPosition(int position) {
        // Maps a timeline position to scroll pixels: with contentWidth 10000 and scale 2000,
        // position 5000 gives x 1000. setContentWidth and setScale should be called first.
        double x = position * scale / contentWidth;

        scrollToX((int) x);
    }

    public final void setScale(int position) {
        this.scale = position + 0.0;
    }

    //滚动条位置
    public final int getTimelinePosition() {
        // The inverse of scrollToScaledPosition: scrollX 1000 with the same numbers gives 1000 *
        // (10000 / 2000) = 5000.
        return (int) (getScrollX() * (contentWidth / scale));

    }
}// class
