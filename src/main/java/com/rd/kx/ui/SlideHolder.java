/*
 * Slides one child view sideways to reveal a panel beneath it. Child 0 is the panel, fixed to the
 * left edge when direction is 1 and to the right edge otherwise, and child 1 is laid out shifted
 * by offset. During a slide (state 1), child 1 is drawn from a bitmap taken by captureSnapshot
 * while a SlideAnimation moves offset. Its end listeners then settle offset and set state 0
 * (closed) or 2 (open). Touches go through dispatchTouchEvent into onTouchEvent, which starts a
 * slide after a 30 px drag and calls animateToTarget on release or when the drag leaves its range.
 */
package com.rd.kx.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.rd.kx.R;

import java.util.LinkedList;
import java.util.Queue;

public class SlideHolder extends FrameLayout {
    /**
     * Slide state: 0 closed with child 0 gone, 1 sliding with child 1 shown from the snapshot, 2
     * open. Only captureSnapshot sets 1, and only the animation end listeners set 0 or 2.
     */
    int state = 0;
    /**
     * Holds child 0, the panel, and is refreshed in every onMeasure; locals named contentView or
     * mainView elsewhere may point at the other child.
     */
    View contentView;
    private SlideListener listener;
    /**
     * 1 puts the panel on the left so offsets run positive; the code multiplies by this value, so
     * -1 mirrors it with negative offsets.
     */
    private int direction = 1;
    /**
     * Pixels per millisecond used for every slide's duration, so a 300 px slide lasts 600 ms.
     */
    private float speed = 0.5F;
    /**
     * Current horizontal shift of child 1 in pixels, written by layout, drags and SlideAnimation
     * and read when drawing.
     */
    private int offset = 0;
    private boolean enabled = true;
    /**
     * Only consulted together with enabled, and only while closed, to let touches bypass slide
     * handling.
     */
    private boolean interceptTouch = true;
    private boolean pinned = false;
    /**
     * When open, touches outside the panel also reach the children, and a tap there no longer
     * closes the panel.
     */
    private boolean passThrough = false;
    /**
     * captureSnapshot sets these to the far end (max) and starting point (min) of the current
     * slide, so their roles swap between opening and closing.
     */
    private int maxOffset;
    private int minOffset;
    private Bitmap snapshotBitmap;
    private Paint paint;
    private Canvas snapshotCanvas;
    private Context context;
    /**
     * Drained at the end of every onLayout; toggle queues itself here when the view has no size
     * yet.
     */
    private Queue<Runnable> pendingActions = new LinkedList();
    /**
     * Counts frames on platform levels below 11, where the snapshot is refreshed only on every
     * second frame; wrapping keeps the parity alternating.
     */
    private byte frameCounter = 0;
    private int downX = 0;
    /**
     * Set by a down outside the panel while open, so that the following up closes the panel;
     * captureSnapshot clears it so a drag does not also toggle.
     */
    private boolean dragging = false;
    private Animation.AnimationListener openEndListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        // Sets the final open offset before the layout it requests, so a pass that still sees
        // state 1 keeps it; the state change itself is posted for later.
        public final void onAnimationEnd(Animation animation) {
            SlideHolder.this.offset = SlideHolder.this.direction * SlideHolder.this.contentView.getWidth();
            SlideHolder.this.requestLayout();
            SlideHolder.this.post(new Runnable() {
                public final void run() {
                    SlideHolder.this.state = 2;
                    SlideHolder.this.contentView.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    private Animation.AnimationListener closeEndListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        // Mirrors the open listener: a zero offset first, then state 0 and child 0 hidden on a
        // later message.
        public final void onAnimationEnd(Animation animation) {
            SlideHolder.this.offset = 0;
            SlideHolder.this.requestLayout();
            SlideHolder.this.post(new Runnable() {
                public final void run() {
                    SlideHolder.this.state = 0;
                    SlideHolder.this.contentView.setVisibility(View.GONE);
                }
            });
        }
    };

    public SlideHolder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.initPaint();
    }

    public SlideHolder(Context context, AttributeSet attributeSet, int offset) {
        super(context, attributeSet, offset);
        this.context = context;
        this.initPaint();
    }

    private void initPaint() {
        this.paint = new Paint(7);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Only closes. It acts only when the panel is open (state 2) and not pinned, and returns false
     * in every other case. With a size, it snapshots child 1 and animates offset from the open
     * position to 0. With zero width or height it queues itself for the next layout and still
     * returns true.
     */
    public final boolean toggle() {
        boolean result = true;
        boolean hidden = false;
        if (!(this.pinned || this.state == 2)) {
            hidden = true;
        }
        if (!hidden) {
            hidden = this.pinned;
            if (!hidden && this.state != 1) {
                if (this.getWidth() > 0 && this.getHeight() > 0) {
                    hidden = true;
                } else {
                    hidden = false;
                }
                if (!hidden) {
                    this.pendingActions.add(new Runnable() {
                        public final void run() {
                            SlideHolder.this.toggle();
                        }
                    });
                } else {
                    this.captureSnapshot();
                    // After captureSnapshot in state 2, offset equals minOffset (the open
                    // position) and maxOffset is 0, so this runs open to closed; the interpolator
                    // set here replaces the constructor's.
                    SlideHolder.SlideAnimation animation = new SlideHolder.SlideAnimation((float) this.offset, (float) this.maxOffset, this.speed);
                    animation.setAnimationListener(this.closeEndListener);
                    animation.setInterpolator(new DecelerateInterpolator(2.0F));
                    this.startAnimation(animation);
                    this.invalidate();
                }
                return result;
            }
        }

        result = false;
        return result;
    }

    /**
     * Places the panel at its edge at measured width, then sets offset from the state and lays
     * child 1 at that shift. Pinned uses the panel width only for direction 1, because onMeasure
     * already narrowed child 1 with a margin. State 1 leaves offset as the drag or animation set
     * it.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View contentView = this.getChildAt(0);
        int contentWidth = contentView.getMeasuredWidth();
        if (this.direction == 1) {
            contentView.layout(0, 0, 0 + contentWidth, height);
        } else {
            contentView.layout(width - contentWidth, 0, width, height);
        }

        if (this.pinned) {
            if (this.direction == 1) {
                this.offset = contentWidth;
            } else {
                this.offset = 0;
            }
        } else if (this.state == 2) {
            this.offset = this.direction * contentWidth;
        } else if (this.state == 0) {
            this.offset = 0;
        }

        View mainView = this.getChildAt(1);
        mainView.layout(0 + this.offset, 0, 0 + this.offset + mainView.getMeasuredWidth(), height);
        this.invalidate();

        // Queued actions run only after both children have positions, for example a toggle
        // requested before the first layout.
        Runnable pendingAction;
        while ((pendingAction = (Runnable) this.pendingActions.poll()) != null) {
            pendingAction.run();
        }
    }

    /**
     * When pinned, child 0 is measured first so child 1's left margin (direction 1) or right
     * margin can be set to child 0's width before FrameLayout measures child 1; the two then sit
     * side by side instead of overlapping.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.contentView = this.getChildAt(0);
        if (this.pinned) {
            View contentView = this.getChildAt(1);
            if (this.contentView != null && contentView != null) {
                this.measureChild(this.contentView, widthMeasureSpec, heightMeasureSpec);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
                if (this.direction == 1) {
                    layoutParams.leftMargin = this.contentView.getMeasuredWidth();
                } else {
                    layoutParams.rightMargin = this.contentView.getMeasuredWidth();
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @TargetApi(11)
    protected void dispatchDraw(Canvas canvas) {
        try {
        // While sliding, the panel is drawn only where child 1 has uncovered it, and child 1 is
        // drawn as the bitmap at offset instead of as a live view.
        if (this.state == 1) {
            View contentView = this.getChildAt(1);
            // View.isDirty exists from level 11, so the snapshot is redrawn only when child 1 has
            // changed.
            if (Build.VERSION.SDK_INT >= 11) {
                if (contentView.isDirty()) {
                    this.snapshotCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    contentView.draw(this.snapshotCanvas);
                }
            } else {
                ++this.frameCounter;
                if (this.frameCounter % 2 == 0) {
                    this.snapshotCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    contentView.draw(this.snapshotCanvas);
                }
            }

            View mainView = this.getChildAt(0);
            int scrollX = mainView.getScrollX();
            int scrollY = mainView.getScrollY();
            canvas.save();
            int mainWidth;
            if (this.direction == 1) {
                // Intersects with any clip already on the canvas.
                canvas.clipRect(0.0F, 0.0F, (float) this.offset, (float) mainView.getHeight());
            } else {
                // Example with direction -1: holder 1000 px, panel 300 px at left 700, offset -120
                // clips to x 880..1000, the strip child 1 has left.
                mainWidth = mainView.getWidth();
                int left = mainView.getLeft();
                canvas.clipRect(left + mainWidth + this.offset, 0, mainWidth + left, mainView.getHeight());
            }

            // Moves into child 0's coordinates and undoes its scroll, as a normal child draw
            // would.
            canvas.translate((float) mainView.getLeft(), (float) mainView.getTop());
            canvas.translate((float) (-scrollX), (float) (-scrollY));
            mainView.draw(canvas);
            canvas.restore();
            canvas.drawBitmap(this.snapshotBitmap, (float) this.offset, 0.0F, this.paint);
            } else {
            // Outside a slide, a closed unpinned panel is hidden so it takes no part in normal
            // drawing.
            if (!this.pinned && this.state == 0) {
                this.contentView.setVisibility(View.GONE);
            }

            super.dispatchDraw(canvas);
        }
        } catch (IndexOutOfBoundsException e) {
            // no-op
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Pinned holders, and closed holders that are disabled or not intercepting, get plain
        // FrameLayout dispatch.
        if ((!this.enabled || !this.interceptTouch) && this.state == 0 || this.pinned) {
            return super.dispatchTouchEvent(event);
        } else {

            boolean result = true;
            // Closed or sliding: slide tracking sees the event first; if it has just started a
            // slide, the children get a copy with action 3, the platform's cancel action, so they
            // drop their current gesture.
            if (this.state != 2) {
                this.onTouchEvent(event);
                if (this.state != 1) {
                    super.dispatchTouchEvent(event);
                } else {
                    MotionEvent e = MotionEvent.obtain(event);
                    e.setAction(3);
                    super.dispatchTouchEvent(e);
                    e.recycle();
                }
            } else {
                // Open: touches on the panel are delivered to it directly in its own coordinates;
                // if that throws IllegalArgumentException, normal dispatch is used and its result
                // returned.
                int action = event.getAction();
                Rect rect = new Rect();
                View mainContentView = this.getChildAt(0);
                mainContentView.getHitRect(rect);
                if (rect.contains((int) event.getX(), (int) event.getY())) {
                    try {
                        this.onTouchEvent(event);
                        event.offsetLocation((float) (-mainContentView.getLeft()), (float) (-mainContentView.getTop()));
                        mainContentView.dispatchTouchEvent(event);
                    } catch (IllegalArgumentException e) {
                        result = super.dispatchTouchEvent(event);
                    }
                } else {
                    // Outside the panel, a down followed by an up with no slide in between closes
                    // the panel.
                    if (action == 1 && this.dragging && !this.passThrough) {
                        this.toggle();
                        this.dragging = false;
                    } else {
                        if (action == 0 && !this.passThrough) {
                            this.dragging = true;
                        }

                        this.onTouchEvent(event);
                    }

                    if (this.passThrough) {
                        super.dispatchTouchEvent(event);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Returns true to keep receiving the gesture. It needs child 1 to contain views with the two
     * ids looked up below, whose sizes mark the bars where a slide cannot start while open or
     * closed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean hidden = false;

        if (this.enabled) {
            View mainContentView = this.getChildAt(1);
            int videoEditorFunctionItemListHeight = mainContentView.findViewById(R.id.lvVideoEditorFunctionItemList).getHeight();
            int bottomY = mainContentView.findViewById(R.id.btnNavigationPrevious1).getBottom();
            // Touches over the top and bottom bars do not start a slide.
            if (0.0F < event.getY() && event.getY() < bottomY + 40
                    || this.getHeight() - videoEditorFunctionItemListHeight - 40 < event.getY() && event.getY() < this.getHeight()) {
                if (this.state == 2 || this.state == 0) {
                    this.invalidate();
                    return false;
                }
            }

            float x = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.downX = (int) x;
                hidden = true;
            } else {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float diff = x - (float) this.downX;
                    // A slide starts after 30 px in the opening direction while closed, or against
                    // it while open. downX is not reset here, so the next move applies the full
                    // distance from the down.
                    if ((float) this.direction * diff > 30.0F && this.state == 0 || (float) this.direction * diff < -30.0F && this.state == 2) {
                        this.captureSnapshot();
                    } else {
                        if (this.state != 1) {
                            this.invalidate();

                            return false;
                        }

                        // Each move adds the distance since the previous move, then moves the
                        // reference point.
                        this.offset = (int) ((float) this.offset + diff);
                        this.downX = (int) x;
                        // When opening (direction*maxOffset > 0), nothing happens while 0 <=
                        // direction*offset < direction*maxOffset. When closing (maxOffset 0), it
                        // animates once direction*offset reaches 0 or passes direction*minOffset.
                        // For example, with direction 1, a 300 px panel and opening, offset 310
                        // starts animateToTarget, which clamps to 300 and opens.
                        if (!(this.direction * this.maxOffset > 0 && this.direction * this.offset < this.direction * this.maxOffset && this.direction * this.offset >= this.direction * this.minOffset) && (this.maxOffset != 0 || this.direction * this.offset <= this.direction * this.maxOffset || this.direction * this.offset > this.direction * this.minOffset)) {
                            this.animateToTarget();
                        }
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (this.state == 1) {
                        this.animateToTarget();
                    }

                    this.dragging = false;
                } else if (this.state == 1) {
                    hidden = true;
                }
            }
        }

        this.invalidate();
        return hidden;
    }

    /**
     * Enters state 1. It sets the slide's range from the current state, starting at minOffset:
     * closed slides from 0 to the panel width times direction, and open slides back from there to
     * 0. It then draws child 1 into the snapshot bitmap and makes the panel visible beneath it.
     */
    private void captureSnapshot() {
        this.dragging = false;
        View mainContentView = this.getChildAt(1);
        if (this.state == 0) {
            this.minOffset = 0;
            this.maxOffset = this.direction * ((View) this.getChildAt(0)).getWidth();
        } else {
            this.minOffset = this.direction * ((View) this.getChildAt(0)).getWidth();
            this.maxOffset = 0;
        }

        this.offset = this.minOffset;
        // The bitmap is reused only when its size still matches the main view.
        if (this.snapshotBitmap != null && !this.snapshotBitmap.isRecycled() && this.snapshotBitmap.getWidth() == mainContentView.getWidth()
                && this.snapshotBitmap.getHeight() == mainContentView.getHeight()) {
            this.snapshotCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        } else {
           // A new bitmap is sized from child 1's current size; RGB_565 stores no alpha channel.
           this. snapshotBitmap =  Bitmap.createBitmap(mainContentView.getWidth(), mainContentView.getHeight(), Bitmap.Config.RGB_565);
            this.snapshotCanvas = new Canvas(this.snapshotBitmap);
        }

        mainContentView.setVisibility(View.VISIBLE);
        // Undoes child 1's scroll so the bitmap matches what is on screen.
        this.snapshotCanvas.translate((float) (-mainContentView.getScrollX()), (float) (-mainContentView.getScrollY()));
        mainContentView.draw(this.snapshotCanvas);
        this.state = 1;
        this.contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses where a slide ends, clamps overshoot to the range and animates there. The end
     * listener decides the state that results.
     */
    @TargetApi(11)
    private void animateToTarget() {
        if (this.direction * this.maxOffset > 0) {
            // Opening: any shift past 1 px commits to open, so offset 2 of 300 animates on to 300;
            // 1 px or less snaps back closed.
            if (this.direction * this.offset > 1) {
                Animation animation;

                if (this.direction * this.offset > this.direction * this.maxOffset) {
                    this.offset = this.maxOffset;
                }

                animation = new SlideHolder.SlideAnimation((float) this.offset, (float) this.maxOffset, this.speed);
                animation.setAnimationListener(this.openEndListener);
                this.startAnimation(animation);
            } else {
                if (this.direction * this.offset < this.direction * this.minOffset) {
                    this.offset = this.minOffset;
                }

                Animation animation = new SlideHolder.SlideAnimation((float) this.offset, (float) this.minOffset, this.speed);
                animation.setAnimationListener(this.closeEndListener);
                this.startAnimation(animation);
            }
        } else if (this.direction * this.offset < this.direction * this.minOffset) {
            if (this.direction * this.offset < this.direction * this.maxOffset) {
                this.offset = this.maxOffset;
            }

            Animation animation = new SlideHolder.SlideAnimation((float) this.offset, (float) this.maxOffset, this.speed);
            animation.setAnimationListener(this.closeEndListener);
            this.startAnimation(animation);
        } else {
            if (this.direction * this.offset > this.direction * this.minOffset) {
                this.offset = this.minOffset;
            }

            Animation animation = new SlideHolder.SlideAnimation((float) this.offset, (float) this.minOffset, this.speed);
            animation.setAnimationListener(this.openEndListener);
            this.startAnimation(animation);
        }

    }


    public interface SlideListener {
    }

    /**
     * Used only as a timer on the holder: the view's transformation stays unchanged, and each
     * frame writes the interpolated value into offset and redraws.
     */
    private final class SlideAnimation extends Animation {
        private float startValue;
        private float endValue;

        public SlideAnimation(float startValue, float endValue, float speed) {
            this.startValue = startValue;
            this.endValue = endValue;
            this.setInterpolator(new DecelerateInterpolator(1.8F));
            // Distance over speed, so 300 px at 0.5 px/ms takes 600 ms and a zero distance
            // finishes at once.
            long duration = (long) (Math.abs(this.endValue - this.startValue) / speed);
            this.setDuration(duration);
        }

        protected final void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float value = this.startValue + (this.endValue - this.startValue) * interpolatedTime;
            SlideHolder.this.offset = (int) value;
            SlideHolder.this.postInvalidate();
        }
    }
}
