/*
 * Keeps one shared count of started activities and tells registered listeners when the count goes
 * from zero to one or back to zero. Only onActivityStarted and onActivityStopped change the count;
 * the other callbacks do nothing.
 */
package com.teldevo.support.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the app's started activities: the first one started reports foreground, the last one
 * stopped reports background.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final LifecycleCallbacks instance = new LifecycleCallbacks();

    /**
     * The list is copy-on-write, so a listener can be added while another thread loops over it.
     */
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Activities started and not yet stopped. For example: A starts (0 to 1, foreground), B starts
     * (2), A stops (1), B stops (0, background).
     */
    private int started;

    public interface LifecycleListener {
        void onForeground();

        void onBackground();
    }

    public static LifecycleCallbacks getInstance() {
        return instance;
    }

    public void addLifecycleListener(LifecycleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 notifies.
        if (started++ == 0) {
            for (LifecycleListener l : listeners) {
                l.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The started > 0 guard keeps the count from going negative when a stop arrives for an
        // activity whose start was never counted.
        if (started > 0 && --started == 0) {
            for (LifecycleListener l : listeners) {
                l.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
