package com.rd.xpkuisdk.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * What the crop view draws, in screen coordinates.
 */
final class CropDrawingUtils {

    private CropDrawingUtils() {
    }

    /**
     * Fits the photo, turned by rotation, centred into view.
     *
     * @return false when either rectangle is empty
     */
    static boolean buildScreenMatrix(Matrix matrix, RectF photo, RectF view, int rotation) {
        if (photo.isEmpty() || view.isEmpty()) {
            return false;
        }
        matrix.setRotate(RotationUtils.normalize(rotation), photo.centerX(), photo.centerY());
        RectF turned = new RectF(photo);
        matrix.mapRect(turned);
        float scale = Math.min(view.width() / turned.width(), view.height() / turned.height());
        matrix.postScale(scale, scale, turned.centerX(), turned.centerY());
        matrix.postTranslate(view.centerX() - turned.centerX(), view.centerY() - turned.centerY());
        return true;
    }

    /** Darkens everything of bounds outside crop. */
    static void dimOutside(Canvas canvas, Paint paint, RectF crop, RectF bounds) {
        canvas.drawRect(bounds.left, bounds.top, bounds.right, crop.top, paint);
        canvas.drawRect(bounds.left, crop.bottom, bounds.right, bounds.bottom, paint);
        canvas.drawRect(bounds.left, crop.top, crop.left, crop.bottom, paint);
        canvas.drawRect(crop.right, crop.top, bounds.right, crop.bottom, paint);
    }

    static void drawFrame(Canvas canvas, RectF crop) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
        canvas.drawRect(crop, paint);
    }

    /** Thirds, for framing. */
    static void drawGrid(Canvas canvas, RectF crop) {
        Paint paint = new Paint();
        paint.setColor(0x7fffffff);
        paint.setStrokeWidth(1f);
        drawThirds(canvas, crop, paint);
    }

    /**
     * The thirds in gridPaint and the border dashed in dashPaint, its dashes shifted by the offsets.
     */
    static void drawDashedBorder(Canvas canvas, RectF crop, float offsetX, float offsetY, Paint dashPaint,
                                 Paint gridPaint) {
        drawThirds(canvas, crop, gridPaint);
        canvas.save();
        canvas.clipRect(crop);
        canvas.drawRect(crop.left + offsetX, crop.top + offsetY, crop.right + offsetX, crop.bottom + offsetY,
                dashPaint);
        canvas.restore();
    }

    /**
     * The handles: 0..3 at the corners (top left, top right, bottom right, bottom left), 4 at the
     * middle of each side while the aspect is free, 5 at the centre while the whole crop is
     * being moved.
     */
    static void drawHandles(Canvas canvas, Drawable[] handles, int size, RectF crop, boolean aspectLocked,
                            int edges) {
        if (handles == null) {
            return;
        }
        float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.right, crop.bottom},
                {crop.left, crop.bottom}};
        for (int i = 0; i < 4; i++) {
            drawAt(canvas, handles[i], size, corners[i][0], corners[i][1]);
        }
        if (!aspectLocked) {
            drawAt(canvas, handles[4], size, crop.centerX(), crop.top);
            drawAt(canvas, handles[4], size, crop.right, crop.centerY());
            drawAt(canvas, handles[4], size, crop.centerX(), crop.bottom);
            drawAt(canvas, handles[4], size, crop.left, crop.centerY());
        }
        if ((edges & CropModel.MOVE_BLOCK) != 0) {
            drawAt(canvas, handles[5], size, crop.centerX(), crop.centerY());
        }
    }

    private static void drawThirds(Canvas canvas, RectF crop, Paint paint) {
        for (int i = 1; i < 3; i++) {
            float x = crop.left + crop.width() * i / 3, y = crop.top + crop.height() * i / 3;
            canvas.drawLine(x, crop.top, x, crop.bottom, paint);
            canvas.drawLine(crop.left, y, crop.right, y, paint);
        }
    }

    private static void drawAt(Canvas canvas, Drawable handle, int size, float x, float y) {
        int half = size / 2;
        handle.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
        handle.draw(canvas);
    }
}
