/*
 * Turns raw touches on the image into TouchListener callbacks: onPress on down and onRelease on
 * up. onTap fires when the gesture ends or is cancelled within 200 ms of the press. onMove fires
 * on each drag with the direction and half the distance since the last change of direction.
 * Callbacks are made without a null check, so setListener must be called before touches arrive.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rd.ui.ExtRangeSeekBar;

public class RelationForRangeSeekBarImageView extends ImageView implements View.OnTouchListener {
    long downTime;
    long clickDuration;
    protected ExtRangeSeekBar seekBar;
    private boolean movingRight;
    private float lastX;
    private float currentX;
    private float downX;
    private TouchListener listener;

    {
        movingRight = false;
        downTime = 0;
        clickDuration = 0;

    }

    public RelationForRangeSeekBarImageView(Context context) {
        super(context);
        setOnTouchListener(this);

    }

    public RelationForRangeSeekBarImageView(Context context, AttributeSet attr) {
        super(context, attr);
        setOnTouchListener(this);
        // Only this constructor creates seekBar; the other two leave it null.
        seekBar = new ExtRangeSeekBar(context, attr);
    }

    public RelationForRangeSeekBarImageView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        setOnTouchListener(this);
    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                listener.onPress();

                downTime = System.currentTimeMillis();
                downX = event.getX();
                lastX = downX;
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP falls through into the cancel case, so a quick release reports both
                // onRelease and onTap.
                listener.onRelease();
            case MotionEvent.ACTION_CANCEL://获取事件被父View拦截不会调用上面的ACTION_UP，被父View拦截调用的是本条。
                clickDuration = System.currentTimeMillis() - downTime;
                if (clickDuration < 200) {
                    listener.onTap();
                }

                break;

            case MotionEvent.ACTION_MOVE:
                currentX = event.getX();
                // A reversal moves the anchor downX to the last position. Down at 100 then a move
                // to 140 gives right and distance 20; a move back to 130 gives left, anchor 140
                // and distance 5.
                if (movingRight) {
                    if (currentX < lastX) {
                        movingRight = false;
                        downX = lastX;

                    }

                } else {
                    if (currentX > lastX) {
                        movingRight = true;
                        downX = lastX;

                    }
                }
                double scale = (Math.abs(currentX - downX) / 2.0f);
                listener.onMove(movingRight, scale);

                lastX = currentX;
                break;
        }

        return true;
    }

    public final void setListener(TouchListener listener) {//将事件监听器与触摸该ImageView事件关系绑定
        this.listener = listener;
    }

    public interface TouchListener {//创建一个接口

        //接口声明下面将会使用到的方法
        void onRelease();

        void onMove(boolean movingRight, double distance);

        void onTap();

        void onPress();

    }
}
