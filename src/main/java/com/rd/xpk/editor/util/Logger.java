/*
 * Wrappers over android.util.Log that return 0 without logging unless EditorUtils.init found the
 * app debuggable.
 */
package com.rd.xpk.editor.util;

import android.util.Log;

/**
 * Logs only when the application is debuggable.
 */
public final class Logger {

    public static int debug(String tag, String msg) {
        return EditorUtils.isDebuggable() ? Log.d(tag, msg) : 0;
    }

    public static int info(String tag, String msg) {
        return EditorUtils.isDebuggable() ? Log.i(tag, msg) : 0;
    }

}
