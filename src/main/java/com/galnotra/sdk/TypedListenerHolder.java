/*
 * Abstract holder that pairs an Activity with a listener and an enum type tag, keeping the
 * Activity only weakly so the holder does not keep it alive.
 */
package com.galnotra.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 持有Activity弱引用、监听器和类型的辅助类
 */

public abstract class TypedListenerHolder<T, S extends Enum> {

    private WeakReference<Activity> activityRef;
    public T listener;
    public S type;

    public TypedListenerHolder(Activity activity, S type, T listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.type = type;
    }

    /**
     * Returns null once the Activity has been garbage-collected, so callers must check before
     * using it.
     */
    public Activity getActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    public void setListener(T listener) {
        this.listener = listener;
    }

    public S getType() {
        return type;
    }
}
