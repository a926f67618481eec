/*
 * Draws a small draggable box that shows the label of its selected cell and slides horizontally
 * among a set of cell rectangles. A touch-down records the start position and highlights the
 * frame. Each move shifts the view by the drag offset, clamped near limitRect, and re-picks the
 * selected cell. Lifting or cancelling picks a cell and snaps the view onto it. The layout
 * override and the ignoreLayout flag let only the view's own layouts, or ones matching the
 * selected cell, move it.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rd.xpkuisdk.ResourceIds.ColorIds;
import com.rd.xpkuisdk.ResourceIds.DimenIds;

public class SpeedScrollView extends View {
    private Paint highlightPaint = new Paint();
    private Paint backgroundPaint = new Paint();
    private Paint textPaint = new Paint();
    private Rect limitRect = new Rect(0, 0, 0, 0);
    /**
     * Candidate positions for the view in parent coordinates; selectCell and layout index into it,
     * so it must be set and non-empty before a touch ends.
     */
    private Rect[] cellRects;
    private boolean pressed = false;
    private Rect outerRect;
    private Rect innerRect;
    /**
     * Stays -1 until the first touch-down; moves that arrive before one are ignored.
     */
    private float touchStartX = -1;
    /**
     * Pixel slack added to each side of a cell when selectCell tests whether the bounds fit inside
     * it.
     */
    private int tolerance;
    /**
     * True except while this view calls layout itself; the layout override reads it to tell its
     * own repositioning from a parent's layout pass.
     */
    private boolean ignoreLayout = true;
    private ScrollListener listener;
    private String[] labels;
    private int selectedIndex;

    public SpeedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Create the background paints
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(getResources().getColor(
                ColorIds.colorHighlight));
        backgroundPaint.setColor(getResources().getColor(
                ColorIds.colorNeutral));
        // Create the text paint
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(ColorIds.colorNeutral));
        textPaint.setTextSize(getResources().getDimensionPixelSize(DimenIds.textSizeSmall));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until limitRect has non-zero area, and labels must then hold an entry
        // at selectedIndex.
        if (!limitRect.isEmpty()) {
            // outerRect is filled only while pressed; the inner background then covers all but a
            // 5-pixel frame, so the highlight shows as a border.
            if (pressed) {
                canvas.drawRect(outerRect, highlightPaint);
            }
            canvas.drawRect(innerRect, backgroundPaint);
            int txtWidth = (int) textPaint.measureText(labels[selectedIndex]);
            Paint.FontMetrics fm = textPaint.getFontMetrics();

            int x = innerRect.left + (innerRect.width() - txtWidth) / 2;
            // Vertical centering: with innerRect from 5 to 95 (height 90), ascent -20 and descent
            // 5, this gives 5 + 45 + 10 = 60, minus 5, for a baseline of 55.
            int y = (int) (innerRect.top + innerRect.height() / 2 + Math.abs(fm.ascent) / 2) - (int) Math.abs(fm.descent);
            canvas.drawText(labels[selectedIndex], x, y, textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Both rects are in the view's own coordinates, and innerRect is inset 5 pixels on every
        // side.
        outerRect = new Rect(0, 0, right - left, bottom - top);
        innerRect = new Rect(5, 5, right - left - 5, bottom - top - 5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling clears the highlight and snaps to whichever cell the
                // current bounds fall in.
                pressed = false;
                invalidate();
                int leftUP = getLeft();
                int topUP = getTop();
                int rightUP = getRight();
                int bottomUP = getBottom();
                selectCell(leftUP, rightUP, true);
                break;
            case MotionEvent.ACTION_DOWN:
                // The raw x inside the view is kept so that later moves can shift the view by the
                // finger's displacement.
                touchStartX = event.getX();
                pressed = true;
                invalidate();
                // "pressed" it
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchStartX == -1) {
                    return true;
                }
                // The new left edge is the current left plus the finger's offset from its start.
                // For example, left 200, start x 50 and current x 80 give 230, and a right of 330
                // for a width of 100.
                int left = (int) (event.getX() - touchStartX + (float) getLeft());
                int right = left + getWidth();
                Math.max(Math.max(left, 0), limitRect.left - 40);
                // make sure we don't go past our limit rectangle (plus a margin)
                right = Math.min(Math.max(getWidth(), right),
                        limitRect.right + 40);
                // Now make sure our left location supports our new right location
                left = right - getWidth();
                // The flag is cleared around the call so the layout override applies these bounds
                // instead of waiting for a cell match. Continuing the example, a limitRect.right
                // of 250 clamps the right edge to 290 and the left to 190.
                ignoreLayout = false;
                layout(left, getTop(), right, getBottom());
                ignoreLayout = true;
                final int leftMOVE = getLeft();
                final int topMOVE = getTop();
                final int rightMOVE = getRight();
                final int bottomMOVE = getBottom();
                // Updates selectedIndex while dragging without snapping, so the label drawn by the
                // following invalidate tracks the drag.
                selectCell(leftMOVE, rightMOVE, false);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Select the cell that we are below
     *
     * @param left   The left bounds.
     * @param right  The right bounds.
     * @param notify Whether to snap to the selected cell.
     */
    private void selectCell(int left, int right, boolean notify) {
        // The first cell whose tolerance-widened span contains both edges wins; if none does,
        // selectedIndex keeps its previous value.
        for (int i = 0; i < cellRects.length; i++) {
            Rect cellRect = cellRects[i];
            // If we are inside the cell (with some tolerance)
            if (left >= cellRect.left - tolerance
                    && right < cellRect.right + tolerance) {
                selectedIndex = i;
                break;
            }
        }
        if (notify) {
            // Snap to the selected cell
            final Rect rect = cellRects[selectedIndex];
            // Snapping lays the view out on the full cell rectangle, top and bottom included, with
            // the flag lowered so the override accepts it.
            ignoreLayout = false;
            layout(rect.left, rect.top, rect.right, rect.bottom);
            ignoreLayout = true;
            if (listener != null) {
                ScrollListener current = listener;
                int index = selectedIndex;
            }
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Layouts from a parent pass arrive with ignoreLayout true. Once cells exist, they take
        // effect only when they exactly equal the selected cell, so a parent pass cannot move the
        // view off its dragged position.
        if (!ignoreLayout || isInEditMode() || cellRects == null) {
            // Layout requested by this view itself, edit mode, or no cells yet
            super.layout(l, t, r, b);
        } else {
            final Rect rect = new Rect(l, t, r, b);
            if (cellRects[selectedIndex].equals(rect)) {
                // Do this layout - it's the correct size
                super.layout(l, t, r, b);
            } else {
                // Don't reposition - we are still between cells
            }
        }
    }

    public interface ScrollListener {
    }
}
