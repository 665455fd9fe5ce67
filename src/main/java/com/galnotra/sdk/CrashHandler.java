/*
 * Logs each uncaught exception with the thread id and name, using 0 and an empty name when the
 * thread is null, then passes it to the runtime's previous handler if there is one.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.util.LogUtils;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    final SdkRuntime owner;

    CrashHandler(SdkRuntime runtime) {
        owner = runtime;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogUtils.crash(t!=null?t.getId():0L, t!=null?t.getName():"", e);
        if (owner.previousCrashHandler != null) {
            owner.previousCrashHandler.uncaughtException(t, e);
        }
    }
}
