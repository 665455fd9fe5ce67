/*
 * Lifecycle implementation whose onCreate and onDestroy do nothing.
 */
package com.galnotra.sdk;

public class NativeCrashHandler implements Lifecycle {
    public NativeCrashHandler() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }
}
