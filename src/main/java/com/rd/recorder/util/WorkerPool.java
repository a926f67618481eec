/*
 * Runs background tasks on one shared, statically created ThreadPoolExecutor. Its threads are
 * named with an increasing counter that starts at 0.
 */
package com.rd.recorder.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorkerPool {
    private static int corePoolSize = 3;
    private static int maxPoolSize = 10;
    private static int keepAliveSeconds = 2000;
    private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue(5);
    private static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger();

        public final Thread newThread(Runnable r) {
            return new Thread(r, "CarRecorderThreadPool thread:" + this.threadNumber.getAndIncrement());
        }
    };
    private static ThreadPoolExecutor executor;

    public WorkerPool() {
    }

    public static void execute(Runnable r) {
        executor.execute(r);
    }

    static {
        // Up to 3 threads run before tasks queue. Once 5 tasks are queued, extra threads start up
        // to 10, and any further task is rejected with RejectedExecutionException under the
        // default policy. Threads beyond the first 3 exit after 2000 idle seconds.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, (long) keepAliveSeconds, TimeUnit.SECONDS, workQueue, threadFactory);
    }
}
