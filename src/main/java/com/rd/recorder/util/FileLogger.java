/*
 * Appends timestamped lines to a per-day log file in a directory set by setLogDir. writeLog names
 * the file from the current day (yyyy-MM-dd.log) and creates it if needed. It appends "[yyyy-MM-dd
 * HH:mm:ss]message" followed by CRLF. Until setLogDir is called, writeLog does nothing.
 */
package com.rd.recorder.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogger {
    private static String logDir;
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public FileLogger() {
    }

    /**
     * The path is stored even if mkdirs fails; later writes then fail with only a printed stack
     * trace.
     */
    public static void setLogDir(String dir) {
        File logDirFile = new File(dir);
        if (!logDirFile.exists()) {
            logDirFile.mkdirs();
        }

        logDir = dir;
    }

    public static void writeLog(String msg) {
        String fileName = String.format("%s.log", new Object[]{dayFormat.format(new Date())});
        FileWriter writer = null;

        try {
            if (!TextUtils.isEmpty(logDir)) {
                File logFile = new File(logDir, fileName);
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }

                writer = new FileWriter(logFile, true);
                writer.write(String.format("[%s]%s\r\n", new Object[]{timeFormat.format(new Date()), msg}));
                // This return still runs the finally block, which flushes and closes the writer.
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

    }
}
