/*
 * Lays out the app's storage tree under one root and hands out paths in it. init must run first.
 * It creates sys/log, sys/database, images and videos, with recording, moments and emergency
 * beneath videos, and stores each path. getLogDir and newImageFile re-create their folder on every
 * call, so a deleted folder comes back.
 */
package com.rd.recorder.util;

import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class StorageDirs {
    private static String logDir;
    private static String databaseDir;
    private static String imageDir;
    private static String videosDir;
    private static String recordingDir;
    private static String momentsDir;
    private static String emergencyDir;
    private static String rootDir;
    private static SimpleDateFormat fileNameFormat;

    public static final String getLogDir() {
        String dir = logDir;
        ensureDir(new File(dir));
        return dir;
    }

    public StorageDirs() {
    }

    public static void init(String rootPath) {
        File file = new File(rootPath);
        ensureDir(file);
        rootDir = file.toString();

        file = new File(rootDir, "sys/log/");
        ensureDir(file);
        logDir = file.toString();

        file = new File(rootDir, "sys/database/");
        ensureDir(file);
        databaseDir = file.toString();

        file = new File(rootDir, "images/");
        ensureDir(file);
        imageDir = file.toString();

        file = new File(rootDir, "videos/");
        ensureDir(file);
        videosDir = file.toString();

        file = new File(videosDir, "recording/");
        ensureDir(file);
        recordingDir = file.toString();

        file = new File(videosDir, "moments/");
        ensureDir(file);
        momentsDir = file.toString();

        file = new File(videosDir, "emergency/");
        ensureDir(file);
        emergencyDir = file.toString();
    }

    // Creates the directory and a .nomedia marker so media scanners skip it.
    private static void ensureDir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }

        // A failure to create the marker is ignored, and the method returns normally.
        file = new File(file, ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                ;
            }
        }

    }

    /**
     * Builds images/<yyyyMMdd>/IMAGE_<yyyyMMdd_kkmmssSSS>.<ext> from one Date, so the folder and
     * the file name agree. kk is the 1-24 hour, so the midnight hour prints as 24. Two calls in
     * the same millisecond get the same name.
     */
    public static String newImageFile(String ext) {
        String path = imageDir;
        ensureDir(new File(path));
        Date date = new Date();
        path += "/" + DateFormat.format("yyyyMMdd", date);
        ensureDir(new File(path));
        if (fileNameFormat == null) {
            fileNameFormat = new SimpleDateFormat("yyyyMMdd_kkmmssSSS");
        }

        return new File(path, String.format("%s_%s.%s", new Object[]{"IMAGE", fileNameFormat.format(date), ext})).toString();
    }
}
