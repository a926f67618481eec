package com.rd.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.rd.gallery.GalleryMedia;
import com.rd.gallery.GalleryVideo;
import com.rd.lib.storage.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads pictures into image views off the UI thread, through a memory and a disk cache: a
 * picture's address (http), a picture or video file (a video gives its first frame), or a media
 * store item. Pictures are decoded down to about the loader's size; video frames and media
 * items are cropped to it. Subclasses load other kinds of data through keyOf and produce.
 */
public class ImageLoader {

    private final Context context;
    protected final int width, height;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> bound = new WeakHashMap<ImageView, String>();
    private final Object pauseLock = new Object();
    private ImageCache cache;
    private ThreadPoolExecutor executor;
    private int loadingImage;
    private boolean paused;
    private volatile boolean exitTasksEarly;
    private boolean fadeIn;

    public ImageLoader(Context context, int width, int height) {
        this.context = context.getApplicationContext();
        this.width = width;
        this.height = height;
        initialize();
    }

    /** Starts the loader's worker threads (again, after {@link #closeCache()}). */
    public synchronized void initialize() {
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
    }

    public synchronized void addImageCache(Context context, ImageCache.ImageCacheConfig config) {
        cache = new ImageCache(config);
    }

    private synchronized ImageCache cache() {
        if (cache == null) {
            cache = new ImageCache(null);
        }
        return cache;
    }

    /** The picture shown while the real one loads. */
    public void setLoadingImage(int resId) {
        loadingImage = resId;
    }

    /** Loaded pictures fade in over what was shown before. */
    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * The file that holds the cached picture of this data (an address or path), or null while it
     * is not cached on disk.
     */
    public String getCachePath(Object data) {
        if (data == null) {
            return null;
        }
        File file = cache().fileOf(keyOf(data));
        return file != null && file.isFile() ? file.getAbsolutePath() : null;
    }

    /** The cache key of the data. */
    protected String keyOf(Object data) {
        return data instanceof GalleryMedia ? ((GalleryMedia) data).getKey() : data.toString();
    }

    /**
     * @param data an address or path (String), or a {@link GalleryMedia}
     */
    public void loadImage(final Object data, final ImageView view) {
        if (data == null) {
            return;
        }
        final String key = keyOf(data);
        synchronized (bound) {
            bound.put(view, key);
        }
        final ImageCache cache = cache();
        Bitmap bitmap = cache.getFromMemory(key);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        if (loadingImage != 0) {
            view.setImageResource(loadingImage);
        } else {
            view.setImageDrawable(null);
        }
        ThreadPoolExecutor pool;
        synchronized (this) {
            initialize();
            pool = executor;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pauseLock) {
                    while (paused && !exitTasksEarly) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (exitTasksEarly || !isBound(view, key)) {
                    return;
                }
                Bitmap bitmap;
                // one load of a key at a time: two views of one picture share its download file
                synchronized (key.intern()) {
                    bitmap = cache.getFromMemory(key);
                    if (bitmap == null) {
                        bitmap = cache.getFromDisk(key);
                    }
                    if (bitmap == null) {
                        bitmap = produce(data, cache.fileOf(key + "#source"));
                        if (bitmap == null) {
                            return;
                        }
                    }
                    cache.put(key, bitmap);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBound(view, key)) {
                            show(view, result);
                        }
                    }
                });
            }
        });
    }

    private void show(ImageView view, Bitmap bitmap) {
        if (!fadeIn) {
            view.setImageBitmap(bitmap);
            return;
        }
        Drawable before = view.getDrawable();
        TransitionDrawable fade = new TransitionDrawable(new Drawable[]{
                before != null ? before : new ColorDrawable(Color.TRANSPARENT),
                new BitmapDrawable(view.getResources(), bitmap)});
        fade.setCrossFadeEnabled(true);
        view.setImageDrawable(fade);
        fade.startTransition(200);
    }

    private boolean isBound(ImageView view, String key) {
        synchronized (bound) {
            return key.equals(bound.get(view));
        }
    }

    /** Makes the bitmap of the data; download: where a downloaded picture may be kept. */
    protected Bitmap produce(Object data, File download) {
        if (data instanceof GalleryMedia) {
            String path = ((GalleryMedia) data).getPath();
            Bitmap bitmap = data instanceof GalleryVideo ? videoFrame(path) : decode(path);
            return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }
        String text = data.toString();
        if (text.startsWith("http://") || text.startsWith("https://")) {
            File file = null;
            try {
                file = download != null ? download : File.createTempFile("image", null, context.getCacheDir());
                fetch(text, file);
                Bitmap bitmap = decode(file.getAbsolutePath());
                file.delete();
                return bitmap;
            } catch (IOException e) {
                if (file != null) {
                    file.delete();
                }
                return null;
            }
        }
        if (AppInfo.isSupported(text)) {
            Bitmap frame = videoFrame(text);
            return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, width, height);
        }
        return decode(text);
    }

    private static void fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
        }
    }

    /** The picture file decoded at the smallest power-of-two scale still covering the size. */
    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap videoFrame(String path) {
        return videoFrame(path, 0);
    }

    /** The video's frame nearest to the time, in microseconds; null when it cannot be read. */
    protected static Bitmap videoFrame(String path, long timeUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(timeUs);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    /** While paused, waiting loads do not start (scrolling lists pause their loader). */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            paused = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /** Makes loads that have not finished end without a picture. */
    public void setExitTasksEarly(boolean exit) {
        exitTasksEarly = exit;
        setPauseWork(false);
    }

    /** Drops the loads that have not started. */
    public synchronized void clearQueue() {
        if (executor != null) {
            executor.getQueue().clear();
        }
    }

    /** Keeps the disk cache within its size. */
    public void flushCache() {
        final ImageCache cache = cache();
        ThreadPoolExecutor pool;
        synchronized (this) {
            initialize();
            pool = executor;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                cache.trimDisk();
            }
        });
    }

    /** Stops the loader: pending loads are dropped and the memory cache is emptied. */
    public synchronized void closeCache() {
        if (executor != null) {
            executor.shutdownNow();
        }
        if (cache != null) {
            cache.clearMemory();
        }
    }
}
