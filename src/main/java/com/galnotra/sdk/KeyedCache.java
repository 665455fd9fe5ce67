/*
 * Hands out one object per int key: an object passed to register wins, otherwise create builds one
 * on first request and the cache keeps it. onDestroy calls onDestroy on each held value that
 * implements Lifecycle and then empties both maps.
 */
package com.galnotra.sdk;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is keyed cache, registered objects are returned first, otherwise objects are created by key and cached.
 */
public abstract class KeyedCache<T> implements Lifecycle {

    protected final Map<Integer, T> cache = new ConcurrentHashMap<>();
    protected final Map<Integer, T> registry = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        synchronized (registry) {
            Set<Integer> keys = registry.keySet();
            if (keys != null && !keys.isEmpty()) {
                for(Integer key : keys) {
                    T t = registry.get(key);
                    if (t instanceof Lifecycle) {
                        ((Lifecycle)t).onDestroy();
                    }
                }
            }
            registry.clear();
        }
        synchronized (cache) {
            Set<Integer> keys = cache.keySet();
            if (keys != null && !keys.isEmpty()) {
                for (Integer key : keys) {
                    T t = cache.get(key);
                    if (t instanceof Lifecycle) {
                        ((Lifecycle)t).onDestroy();
                    }
                }
            }
            cache.clear();
        }
    }

    /**
     * Example: after register(3, a), get(3) returns a without calling create; get(4) calls
     * create(4) once, and later calls reuse that object.
     */
    public final T get(int type) {
        T t;
        synchronized (registry) {
            if (registry.containsKey(type)) {
                t = registry.get(type);
                if (t != null) {return t; }
            }
        }
        synchronized (cache) {
            // The check and the create call both happen under the cache lock, so racing callers
            // create each key only once; a null from create is not stored, so this call returns
            // null and the next get tries again.
            if (!cache.containsKey(type)) {
                t = create(type);
                if (t != null) {
                    cache.put(type, t);
                }
            }
        }
        return cache.get(type);
    }

    public final void register(int type, T t) {
        if (t != null) {
            registry.put(type, t);
        }
    }

    protected abstract T create(int type);
}
