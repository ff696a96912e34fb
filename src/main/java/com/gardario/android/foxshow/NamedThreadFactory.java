/*
 * Thread factory that lets a delegate create each thread, by default
 * Executors.defaultThreadFactory, and then applies any configured name pattern, uncaught exception
 * handler, priority and daemon flag. Options are boxed, so null means "leave the delegate's
 * choice". Instances come from Builder, which resets itself after each build.
 */
package com.gardario.android.foxshow;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory delegate;
    private final String namePattern;
    private final Integer priority;
    private final Boolean daemon;
    private final Thread.UncaughtExceptionHandler exceptionHandler;
    /**
     * Per-factory counter; it advances only when a name pattern is set, so names are numbered from
     * 1.
     */
    private final AtomicLong threadCount;

    private NamedThreadFactory(Builder builder) {
        delegate = builder.threadFactory == null ? Executors.defaultThreadFactory() : builder.threadFactory;
        namePattern = builder.namePattern;
        priority = builder.priority;
        daemon = builder.daemon;
        exceptionHandler = builder.exceptionHandler;
        threadCount = new AtomicLong();
    }

    private void applyConfig(Thread thread) {
        if (getNamePattern() != null) {
            Long count = this.threadCount.incrementAndGet();
            // The pattern takes the count as its only argument: "worker-%d" gives "worker-1", then
            // "worker-2".
            thread.setName(String.format(getNamePattern(), count));
        }
        if (getExceptionHandler() != null) {
            thread.setUncaughtExceptionHandler(getExceptionHandler());
        }
        if (getPriority() != null) {
            thread.setPriority(getPriority());
        }
        if (isDaemon() != null) {
            thread.setDaemon(isDaemon());
        }
    }

    public final Boolean isDaemon() {
        return daemon;
    }

    public final String getNamePattern() {
        return namePattern;
    }

    public final Integer getPriority() {
        return priority;
    }

    public final Thread.UncaughtExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public final ThreadFactory getDelegate() {
        return delegate;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = getDelegate().newThread(runnable);
        applyConfig(thread);
        return thread;
    }

    public static class Builder {
        private ThreadFactory threadFactory;
        private String namePattern;
        private Integer priority;
        private Boolean daemon;
        private Thread.UncaughtExceptionHandler exceptionHandler;

        public Builder setNamePattern(String namePattern) {
            // Rejects null here, so a factory built after this call always renames its threads.
            if (namePattern == null) {
                throw new NullPointerException("Naming pattern must not be null!");
            }
            this.namePattern = namePattern;
            return this;
        }

        public NamedThreadFactory build() {
            NamedThreadFactory threadFactory = new NamedThreadFactory(this);
            // Resetting after the build lets the same Builder start a new factory without old
            // settings carrying over.
            this.reset();
            return threadFactory;
        }

        public void reset() {
            this.threadFactory = null;
            this.exceptionHandler = null;
            this.namePattern = null;
            this.priority = null;
            this.daemon = null;
        }
    }
}
