/*
 * Draws its drawable as a circular bitmap with a border instead of the usual ImageView rendering,
 * and falls back to the default drawing only when no drawable is set.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rd.xpkuisdk.util.BitmapUtils;

/**
 * 圆型图
 */
public class CircleImageView extends ImageView {
    private int radius = 40; // 默认圆形半径
    private int borderWidth = 3; // 默认边框宽度
    private int defaultBorderColor = Color.GRAY;// 默认边框 色值：灰色
    private int defaultPadding = 0; // 内圈和外圈的偏移
    private int padding = defaultPadding;
    private int borderColor = defaultBorderColor;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onDraw(canvas);
        } else {
            // Any exception during conversion or drawing is caught and ignored, leaving that frame
            // without the image.
            try {
                Bitmap bitmap;
                // The drawable is converted to a bitmap on every draw, and that bitmap is recycled
                // right after it is painted.
                bitmap = BitmapUtils.drawableToBitmap(drawable);
                if (bitmap != null) {
                    // The view width is passed as the first size argument and, halved, as the
                    // circle radius, with a 3-pixel gray border and no padding.
                    int drawableRadius = getWidth();
                    BitmapUtils.drawCircleBitmap(canvas, drawableRadius, getHeight(), bitmap, drawableRadius / 2, borderWidth, padding,
                            borderColor);
                    bitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
    }

}
