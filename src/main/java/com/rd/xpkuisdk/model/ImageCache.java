/*
 * Loads thumbnails of resource images and of files into ImageViews. Decoded bitmaps go into one
 * process-wide LruCache sized to a quarter of the maximum heap. loadResource and loadFile first
 * look up the cache. On a miss they start an AsyncTask that decodes off the main thread; its
 * onPostExecute stores the bitmap under the same key and sets it on the view if the view still
 * exists. Sizes come from static defaults that setDefaultSize changes, unless LoadOptions gives a
 * positive width or height.
 */
package com.rd.xpkuisdk.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpkuisdk.util.SizeConfig;

import java.lang.ref.WeakReference;

/**
 * 缩略图缓存
 */
public final class ImageCache {

    private Context context;
    private LruCache<String, Bitmap> cache;
    /**
     * Created by the first getInstance call and then kept, together with that call's context.
     */
    private static ImageCache instance;

    /**
     * Shared by every task; a change through setDefaultSize applies to decodes that start
     * afterwards.
     */
    private static int defaultWidth = SizeConfig.thumbWidth, defaultHeight = SizeConfig.thumbHeight;

    /**
     * Parameters for loadFile; loadFile fills key from the path, and a width or height of 0 falls
     * back to the defaults.
     */
    public static final class LoadOptions {
        private boolean fromFile;
        private long timeMs;
        private int width, height;
        private String key;

        /**
         * Leaves width and height at 0, so the default size is used.
         */
        public LoadOptions(boolean fromFile, long timeMs) {
            super();
            this.fromFile = fromFile;
            this.timeMs = timeMs;
        }

        /**
         * Image decode at 166 by 166, with fromFile false and time 0.
         */
        public LoadOptions() {
            super();
            width = 166;
            height = 166;
        }

        /**
         * 不设尺寸，加载时使用默认尺寸
         */
        public LoadOptions(byte unused) {
        }


    }

    /**
     * Returns 1 when the image already fits. Otherwise it doubles the sample size while half the
     * width and half the height, each divided by it, both stay above the request. Example: a 1000
     * by 800 image for 200 by 150 halves to 500 by 400; 500 > 200 and 400 > 150 gives 2, 250 and
     * 200 give 4, then 125 is not above 200, so 4 is returned.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;
            while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private ImageCache(Context context0) {
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        Log.d("ImageCacheUtils", "" + maxMemory);
        // The limit is in bytes, matching sizeOf, which counts each bitmap's byte size.
        int cacheSize = maxMemory / 4;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected final int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        this.context = context0;
        // Resets the static defaults to the SizeConfig values when the single instance is built.
        setDefaultSize(SizeConfig.thumbWidth, SizeConfig.thumbHeight);
    }

    public final static ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    public final static void setDefaultSize(int w, int h) {
        defaultWidth = w;
        defaultHeight = h;
    }

    private Bitmap getCached(String key) {
        return cache.get(key);
    }

    /**
     * 加载资源图片的缩略图
     */
    public final void loadResource(int resId, ImageView view) {
        Log.d("ImageCacheUtils", "" + resId);

        // Resource thumbnails are keyed by the resource id as a string.
        Bitmap bitmap = getCached(String.valueOf(resId));
        if (bitmap == null) {
            new ResourceLoadTask(view).execute(resId);
        } else {
            view.setImageBitmap(bitmap);
        }
    }


    /**
     * 加载文件的缩略图，options为空时使用默认尺寸
     */
    public final void loadFile(String path, LoadOptions options, ImageView view) {
        if (options == null) {
            // Zero width and height here make the task use the default size.
            options = new LoadOptions((byte) 0);
        }
        // Writes into the caller's own options object.
        options.key = path;
        // The key joins path and time with no separator; path /a.mp4 and time 2000 give
        // /a.mp42000, and onPostExecute rebuilds the same key.
        Bitmap bitmap = getCached(path + String.valueOf(options.timeMs));
        if (bitmap == null) {
            // A fresh task starts for each miss, so two quick requests for one key can both
            // decode; onPostExecute keeps only the first result in the cache.
            new ImageLoadTask(view).execute(options);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    final class ImageLoadTask extends AsyncTask<LoadOptions, Void, Bitmap> {

        private String path = null;
        private boolean fromFile;
        /**
         * Weak, so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> viewRef;
        private long timeMs;

        public ImageLoadTask(ImageView view) {
            super();
            viewRef = new WeakReference<ImageView>(view);
        }

        @Override
        protected final Bitmap doInBackground(LoadOptions... values) {
            Bitmap bitmap = null;
            LoadOptions param = values[0];
            this.path = param.key;
            this.fromFile = param.fromFile;
            this.timeMs = param.timeMs;
            int w = defaultWidth, h = defaultHeight;
            // Any positive width or height from the options overrides the default.
            if (param.width > 0) {
                w = param.width;
            }
            if (param.height > 0) {
                h = param.height;
            }

            if (fromFile) {
                if (!TextUtils.isEmpty(path)) {
                    // fromFile draws a frame from the editor into a new bitmap of the target size.
                    // The time passed is at least 1000, so a time of 0 becomes 1000.
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    boolean success = EnhanceVideoEditor.saveSnapshot(path, bitmap, (int) Math.max(timeMs, 1000L),
                            false);
                    // A failed snapshot frees the bitmap and returns null, which onPostExecute
                    // ignores.
                    if (!success) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            } else {
                // Otherwise the path is decoded as an image and cropped and scaled to w by h.
                Bitmap src = BitmapFactory.decodeFile(path);
                bitmap = ThumbnailUtils.extractThumbnail(src, w, h);
            }
            return bitmap;
        }

        @Override
        protected final void onPostExecute(Bitmap bitmap) {
            if (viewRef != null && bitmap != null) {
                // Stores only while the key is empty, so an earlier result is not replaced; the
                // view is set even when the cache already held one.
                Bitmap cached = getCached(path + String.valueOf(timeMs));
                if (cached == null) {
                    cache.put(path + String.valueOf(timeMs), bitmap);
                }
                // The view may have been collected by now; the bitmap stays cached either way.
                ImageView view = viewRef.get();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        }
    }

    final class ResourceLoadTask extends AsyncTask<Integer, Void, Bitmap> {
        private int resId = 0;
        private final WeakReference<ImageView> viewRef;

        public ResourceLoadTask(ImageView view) {
            super();
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected final Bitmap doInBackground(Integer... values) {
            // Kept in a field because onPostExecute needs it for the cache key.
            resId = values[0];
            Resources res = context.getResources();
            int w = defaultWidth, h = defaultHeight;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size can be chosen before
            // the full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            options.inSampleSize = calculateSampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            // The second pass decodes at the reduced size, then crops to the default width and
            // height.
            return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(res, resId, options), w, h, 2);

        }

        @Override
        protected final void onPostExecute(Bitmap bitmap) {
            if (viewRef != null && bitmap != null) {
                Bitmap cached = getCached(String.valueOf(resId));
                if (cached == null) {
                    cache.put(String.valueOf(resId), bitmap);
                }
                ImageView view = viewRef.get();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        }

    }
}
