/*
 * Lazily creates one shared instance that holds a running flag, which start sets and stop clears.
 * getInstance is synchronized so that concurrent first calls still create only one instance.
 */
package com.gardario.android.foxshow;

/**
 * Config sync with the control centre while the recorder screen is shown; the screens start and
 * stop it only when ConfigurationView.tvuFpsEnabled is set.
 */
public class ConfigSyncManager {
    private static ConfigSyncManager instance;
    private boolean running;

    public static synchronized ConfigSyncManager getInstance() {
        if (instance == null)
            instance = new ConfigSyncManager();
        return instance;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
