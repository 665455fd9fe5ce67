/*
 * Lazily builds and caches two shared 200 ms alpha animations, so every caller gets the same
 * Animation instance back.
 */
package sh.lilith.lilithchat.common.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeAnimations {
    private static Animation fadeIn;
    private static Animation fadeOut;

    public static Animation getFadeIn() {
        if (fadeIn == null) {
            // Fade-in starts from 0.6 alpha rather than fully transparent.
            fadeIn = new AlphaAnimation(0.6F, 1.0F);
            fadeIn.setDuration(200);
        }

        return fadeIn;
    }

    public static Animation getFadeOut() {
        if (fadeOut == null) {
            fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(200);
        }

        return fadeOut;
    }
}
