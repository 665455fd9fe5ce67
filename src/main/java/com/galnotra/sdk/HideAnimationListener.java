/*
 * Tracks the header's slide-up animation for WebBrowserPanel. It sets hiding while the animation
 * runs. At the end it makes the header GONE and clears both showing and hiding, so the next
 * animateHeader call sees a settled header.
 */
package com.galnotra.sdk;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener {

    final WebBrowserPanel owner;

    HideAnimationListener(WebBrowserPanel owner) {
        this.owner = owner;
    }

    public void onAnimationStart(Animation animation) {
        owner.hiding = true;
    }

    public void onAnimationRepeat(Animation animation) {

    }

    public void onAnimationEnd(Animation animation) {
        owner.header.setVisibility(View.GONE);
        owner.showing = false;
        owner.hiding = false;

    }
}
