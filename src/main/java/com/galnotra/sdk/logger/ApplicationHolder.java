/*
 * Process-wide single holder of the Application, readable from any thread because the field is
 * volatile. get returns null before set or after clear, and callers such as LogUtils.getLogFile
 * then use a fallback.
 */
package com.galnotra.sdk.logger;

import android.app.Application;

/**
 * Holds the Application for the logger's background work (set in LogManager.onCreate, cleared in onDestory).
 */
public class ApplicationHolder {
    private static final ApplicationHolder sInstance = new ApplicationHolder();
    private volatile Application application;

    public static ApplicationHolder getInstance() {
        return sInstance;
    }

    public Application get() {
        return application;
    }

    public void set(Application application) {
        this.application = application;
    }

    public void clear() {
        application = null;
    }
}
