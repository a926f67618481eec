/*
 * Vertical letter index: onDraw splits the height into equal rows, one per entry of LETTERS, and
 * onTouchEvent maps the finger's y to a row, bolding that letter and telling the listener when the
 * row changes and when the finger lifts.
 */
package com.rd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条: the letters "#", A to Z in a column; touching or dragging over them names the letter
 * under the finger, and lifting it says so.
 */
public class LetterlistView extends View {

    private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    /** Told which letter is touched, and when the finger lifts. */
    public interface OnLetterChangeListener {
        void onLetterChanged(String letter);

        void onLetterReleased();
    }

    private OnLetterChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The letter under the finger, -1 when none. */
    private int touched = -1;

    public LetterlistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.GRAY);
    }

    public final void setOnLetterChangeListener(OnLetterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 540 px tall view gives 20 px rows; letters are at most 16 px, and row i's
        // baseline sits at 20(i+1) - 4, so "#" is drawn at 16.
        float cell = (float) getHeight() / LETTERS.length;
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setFakeBoldText(i == touched);
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touched = -1;
            invalidate();
            if (listener != null) {
                listener.onLetterReleased();
            }
            return true;
        }
        // Example: y = 100 on a 540 px view gives 100 / 540 * 27 = 5, which is "E"; the clamp
        // keeps drags above or below the view on "#" or "Z".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        // The listener hears a letter only when the row changes, not on every move within one row.
        if (index != touched) {
            touched = index;
            invalidate();
            if (listener != null) {
                listener.onLetterChanged(LETTERS[index]);
            }
        }
        return true;
    }
}
