package com.rd.recorder.http;

import com.rd.recorder.util.WorkerPool;

import java.util.HashMap;

/**
 * Runs each POST as an HttpPostTask on the worker pool; the callback hears the reply on its own looper.
 */
final class HttpPostClient {
    public final void post(String url, CallbackHandler callback, String body, HashMap<String, String> headers) {
        WorkerPool.execute(new HttpPostTask(url, body, headers, callback));
    }
}
