/*
 * Estimates decode sizes for ImageView targets, preferring the real laid-out size and falling back
 * to layout params, max size and then the screen, each dimension on its own.
 */
package sh.lilith.lilithchat.lib.image.cache;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

/** The size an image view shows its image at, to decode bitmaps no larger than needed. */
final class ImageSizeCalculator {
    private ImageSizeCalculator() {
    }

    /** The view's measured size, or its layout size when it is not measured yet. */
    static ImageSize fromView(ImageView view) {
        // Both sides must be positive; a view sized in one direction only still falls back to the
        // layout.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return new ImageSize(view.getWidth(), view.getHeight());
        }
        return fromLayout(view);
    }

    /** The layout params' fixed size, the view's max size, else the screen size. */
    static ImageSize fromLayout(ImageView view) {
        DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only a fixed pixel size counts here, since MATCH_PARENT and WRAP_CONTENT are negative.
        int w = lp != null && lp.width > 0 ? lp.width : view.getMaxWidth();
        int h = lp != null && lp.height > 0 ? lp.height : view.getMaxHeight();
        // An unset max size is Integer.MAX_VALUE, so it too falls to the screen: a 200 px wide,
        // wrap-height view gives 200 x screen height.
        if (w <= 0 || w == Integer.MAX_VALUE) w = dm.widthPixels;
        if (h <= 0 || h == Integer.MAX_VALUE) h = dm.heightPixels;
        return new ImageSize(w, h);
    }
}
