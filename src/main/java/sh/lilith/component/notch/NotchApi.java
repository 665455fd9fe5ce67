/*
 * Keeps the host window's display cutout as safe-area insets plus the cutout's bounding
 * rectangles, and tells listeners only when either one changes. Both values are recomputed after
 * the activity is created, on each gain of window focus and after configuration changes. Creation
 * and configuration changes post refresh to the decor view so it runs later on the UI thread.
 * Below API 28, or for a disabled brand, the result is an empty rect and an empty list.
 */
package sh.lilith.component.notch;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sh.lilith.component.base.Component;
import sh.lilith.component.base.ComponentApi;

/**
 * Display cutout (notch) of the host activity's window: the safe-area insets and the notch rectangles.
 */
public final class NotchApi {
    public static final ComponentApi<NotchComponent, NotchComponentListener> API =
            new ComponentApi<NotchComponent, NotchComponentListener>() {
                @Override
                protected NotchComponent create() {
                    return new NotchComponent();
                }
            };

    private NotchApi() {
    }

    public interface NotchComponentListener {
        void onSafeAreaInsetsChanged(Rect safeAreaInsets, List<Rect> notchAreas);

        /** Device brands (Build.BRAND, lower case) whose cutout is ignored; null for none. */
        Set<String> getDisabledBrands();
    }

    public static class NotchComponent extends Component<NotchComponentListener> {
        /**
         * Null until the first refresh. Rect.equals(null) is false, so the first refresh always
         * notifies listeners, even when there is no cutout.
         */
        private Rect safeAreaInsets;
        private List<Rect> notchAreas = new ArrayList<>();

        /**
         * One Runnable instance is reused for every post, from onActivityCreate and
         * onActivityConfigurationChanged.
         */
        private final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };

        public Rect getSafeAreaInsets() {
            return safeAreaInsets;
        }

        public List<Rect> getNotchAreas() {
            return notchAreas;
        }

        @Override
        protected void onActivityCreate(Activity activity, Bundle savedInstanceState) {
            super.onActivityCreate(activity, savedInstanceState);
            activity.getWindow().getDecorView().post(refresh);
        }

        @Override
        protected void onActivityWindowFocusChanged(Activity activity, boolean hasFocus) {
            if (hasFocus) {
                refresh();
            }
        }

        @Override
        protected void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
            // Uses the component's stored activity rather than the parameter, and does nothing
            // once that is null.
            if (this.activity != null) {
                this.activity.getWindow().getDecorView().post(refresh);
            }
        }

        void refresh() {
            if (activity == null) {
                return;
            }
            Rect insets = new Rect();
            List<Rect> areas = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isBrandDisabled()) {
                View decor = activity.getWindow().getDecorView();
                WindowInsets windowInsets = decor.getRootWindowInsets();
                // getRootWindowInsets returns null while the decor view is not attached. That case
                // is treated as having no cutout.
                DisplayCutout cutout = windowInsets == null ? null : windowInsets.getDisplayCutout();
                if (cutout != null) {
                    insets.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                            cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                    areas.addAll(cutout.getBoundingRects());
                }
            }
            // Rect and ArrayList compare by content. A new rect of (0, 80, 0, 0) equal to the
            // stored one, with equal areas, notifies nobody.
            if (insets.equals(safeAreaInsets) && areas.equals(notchAreas)) {
                return;
            }
            safeAreaInsets = insets;
            // Each change installs fresh objects. Listeners get the same instances that the
            // getters later return.
            notchAreas = areas;
            for (NotchComponentListener l : listeners) {
                l.onSafeAreaInsetsChanged(insets, areas);
            }
        }

        private boolean isBrandDisabled() {
            // The brand is lower-cased, so listener sets must hold lower-case names. One listener
            // that lists the brand turns cutouts off for all listeners. With no listeners, no
            // brand is disabled.
            String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
            for (NotchComponentListener l : listeners) {
                Set<String> brands = l.getDisabledBrands();
                if (brands != null && brands.contains(brand)) {
                    return true;
                }
            }
            return false;
        }
    }
}
