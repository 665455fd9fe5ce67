/*
 * Intercepts event 32 to call one of two empty hooks that subclasses override; every other event
 * goes on to SDKObserver.
 */
package com.galnotra.sdk.base.observer;

import com.galnotra.sdk.SDKObserver;

/**
 * SDK observer of the UI-less edition: besides SDKObserver's events it gets the logout result that
 * LilithUILess.clearAutoLogin sends (event EVENT_LOGOUT, data[0] = success).
 */
public class UILessSDKObserver extends SDKObserver {
    public static final int EVENT_LOGOUT = 32;

    @Override
    public void onUpdate(int eventId, Object[] data) {
        if (eventId == EVENT_LOGOUT) {
            // Only a Boolean TRUE first element counts as success; null data, an empty array or
            // any other value counts as failure.
            if (data != null && data.length > 0 && Boolean.TRUE.equals(data[0])) {
                onLogoutSucceeded();
            } else {
                onLogoutFailed();
            }
            return;
        }
        super.onUpdate(eventId, data);
    }

    public void onLogoutSucceeded() {
    }

    public void onLogoutFailed() {
    }
}
