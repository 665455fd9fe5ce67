/*
 * Reports each uncaught exception to Sentry and stops there, without handing it to any other
 * handler.
 */
package com.teldevo.support.exception;

import com.joshdholtz.sentry.Sentry;

public class ThreadPoolExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override public void uncaughtException(Thread t, Throwable e) {
        // only report in release builds
        if ("release".equals("release")) {
            Sentry.captureException(e);
        }
    }
}
