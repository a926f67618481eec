package com.rd.xpkuisdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawing helpers for round pictures.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The drawable as a bitmap of its own size, or null when it has no size. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the bitmap as a disc centred in a width x height area, scaled to cover it, inside a
     * ring of the border colour.
     * 
     * @param radius      the outer radius of the ring
     * @param borderWidth the ring's width
     * @param padding     the gap between the ring and the picture
     */
    public static void drawCircleBitmap(Canvas canvas, int width, int height, Bitmap bitmap, int radius,
                                        int borderWidth, int padding, int borderColor) {
        float cx = width / 2f;
        float cy = height / 2f;
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(borderWidth);
        border.setColor(borderColor);
        float inner = radius - borderWidth - padding;
        if (inner > 0) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = 2 * inner / Math.min(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
            shader.setLocalMatrix(matrix);
            Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG);
            picture.setShader(shader);
            canvas.drawCircle(cx, cy, inner, picture);
        }
        if (borderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, border);
        }
    }
}
