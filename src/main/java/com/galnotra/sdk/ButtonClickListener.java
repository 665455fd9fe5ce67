/*
 * Wraps a button's click listener and filters out rapid repeat clicks by elapsed time.
 */
package com.galnotra.sdk;

import android.os.SystemClock;
import android.view.View;

/**
 * Hands a click on to the wrapped listener; a second click on the same button within half a
 * second is dropped, so a double tap sends one request.
 */
public class ButtonClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 500;

    final View.OnClickListener listener;
    /**
     * Zero means no click has happened yet, so the first click always passes.
     */
    private long lastClickTime;

    public ButtonClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // elapsedRealtime is monotonic, so changing the wall clock can neither block nor release
        // clicks.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        // Updated only for clicks that pass, so taps at 0, 300 and 600 ms let through the first
        // and the third.
        lastClickTime = now;
        listener.onClick(v);
    }
}
