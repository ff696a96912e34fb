/*
 * Keeps one static list of live activities with the newest last; register removes any earlier
 * entry before appending, so each activity appears once, and unregister drops it.
 */
package com.gardario.android.foxshow;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorder screens that are alive, the newest last.
 */
public class ActivityTracker {
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void register(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public static synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }
}
