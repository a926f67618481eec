package com.rd.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.rd.util.StringHasher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The two caches of an {@link ImageLoader}: bitmaps in memory, and their compressed files in a
 * folder.
 */
public final class ImageCache {

    /** Largest size of the folder, in bytes, kept by {@link #trimDisk()}. */
    private static final long DISK_CACHE_SIZE = 20L * 1024 * 1024;

    /** How an image cache is set up. */
    public static final class ImageCacheConfig {
        final File diskCacheDir;
        /** How bitmaps are stored in the folder. */
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        float memCacheSizePercent = 0.1f;

        /**
         * @param name a folder: a full path, or a name for a folder in the app's cache folder
         */
        public ImageCacheConfig(Context context, String name) {
            diskCacheDir = name.startsWith("/") ? new File(name) : new File(context.getCacheDir(), name);
        }

        /** The memory cache's share of the memory the app may use (0.1 for a tenth). */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }

    private final LruCache<String, Bitmap> memory;
    private final File dir;
    private final Bitmap.CompressFormat format;

    /** A memory cache alone when config is null. */
    ImageCache(ImageCacheConfig config) {
        float percent = config == null ? 0.1f : config.memCacheSizePercent;
        memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() * percent)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        dir = config == null ? null : config.diskCacheDir;
        format = config == null ? Bitmap.CompressFormat.JPEG : config.compressFormat;
        if (dir != null) {
            dir.mkdirs();
        }
    }

    Bitmap getFromMemory(String key) {
        return memory.get(key);
    }

    /** The file that holds the key's bitmap, or null without a folder. */
    File fileOf(String key) {
        return dir == null ? null : new File(dir, StringHasher.hash(key));
    }

    Bitmap getFromDisk(String key) {
        File file = fileOf(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    void put(String key, Bitmap bitmap) {
        memory.put(key, bitmap);
        File file = fileOf(key);
        if (file == null || file.isFile()) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Deletes the least recently used files until the folder is within its size. */
    void trimDisk() {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > DISK_CACHE_SIZE; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    void clearMemory() {
        memory.evictAll();
    }
}
