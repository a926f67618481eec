/*
 * Reports whether external storage can be written, either from its mount state alone or, when
 * justTry is set, by creating and deleting a probe file in a subdirectory. A non-empty basePath
 * replaces the mount-state check with direct directory checks on that path.
 */
package com.rd.lib.storage;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public final class SdCardUtils {

    private static String basePath = null;

    /**
     * Checks whether storage is available. With justTry set, writability is
     * verified by actually creating a probe file.
     */
    public static boolean canWrite(boolean justTry) {

        // With basePath empty, path becomes the external storage root plus a trailing slash, so
        // the equals test below fails and the mount-state branch runs.
        String path = TextUtils.isEmpty(basePath) ? Environment
                .getExternalStorageDirectory().getPath()
                + "/"
                : basePath;

        if (path.equals(basePath)) {

            if (justTry) {
                return probeWritable(path);
            } else {
                File file = new File(path);
                return file.exists() && file.isDirectory()
                        && file.canWrite();
            }
        } else {

            boolean writable = false;

            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                if (justTry) {
                    writable = probeWritable(path);
                } else {
                    writable = true;
                }
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                if (!justTry) {
                    writable = true;
                }
            }
            return writable;
        }
    }

    private static boolean probeWritable(String path) {
        boolean w = false;
        String dir = path.toString() + "/17Rd";
        File file = new File(dir);

        // If the subdirectory neither exists nor can be created, the probe returns false without
        // touching any file.
        if (file.isDirectory() || file.mkdirs()) {
            file = new File(dir, ".probe");

            try {
                // A leftover probe is deleted first so that createNewFile cannot fail just because
                // the file already exists.
                if (file.exists()) {
                    file.delete();
                }

                if (file.createNewFile()) {
                    file.delete();
                    w = true;
                }
            } catch (IOException ioe) {
                // probe file could not be created: not writable
            }
        }

        return w;
    }
}
