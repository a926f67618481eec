package com.rd.xpkuisdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work off the UI thread, on a pool of background threads.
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

    private BackgroundTask() {
    }

    public static void execute(Runnable task) {
        pool.execute(task);
    }
}
