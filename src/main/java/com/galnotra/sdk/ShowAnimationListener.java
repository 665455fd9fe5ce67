/*
 * Tracks the header's slide-down animation. The header becomes VISIBLE as soon as the animation
 * starts, and showing stays set so animateHeader starts no second slide-down. Both showing and
 * hiding clear when the animation ends.
 */
package com.galnotra.sdk;

import android.view.View;
import android.view.animation.Animation;

class ShowAnimationListener implements Animation.AnimationListener {
    final WebBrowserPanel owner;

    ShowAnimationListener(WebBrowserPanel owner) {
        this.owner = owner;
    }

    public void onAnimationStart(Animation animation) {
        owner.showing = true;
        owner.header.setVisibility(View.VISIBLE);
    }

    public void onAnimationRepeat(Animation animation) {

    }

    public void onAnimationEnd(Animation animation) {
        owner.showing = false;
        owner.hiding = false;
    }
}
