/*
 * Kills the current process when run, but only if the runtime's state equals 1 at that moment.
 */
package com.galnotra.sdk;

import android.os.Process;

class ProcessKiller implements Runnable {

    final SdkRuntime owner;

    ProcessKiller(SdkRuntime runtime) {
        owner = runtime;
    }

    @Override
    public void run() {
        if (owner.state == 1) {
            Process.killProcess(Process.myPid());
        }
    }
}
