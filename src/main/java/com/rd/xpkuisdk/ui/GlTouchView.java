/*
 * Sends every touch to the preview control first and then to a gesture detector, which turns
 * flings into calls on the gesture callback. The two listeners are set from outside and are
 * independent, so either may stay null.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.rd.recorder.PreviewControl;

/**
 * Lies over the camera preview. Touches go to the camera (focus); a fling to the left asks for the
 * next camera effect, to the right for the previous one, and a fling down asks to stop recording.
 */
public class GlTouchView extends View {

    public interface GestureCallback {
        void onStopRequest();

        void onPrevious();

        void onNext();
    }

    private GestureCallback gestureCallback;
    private PreviewControl cameraListener;
    private final GestureDetector detector;

    public GlTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector only follows a gesture whose down event was accepted. Returning
                // false here would let the view decline the down event, and onFling would never
                // fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // With no callback the fling is reported as unhandled.
                if (gestureCallback == null) {
                    return false;
                }
                // Horizontal wins only when strictly faster than vertical. For example, vx -1200
                // and vy 300 calls onNext, while vx 300 and vy 300 falls to the vertical test.
                // There, a positive vy (a downward fling) requests a stop; an upward fling does
                // nothing but is still reported as handled.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX < 0) {
                        gestureCallback.onNext();
                    } else {
                        gestureCallback.onPrevious();
                    }
                } else if (velocityY > 0) {
                    gestureCallback.onStopRequest();
                }
                return true;
            }
        });
    }

    public final void setGestureCallback(GestureCallback callback) {
        this.gestureCallback = callback;
    }

    public final void setCameraListener(PreviewControl listener) {
        this.cameraListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cameraListener != null) {
            // The preview control gets every event, including ones that later turn out to be
            // flings.
            cameraListener.onTouch(event);
        }
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
