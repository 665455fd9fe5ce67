/*
 * Lazily builds two optional managers by reflection, keyed by TYPE_FIRST and TYPE_SECOND, on top
 * of KeyedCache, whose create hook this class overrides to forward to createPlugin. attach runs
 * the cache's onCreate and keeps the activity only through a weak reference, so the cache does not
 * hold the activity alive. startAll then fetches both keys and starts each manager that could be
 * built.
 */
package com.galnotra.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class AuxManagerCenter extends KeyedCache {
    public static final int TYPE_FIRST = 0;
    public static final int TYPE_SECOND = 1;
    private static final int TYPE_PRIVATE_FIRST = 0;
    private static final int TYPE_PRIVATE_SECOND = 1;

    private WeakReference<Activity> activityRef;

    @Override
    protected Object create(int key) {
        return createPlugin(key);
    }

    public void attach(Activity activity) {
        super.onCreate();
        this.activityRef = new WeakReference<>(activity);
    }

    public void startAll() {
        // The private bounds equal TYPE_FIRST and TYPE_SECOND, so the loop visits both public
        // keys. A key whose class cannot be loaded yields null and is skipped.
        for (int i = TYPE_PRIVATE_FIRST; i <= TYPE_PRIVATE_SECOND; i++) {
            BaseManager m = (BaseManager) get(i);
            if (m != null) {
                m.onCreate();
            }
        }
    }

    /**
     * Returns null for any key other than the two types. It also returns null when the named class
     * is absent or cannot be instantiated; that exception is only printed, so callers must check
     * for null.
     */
    protected BaseManager createPlugin(int key) {
        BaseManager plugin = null;
        switch (key) {
            case TYPE_FIRST:
                try {
                    Class<?> clazz = Class.forName("com.galnotra.sdk.base.strategy.login.google_games.GoogleGamesLoginManager");
                    plugin = (BaseManager) clazz.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case TYPE_SECOND:
                try {
                    Class<?> clazz = Class.forName("com.galnotra.sdk.base.manager.GeeTestManager");
                    plugin = (BaseManager) clazz.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
        return plugin;
    }
}
