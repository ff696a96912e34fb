/*
 * Provides one lazily created, process-wide scheduled executor whose threads are numbered in
 * creation order. Two more executor kinds are defined here: the background factory sets each new
 * thread's priority from inside that thread, and the main-thread executor posts tasks to the main
 * looper. Pool sizes come from the CPU count, read once when the class loads.
 */
package com.gardario.android.foxshow.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolUtil {
    private static ThreadPoolUtil instance = null;
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * The core size is the CPU count minus one, clamped to 2..4: 8 CPUs give min(7, 4) = 4, and 2
     * CPUs give max(2, 1) = 2.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    /**
     * For example, 8 CPUs give 2 × 8 + 1 = 17.
     */
    private static final int maxPoolSize = 2 * cpuCount + 1;
    private static final int keepAlive = 1;
    /**
     * Holds at most 128 tasks; a ThreadPoolExecutor adds threads beyond its core size only once
     * its queue is full.
     */
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(128);
    private static final ThreadFactory scheduledThreadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ThreadPoolUtil: Scheduled background thread #" + this.threadCounter.getAndIncrement());
        }
    };
    private static final ThreadFactory backgroundThreadFactory = new BackgroundThreadFactory(10); // Process.THREAD_PRIORITY_BACKGROUND
    private final ScheduledThreadPoolExecutor scheduledExecutor;

    private ThreadPoolUtil() {
        new ThreadPoolExecutor(corePoolSize,
                maxPoolSize, keepAlive, TimeUnit.SECONDS, taskQueue, backgroundThreadFactory);
        this.scheduledExecutor = new ScheduledThreadPoolExecutor(corePoolSize, scheduledThreadFactory);
        new MainThreadExecutor();
    }

    /**
     * The inner check runs under the class lock, so a single instance is built even when several
     * threads make the first call at once.
     */
    public static ThreadPoolUtil getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolUtil.class) {
                if (instance == null) {
                    instance = new ThreadPoolUtil();
                }
            }
        }
        return instance;
    }

    /**
     * A ScheduledThreadPoolExecutor keeps its core threads and queues extra tasks without bound,
     * so tasks wait when every thread is busy instead of being rejected.
     */
    public ScheduledExecutorService getScheduledExecutor() {
        return this.scheduledExecutor;
    }

    private static class BackgroundThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        private final int priority;

        BackgroundThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Runnable wrapper = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The one-argument setThreadPriority changes the calling thread, so it has
                        // to run here inside the new thread rather than in newThread.
                        android.os.Process.setThreadPriority(priority);
                    } catch (Throwable t) {
                        // Ignore
                    }
                    // If setting the priority failed, the task still runs at the thread's default
                    // priority.
                    runnable.run();
                }
            };
            return new Thread(wrapper, "ThreadPoolUtil: Background thread #" + this.threadCounter.getAndIncrement());
        }
    }

    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        MainThreadExecutor() {
        }

        @Override
        public void execute(Runnable r) {
            // Tasks run on the main thread, in the order they were posted.
            handler.post(r);
        }
    }
}
