package com.rd.xpkuisdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work off the UI thread, on a pool of background threads; a {@link TaskCallback} also gets
 * a step before on the calling thread and a step after on the UI thread.
 */
public final class BackgroundTask {

    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        private int count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "xpk-task-" + (++count));
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    });

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BackgroundTask() {
    }

    public static void execute(Runnable task) {
        pool.execute(task);
    }

    /**
     * Runs the task's onPreExecute at once on this thread, doInBackground on the pool, then
     * onPostExecute on the UI thread.
     */
    public static void execute(final TaskCallback task) {
        task.onPreExecute();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                task.doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecute();
                    }
                });
            }
        });
    }

    /** Runs the work on the UI thread, after what is already queued there. */
    public static void runOnMainThread(Runnable work) {
        mainHandler.post(work);
    }

    public static void runOnMainThreadDelayed(Runnable work, long delayMs) {
        mainHandler.postDelayed(work, delayMs);
    }

    /** A task in three steps; only the background step is required. */
    public abstract static class TaskCallback {

        /** On the thread that hands the task in, before the background step. */
        public void onPreExecute() {
        }

        public abstract void doInBackground();

        /** On the UI thread, after the background step. */
        public void onPostExecute() {
        }
    }
}
