/*
 * Holds at most one EventBus at a time, created on first registerEventBus and dropped by
 * unregisterEventBus, so getEventBus returns null before registration and after unregistering. The
 * instance uses double-checked locking on a volatile field.
 */
package com.gardario.android.foxshow;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

public class EventBusHolder {
    private static volatile EventBusHolder instance;
    private EventBus eventBus;

    private EventBusHolder() {
        eventBus = null;
    }

    public static EventBusHolder getInstance() {
        if(instance == null) {
            synchronized (EventBusHolder.class) {
                if (instance == null)
                    instance = new EventBusHolder();
            }
        }
        return instance;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void registerEventBus(Activity activity) {
        // If a bus already exists, this activity is not registered with it.
        if(eventBus == null) {
            eventBus = new EventBus();
            eventBus.register(activity);
        }
    }

    public void unregisterEventBus(Activity activity) {
        if(eventBus != null && eventBus.isRegistered(activity)) {
            eventBus.unregister(activity);
            // Unregistering discards the whole bus, so the next registerEventBus creates a new
            // one.
            eventBus = null;
        }
    }
}
