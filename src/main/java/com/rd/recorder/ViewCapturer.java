/*
 * Base for overlay views drawn into recorded output. A subclass supplies the view, attachTo adds
 * it invisibly to a layout at the chosen gravity, and captureView renders it into a reused ARGB
 * bitmap scaled for the output resolution. captureView also writes the overlay's position in the
 * output frame into the Rect it is given. removeAndRecycle cancels pending work and frees the
 * bitmap, and all runnables are posted on a main-thread Handler.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class ViewCapturer {
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used both for the layout params in attachTo and for the offset in captureView.
     */
    private int gravity;
    private Bitmap cachedBitmap;
    private Context context;
    protected abstract View createView();
    /**
     * Removing first keeps at most one copy of the runnable queued. A null view skips posting.
     */
    public final void postOnView(View view, Runnable runnable) {
        if (view != null) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }
    public final boolean postOnViewDelayed(View view, Runnable runnable) {
        boolean res = false;
        if (view != null) {
            handler.removeCallbacks(runnable);
            // The delay is always one second. Returns whether the post was queued, and false for a
            // null view.
            res = handler.postDelayed(runnable, 1000);
        }
        return res;
    }
    public final void removeAndRecycle(View view, Runnable runnable) {
        if (view != null) {
            handler.removeCallbacks(runnable);
        }
        // The bitmap is recycled even when view is null, so any bitmap returned earlier by
        // captureView must not be used after this call.
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }
    public final View attachTo(FrameLayout layout) {
        View view = createView();
        if (view != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = gravity;
            layout.addView(view, lp);
            // Added invisible so it is laid out and sized without showing on screen.
            view.setVisibility(View.INVISIBLE);
        }
        return view;
    }
    public final Bitmap captureView(View view, boolean isMute,
                                    Rect resolution) {
        Bitmap bitmap = null;
        view.measure(0, 0);
        context = view.getContext();
        // 按输出分辨率选择绘制密度，其他分辨率使用屏幕密度
        DisplayMetrics displayMetrics;
        // Returns null unless the view has been laid out with a non-zero size and isMute is true.
        if (view.getWidth() > 0 && view.getHeight() > 0 && isMute == true) {
            int densityDpi = 480;
            int width = resolution.width();
            int height = resolution.height();
            // Known output sizes map to fixed densities: 1920×1080 to 480 dpi, 1280×720 to 320 and
            // 640×480 to 240. Other sizes use the screen density.
            if (width == 1920 && height == 1080) {
                densityDpi = 480;
            } else if (width == 1280 && height == 720) {
                densityDpi = 320;
            } else if (width == 640 && height == 480) {
                densityDpi = 240;
            } else {
                displayMetrics = context.getResources()
                        .getDisplayMetrics();
                densityDpi = displayMetrics.densityDpi;
            }
            int newWidth = scaleDimension(view.getWidth(), densityDpi);
            int newHeight = scaleDimension(view.getHeight(), densityDpi);
            // The bitmap is reused across calls and rebuilt only when the scaled size changes, so
            // callers get the same object each time.
            if (cachedBitmap == null) {
                cachedBitmap = Bitmap.createBitmap(newWidth, newHeight,
                        Bitmap.Config.ARGB_8888);
            } else if (newWidth != cachedBitmap.getWidth()
                    || newHeight != cachedBitmap.getHeight()) {
                cachedBitmap.recycle();
                cachedBitmap = Bitmap.createBitmap(newWidth, newHeight,
                        Bitmap.Config.ARGB_8888);
            }
            int screenWidth = resolution.width();
            int screenHeight = resolution.height();
            int offsetX = 0;
            // The checks run in order and a later match wins; LEFT and RIGHT contain the
            // CENTER_HORIZONTAL bit, so they override the centred value. Results are always even.
            // Example: a 1280-wide output and a 204-wide overlay give 538 + 2 = 540 when centred,
            // and 1280 − 204 − 4 = 1072, then 1072 − 2 = 1070, for right.
            if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                offsetX = (screenWidth - newWidth) / 2;
                offsetX += (2 - offsetX % 2);
            }
            if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                offsetX = 0;
            }
            if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                offsetX = screenWidth - newWidth - 4;
                offsetX -= (2 - offsetX % 2);
            }
            int offsetY = 0;
            // The same scheme applies vertically; TOP and BOTTOM contain the CENTER_VERTICAL bit.
            if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                offsetY = (screenHeight - newHeight) / 2;
                offsetY += (2 - offsetY % 2);
            }
            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                offsetY = 0;
            }
            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                offsetY = screenHeight - newHeight - 4;
                offsetY -= (2 - offsetY % 2);
            }
            // The Rect keeps its size and is moved to the computed offset, which tells the caller
            // where to place the overlay.
            resolution.offsetTo(offsetX, offsetY);
            Canvas canvas = new Canvas(cachedBitmap);
            // Scales drawing from the bitmap's own density to the chosen output density.
            float density = densityDpi / (float) cachedBitmap.getDensity();
            canvas.scale(density, density);
            // Clearing first stops the previous frame from showing through transparent parts.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            view.draw(canvas);
            bitmap = cachedBitmap;
        }
        return bitmap;
    }
    /**
     * Converts from screen density to the target density and rounds up to the next multiple of 4,
     * adding 4 even when already aligned. Example: value 300, target 320, screen 480 gives v1 =
     * (96000 + 240) / 480 = 200, then 204. A zero or equal density returns the value unchanged.
     */
    private int scaleDimension(int value, int middleDensity) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        if ((densityDpi != 0) && (middleDensity != 0)
                && (densityDpi != middleDensity)) {
            int v1 = (value * middleDensity + (densityDpi >> 1)) / densityDpi;
            value = v1 + (4 - (v1 % 4));
        }
        return value;
    }
}
