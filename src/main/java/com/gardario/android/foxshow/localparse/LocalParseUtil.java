/*
 * A process-wide registry of at most two native parse thread ids, kept in arrival order, where the
 * head of the queue is the current parse. It also builds parse threads and raises stop flags
 * through LocalParseManager. Every instance method synchronizes on the single instance.
 */
package com.gardario.android.foxshow.localparse;

import android.os.Process;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.NamedThreadFactory;
import com.gardario.android.foxshow.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class LocalParseUtil {
    private static String TAG = "LocalParseUtil";

    private int maxThreads = 2;
    /**
     * Bounded to maxThreads, so offer returns false once two ids are held.
     */
    private LinkedBlockingQueue<Integer> threadIds = new LinkedBlockingQueue<>(maxThreads);

    private LocalParseUtil() {
    }

    private static volatile LocalParseUtil instance;

    /**
     * Double-checked locking; volatile makes the constructed instance visible to other threads.
     */
    public static LocalParseUtil getInstance() {
        if (instance == null) {
            synchronized (LocalParseUtil.class) {
                if (instance == null) {
                    instance = new LocalParseUtil();
                }
            }
        }
        return instance;
    }

    public synchronized int getCurrentThreadId() {
        // Returns -1 when no thread is registered.
        return threadIds.peek() != null ? threadIds.peek() : -1;
    }

    /**
     * Returns an unstarted thread that runs the native parseFile for path, or null when two ids
     * are already registered. No id is registered here; LocalParseManager.onMediaInfo registers
     * the id of the thread it runs on.
     */
    public synchronized Thread newParseThread(String path) {
        if (threadIds.size() == maxThreads) {
            return null;
        }
        NamedThreadFactory.Builder builder = new NamedThreadFactory.Builder();
        builder.setNamePattern("local-file-parse-act");
        NamedThreadFactory factory = builder.build();
        Thread thread = factory.newThread(new Runnable() {
            @Override
            public void run() {
                int myTid = Process.myTid();
                Logger.error(TAG, "run: " + myTid);
                TVUEngine.getInstance().parseFile(path);
            }
        });
        return thread;
    }

    public synchronized boolean addThreadId(int tid) {
        Logger.error(TAG, "addThreadId: " + tid);
        return threadIds.offer(tid);
    }

    // Returns 1 when the thread id is not registered, 0 otherwise.
    public synchronized int needStopParse(int tid) {
        if (threadIds.contains(tid)) {
            return 0;
        }
        Logger.error("TVUDecoderReceived", "needStopParse: " + tid);
        return 1;
    }

    public synchronized boolean isFull() {
        return threadIds.size() == maxThreads;
    }

    public synchronized boolean hasThreads() {
        return threadIds.size() > 0;
    }

    public synchronized boolean removeThreadId(int tid) {
        // Removes tid only when it is at the head; ids further back stay registered.
        if (threadIds.peek() != null && threadIds.peek() == tid) {
            threadIds.poll();
            return true;
        }
        return false;
    }

    public synchronized void removeCurrentThreadId() {
        if (threadIds.peek() != null) {
            int currentThreadId = threadIds.poll();
            Logger.error(TAG, "removeCurrentParseThreadId: " + currentThreadId);
        }
    }

    /**
     * Flags the current slot to stop waiting and then unregisters it, so a later doStopParse on
     * that thread no longer finds its id at the head.
     */
    public synchronized void stopCurrentParse() {
        int currentThreadId = getCurrentThreadId();
        DecoderStruct struct = LocalParseManager.getInstance().findStructByTid(currentThreadId);
        if (struct != null) {
            struct.stopImmediately = true;
        }
        removeCurrentThreadId();
    }

    /**
     * Flags every slot and forgets all registered ids.
     */
    public synchronized void reset() {
        LocalParseManager.getInstance().stopAll();
        threadIds.clear();
    }
}
