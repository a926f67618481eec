package com.rd.xpkuisdk.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Where the editing SDK keeps its files, all under one folder on the external storage: exports,
 * recordings, downloaded themes and styles, saved pictures, and a cache folder that also holds
 * the temporary files.
 */
public final class StoragePaths {

    /** The last number that a temporary file's name was given. */
    private static final AtomicLong tempNumber = new AtomicLong(System.currentTimeMillis());

    private StoragePaths() {
    }

    private static File dir(String name) {
        File dir = name == null ? new File(Environment.getExternalStorageDirectory(), "17Rd/xpk")
                : new File(getBasePath(), name);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getBasePath() {
        return dir(null).getAbsolutePath();
    }

    /** The cache folder: image caches, temporary files. */
    public static String getCachePath() {
        return dir("cache").getAbsolutePath();
    }

    /** The editor core's working folder for its temporary files. */
    public static String getEditorTag() {
        return getCachePath();
    }

    /**
     * A new temporary file: the prefix, a number that no earlier call gave, and the extension.
     */
    public static String getTempPath(String prefix, String extension) {
        return new File(getCachePath(), prefix + tempNumber.incrementAndGet() + "." + extension).getAbsolutePath();
    }

    /** Deletes the temporary files (not the cache's sub-folders). */
    public static void cleanup() {
        File[] files = dir("cache").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /** A new file for an export. */
    public static String getExportPath() {
        return newFile("export", "VID");
    }

    /** A new file for a recording. */
    public static String newRecordPath() {
        return newFile("record", "REC");
    }

    /** The folder of the recordings ({@link #newRecordPath()}). */
    public static String getRecordDir() {
        return dir("record").getAbsolutePath();
    }

    private static synchronized String newFile(String folder, String prefix) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir(folder), prefix + "_" + stamp + ".mp4");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir(folder), prefix + "_" + stamp + "_" + i + ".mp4");
        }
        return file.getAbsolutePath();
    }

    /** The folder that downloaded themes are unpacked into. */
    public static String getThemePath() {
        return dir("theme").getAbsolutePath();
    }

    /** The folder of the downloaded caption and sticker styles. */
    public static String getStylePath() {
        return dir("style").getAbsolutePath();
    }

    /** The folder of the pictures that the editor saves. */
    public static String getPictureDirectory() {
        return dir("picture").getAbsolutePath();
    }

    public static boolean deleteFile(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
