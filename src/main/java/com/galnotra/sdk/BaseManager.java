/*
 * Base type for the managers: the Lifecycle hooks, plus an invoke hook that returns null unless a
 * subclass overrides it.
 */
package com.galnotra.sdk;

/**
 * 基础管理类
 */
public abstract class BaseManager implements Lifecycle {
    public Object invoke(String method, Object... params) {
        return null;
    }
}
