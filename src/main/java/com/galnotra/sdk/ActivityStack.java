/*
 * Tracks activities in push order through weak references, so the stack never keeps an activity
 * alive by itself, and entries whose activity was collected are skipped when read. finishAll and
 * top work on a snapshot that collectActivities takes under the object lock. onDestroy drops every
 * entry.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityStack implements Lifecycle {

    /**
     * Guarded both by its own synchronized wrapper and by the object lock that push, remove,
     * collectActivities and onDestroy take.
     */
    private final List<WeakReference<BaseActivity>> activities = Collections.synchronizedList(new ArrayList<WeakReference<BaseActivity>>());

    /**
     * 将Activity入栈
     */
    public synchronized void push(BaseActivity activity) {
        if (activity != null) {
            activities.add(new WeakReference<>(activity));
        }
    }

    /**
     * 从栈中删除Activity
     */
    public synchronized void remove(BaseActivity activity) {
        if (activity != null) {
            for (int i = 0; i < activities.size(); i++) {
                WeakReference<BaseActivity> r = activities.get(i);
                if (r != null && r.get() == activity) {
                    activities.remove(i);
                    // Stepping i back after a removal re-checks the slot the next entry shifted
                    // into, so every reference to the same activity is removed, not just the
                    // first.
                    i--;
                }
            }
        }
    }

    /**
     * 关闭所有符合条件的Activity
     *
     */
    public void finishAll() {
        List<BaseActivity> list = new ArrayList<>();
        collectActivities(list);
        // Walks from the oldest entry to the newest: with A, B and C pushed in that order and B
        // carrying flag 2, A and B are finished and the loop stops before C.
        for (BaseActivity activity : list) {
            if (activity != null) {
                int mode = activity.getFlags();
                // flag 1: ignore finish all, flag 2: stop finishing after this activity
                if ((mode & 1) != 1
                        && !activity.isFinishing()) {
                    activity.finish();
                }
                if ((mode & 2) == 2) {
                    break;
                }
            }
        }
    }

    /**
     * 返回栈顶的Activity
     */
    public BaseActivity top() {
        List<BaseActivity> list = new ArrayList<>();
        collectActivities(list);
        // The newest live entry is the top; null when nothing is alive.
        return list.isEmpty() ? null : list.get(list.size()-1);
    }

    private void collectActivities(List<BaseActivity> out) {
        if (out == null) { return; }
        synchronized (this) {
            BaseActivity activity;
            for (WeakReference<BaseActivity> r : activities) {
                if (r != null && (activity = r.get()) != null) {
                    out.add(activity);
                }
            }
        }
    }

    @Override
    public void onCreate() {}

    @Override
    public void onDestroy() {
        synchronized (this) {
            activities.clear();
        }
    }
}
