/*
 * Delivers request lifecycle events (start, success, finish) to a subclass. When a Looper is
 * given, events are posted as Messages to that Looper's thread; without one, dispatchMessage is
 * called directly on the caller's thread. The post methods build a Message whose what code names
 * the event, and dispatchMessage decodes it; only the success code reaches the overridable
 * onSuccess.
 */
package com.rd.recorder.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

@SuppressLint("HandlerLeak")
public class CallbackHandler {
    private Handler handler;

    /**
     * Override to receive the response text. The default does nothing, and it runs on the Looper's
     * thread when one was given.
     */
    public void onSuccess(String data) {
    }

    protected final void postSuccess(String data) {
        this.sendOrDispatch(this.obtainMessage(0, new Object[]{200, data}));
    }

    protected final void postStart() {
        this.sendOrDispatch(this.obtainMessage(2, null));
    }

    protected final void postFinish() {
        this.sendOrDispatch(this.obtainMessage(3, null));
    }

    /**
     * Message codes: 0 carries the {status, text} array built by postSuccess, 1 is read but not
     * acted on, and 2 and 3 fall through with no effect.
     */
    protected final void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 0:
                Object[] response = (Object[]) msg.obj;
                int statusCode = (Integer) response[0];
                this.onSuccess((String) response[1]);
                break;
            case 1:
                Object failure = msg.obj;
                break;
            case 2:
            case 3:
        }

    }

    private void sendOrDispatch(Message msg) {
        if (this.handler != null) {
            this.handler.sendMessage(msg);
        } else {
            dispatchMessage(msg);
        }
    }

    private Message obtainMessage(int responseMessage, Object response) {
        Message msg;
        if (this.handler != null) {
            msg = this.handler.obtainMessage(responseMessage, response);
        } else {
            msg = new Message();
            msg.what = responseMessage;
            msg.obj = response;
        }

        return msg;
    }

    /**
     * A null looper leaves handler null, which switches both obtainMessage and sendOrDispatch to
     * the synchronous path.
     */
    public CallbackHandler(Looper looper) {
        if (looper != null) {
            this.handler = new Handler(looper) {
                public final void handleMessage(Message msg) {
                    CallbackHandler.this.dispatchMessage(msg);
                }
            };
        }

    }
}
