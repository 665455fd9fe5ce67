/*
 * Delayed task that finishes the find-password activity held by its handler, unless that activity
 * is already finishing.
 */
package com.galnotra.sdk;

/**
 * Runs 2 s after a successful password reset: closes the find-password screen.
 */
class ResetPassSuccessRunnable implements Runnable {
    final FindPassResetResponseHandler handler;

    ResetPassSuccessRunnable(FindPassResetResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // Skips a second finish when the activity is already on its way out.
        if (!handler.activity.isFinishing()) {
            handler.activity.finish();
        }
    }
}
