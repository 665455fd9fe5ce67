/*
 * Wakes all threads waiting on SdkRuntime.INSTANCE_LOCK; waiters that re-check their condition
 * simply wait again.
 */
package com.galnotra.sdk;

class NotifyRunnable implements Runnable {

    final SdkRuntime owner;

    NotifyRunnable(SdkRuntime runtime) {
        owner = runtime;
    }

    @Override
    public void run() {
        synchronized (SdkRuntime.INSTANCE_LOCK) {
            SdkRuntime.INSTANCE_LOCK.notifyAll();
        }
    }
}
