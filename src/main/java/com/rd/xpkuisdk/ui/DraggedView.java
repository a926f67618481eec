package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Overlay that carries the picture of a dragged item under the finger. Its PriviewLayout hands it
 * the touches of the drag. Above the drop line (setOffsetY) the item is over the drop area: a
 * DraggedTrashLayout beside this view lights up, and lifting the finger there drops the item;
 * lifting it anywhere else cancels the drop.
 */
public class DraggedView extends View {

    public interface DragStateListener {
        void onDrop();

        void onDragCancel();
    }

    public interface DragMoveListener {
        /**
         * @param x finger position in this view
         * @param y finger position in this view
         */
        void onDragMove(int x, int y);
    }

    private Bitmap bitmap;
    private final Rect bounds = new Rect();
    private int offsetY;
    private boolean grabbed;
    private int grabX, grabY;
    private boolean overDropArea;
    private DragStateListener stateListener;
    private DragMoveListener moveListener;

    public DraggedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setDragStateListener(DragStateListener listener) {
        this.stateListener = listener;
    }

    public final void setDragMoveListener(DragMoveListener listener) {
        this.moveListener = listener;
    }

    /**
     * @param offsetY the drop line, from the top of this view
     */
    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Shows the picture at the given place, in this view's coordinates; the finger then carries it.
     */
    public final void showBitmap(Bitmap bitmap, int left, int top, int right, int bottom) {
        this.bitmap = bitmap;
        bounds.set(left, top, right, bottom);
        grabbed = false;
        invalidate();
    }

    /**
     * Hides the picture and forgets the listeners.
     */
    public final void reset() {
        bitmap = null;
        grabbed = false;
        stateListener = null;
        moveListener = null;
        setOverDropArea(false);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The drag began on another view, so the first event seen fixes where the finger
                // holds the picture.
                if (!grabbed) {
                    grabbed = true;
                    grabX = x - bounds.left;
                    grabY = y - bounds.top;
                }
                bounds.offsetTo(x - grabX, y - grabY);
                setOverDropArea(y < offsetY);
                if (moveListener != null) {
                    moveListener.onDragMove(x, y);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean drop = event.getActionMasked() == MotionEvent.ACTION_UP && y < offsetY;
                DragStateListener listener = stateListener;
                bitmap = null;
                grabbed = false;
                setOverDropArea(false);
                invalidate();
                if (listener != null) {
                    if (drop) {
                        listener.onDrop();
                    } else {
                        listener.onDragCancel();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, bounds, null);
        }
    }

    private void setOverDropArea(boolean over) {
        if (over != overDropArea) {
            overDropArea = over;
            if (getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if (parent.getChildAt(i) instanceof DraggedTrashLayout) {
                        parent.getChildAt(i).setSelected(over);
                    }
                }
            }
        }
    }
}
