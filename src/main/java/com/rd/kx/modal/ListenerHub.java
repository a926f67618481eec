/*
 * Lazily created singleton that owns a Handler bound to the main looper and a single replaceable
 * listener.
 */
package com.rd.kx.modal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 监听器集线器
 */
public final class ListenerHub {

    String tag = null;
    private static ListenerHub instance;

    public static ListenerHub getInstance() {
        if (instance == null) {
            instance = new ListenerHub();
        }
        return instance;
    }

    /**
     * Returning false lets Handler fall back to its own handleMessage, which does nothing by
     * default.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message message) {
            return false;
        }
    });
    private Listener listener;

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

    }
}
