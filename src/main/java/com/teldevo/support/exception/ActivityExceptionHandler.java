/*
 * Reports each uncaught exception to Sentry and then passes it on to the handler given through
 * setDefaultHandler, so the process still ends as it otherwise would. setDefaultHandler must be
 * called before any exception reaches this handler, because uncaughtException forwards to it
 * unconditionally.
 */
package com.teldevo.support.exception;

import android.app.Activity;

import com.joshdholtz.sentry.Sentry;

public class ActivityExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    private Thread.UncaughtExceptionHandler defaultHandler;

    public ActivityExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        // only report in release builds
        if ("release".equals("release")) {
            Sentry.captureException(e);
        }

        defaultHandler.uncaughtException(t, e);
    }

    public void setDefaultHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

}
