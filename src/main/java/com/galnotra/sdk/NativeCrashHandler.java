package com.galnotra.sdk;

public class NativeCrashHandler implements LifecycleComponent {
    public NativeCrashHandler() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }
}
