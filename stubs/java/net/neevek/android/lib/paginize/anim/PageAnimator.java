package net.neevek.android.lib.paginize.anim;

/**
 * Stand-in for Paginize: the direction a page comes in from when it is pushed or popped.
 */
public interface PageAnimator {
    enum AnimationDirection {
        FROM_LEFT, FROM_RIGHT
    }
}
