/*
 * A gesture callback that turns vertical scroll distances into requests to show or hide the header
 * on the browser panel.
 */
package com.galnotra.sdk;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Scrolling the page down hides the browser header, scrolling back up shows it.
 */
public class BrowserGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final float MIN_DISTANCE = 10f;

    final WebBrowserPanel panel;

    public BrowserGestureListener(WebBrowserPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is the previous position minus the current one, so a positive value means the
        // finger moved up. Moves of 10 px or less in either direction change nothing, so small
        // jitter doesn't toggle the header.
        if (distanceY > MIN_DISTANCE) {
            WebBrowserPanel.applyHeaderAnimation(panel, false);
        } else if (distanceY < -MIN_DISTANCE) {
            WebBrowserPanel.applyHeaderAnimation(panel, true);
        }
        return false;
    }
}
