/*
 * Sends each message to the Android error log, then appends it with a local timestamp to error.log
 * in the base folder; a failed write is only reported to the system log and never thrown.
 */
package com.rd.xpkuisdk.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the editor's errors: each goes to the system log and, with its time, to error.log in the
 * SDK's folder.
 */
public final class ErrorLog {

    private static final String TAG = "xpkuisdk";

    private ErrorLog() {
    }

    /**
     * Synchronized, so that lines from concurrent calls do not interleave in the file.
     */
    public static synchronized void log(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(message));
        File file = new File(StoragePaths.getBasePath(), "error.log");
        FileWriter writer = null;
        try {
            // Append mode keeps the earlier entries.
            writer = new FileWriter(file, true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " "
                    + message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "error.log", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
